/*
 * Checks the table name typed in the main window and enables the confirm button only when the
 * name, with spaces removed, passes DatabaseHelper's name check and no table of that name exists
 * in the database. Each failure disables the button and shows a red reason in the message label. A
 * null or empty field does nothing.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

public final class TableNameAction implements ActionListener {
	private MainWindow window;

	/**
	 * @param mainWindow main window
	 */
	protected TableNameAction(MainWindow mainWindow) {
		super();
		Objects.requireNonNull(mainWindow);
		window=mainWindow;
	}

	/**
	 * On success this writes the space-free name back into the field, so "my table" becomes
	 * "mytable".
	 */
	private void applyTableName(final Connection conn,final String tableName) {
		if (DatabaseHelper
				.tableExists(tableName, conn, true)) {
			window.getConfirmButton().setEnabled(false);
			window.messageLabel
					.setText(tableName + " already exists");
			window.messageLabel.setForeground(Color.RED);
			return;
		} else {
			// table name is free
			window.nameField.setText(tableName);
			window.getConfirmButton().setEnabled(true);
		}
}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		if (null != window.nameField.getText()
				&& 0 < window.nameField.getText().length()) {
			// replace removes every space, including ones inside the name, not only leading or
			// trailing ones.
			final String tableName = window.nameField.getText()
					.replace(" ", "");
			if (!DatabaseHelper
					.isValidTableName(tableName)) {
				window.getConfirmButton().setEnabled(false);
				window.messageLabel
						.setText(tableName + " is not "
								+ "a correct table name");
				window.messageLabel.setForeground(Color.RED);
				return;
			} else {
				// Clears any earlier red message before the database check, which may set a new
				// one.
				window.messageLabel.setText("");
				window.messageLabel.setForeground(Color.BLACK);
				// try-with-resources closes the connection after the check. An SQLException raised
				// inside the block disables confirm and shows the driver's message.
				try (Connection conn= DatabaseHelper.requireConnection(DatabaseHelper.openConnection(
								MainWindow.etlControl))) {
					applyTableName(conn, tableName);
				} catch (final SQLException sqle) {
					window.getConfirmButton().setEnabled(false);
					window.messageLabel.setText(sqle.getMessage());
					window.messageLabel.setForeground(Color.RED);
				}
			}
		}
	}
}
