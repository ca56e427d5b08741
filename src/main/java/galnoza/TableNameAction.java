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
	 * @param p main window
	 */
	protected TableNameAction(MainWindow p) {
		super();
		Objects.requireNonNull(p);
		window=p;
	}

	private void applyTableName(final Connection conn,final String inp) {
		if (DatabaseHelper
				.tableExists(inp, conn, true)) {
			window.getConfirmButton().setEnabled(false);
			window.messageLabel
					.setText(inp + " already exists");
			window.messageLabel.setForeground(Color.RED);
			return;
		} else {
			// table name is free
			window.nameField.setText(inp);
			window.getConfirmButton().setEnabled(true);
		}
}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		if (null != window.nameField.getText()
				&& 0 < window.nameField.getText().length()) {
			final String inp = window.nameField.getText()
					.replace(" ", "");
			if (!DatabaseHelper
					.isValidTableName(inp)) {
				window.getConfirmButton().setEnabled(false);
				window.messageLabel
						.setText(inp + " is not "
								+ "a correct table name");
				window.messageLabel.setForeground(Color.RED);
				return;
			} else {
				window.messageLabel.setText("");
				window.messageLabel.setForeground(Color.BLACK);
				try (Connection conn= DatabaseHelper.requireConnection(DatabaseHelper.openConnection(
								MainWindow.etlControl))) {
					applyTableName(conn, inp);
				} catch (final SQLException sqle) {
					window.getConfirmButton().setEnabled(false);
					window.messageLabel.setText(sqle.getMessage());
					window.messageLabel.setForeground(Color.RED);
				}
			}
		}
	}
}
