/*
 * Reads the first-line number from the main window, stores it in the shared EtlControl, reloads
 * the last data file, re-detects field types and redraws the main screen. A non-numeric entry
 * disables the confirm button and shows a red "invalid number" message. An IOException from
 * reloading shows its message and returns before type detection, without changing the confirm
 * button.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Objects;

/**
 * For use with first line text box in main window
 */
public final class FirstLineAction implements ActionListener {
	private MainWindow window;

	/**
	 * @param mainWindow main window
	 */
	protected FirstLineAction(MainWindow mainWindow) {
		super();
		Objects.requireNonNull(mainWindow);
		window=mainWindow;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		String message = null;
		try {
			// Integer.parseInt does not trim, so " 5" and an empty field fail just as "abc" does.
			final int line = Integer.parseInt(window.firstLineField.getText());
			MainWindow.etlControl.firstLineToRead = line;
			EtlRun.log(0,"First line to read: " ,line);
		} catch (final NumberFormatException nfe) {
			message = "invalid number";
		}
		if (message != null && message.contains("invalid number")) {
			window.getConfirmButton().setEnabled(false);
			window.messageLabel.setText(message);
			window.messageLabel.setFont(window.messageFont);
			window.messageLabel.setForeground(Color.RED);
			return;
		} else {
			try {
				MainWindow.etlControl
						.loadDataFile(MainWindow.etlControl.lastFileRead);
			} catch (final IOException ioe) {
				window.messageLabel.setText(ioe.getMessage());
				window.messageLabel.setFont(window.messageFont);
				window.messageLabel.setForeground(Color.RED);
				return;
			}
		}
		MainWindow.etlControl.detectFieldTypes();
		window.refreshMainScreen(); // refresh main screen
	}
}
