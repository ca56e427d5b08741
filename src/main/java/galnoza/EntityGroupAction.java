/*
 * Validates the group name typed in the main window, checks the entities_groups table for a row
 * with that name, inserts a new row when none exists and then refreshes the window's group list.
 * Each failure (a rejected name, a duplicate, an SQL error) writes its reason to the error label
 * and sets validEntityGroupName to false. That single flag gates every later step, so the refresh
 * runs only when no step failed.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Creates the entity group named in the main window
 */
public final class EntityGroupAction implements ActionListener {

	private MainWindow window;

	/**
	 * @param mainWindow main window
	 */
	protected EntityGroupAction(MainWindow mainWindow) {
		super();
		Objects.requireNonNull(mainWindow);
		window=mainWindow;
	}

	@Override
	public final void actionPerformed(final ActionEvent e) {
		// Starts true and can only be cleared below; the duplicate check, both inserts and the
		// final refresh all read it.
		boolean validEntityGroupName = true;
		if (!MainWindow
				.isValidName(window.entitiesGroupField.getText())) {
			validEntityGroupName = false;
			window.errorLabel
					.setText("Entity group name must"
							+ " have more than 2 "
							+ "characters");
		}
		if (validEntityGroupName) {
			// The connection is opened only after the name check passes, and the finally block
			// closes it whatever the queries do.
			final Connection conn = DatabaseHelper.openConnection(
							MainWindow.etlControl);
			try {
				try (PreparedStatement s = DatabaseHelper.requireConnection(conn).prepareStatement(
						"SELECT COUNT(*) FROM entities_groups"
						+" WHERE entities_group_name=?")) {
					s.setString(1, window.entitiesGroupField.getText());
					ResultSet rs=s.executeQuery();
					// COUNT(*) returns one row; any non-zero count means the name is taken, and
					// clearing the flag skips both inserts and the refresh.
					if (rs.next() && rs.getInt(1) != 0) {
						validEntityGroupName = false;
						rs.close();
						window.errorLabel.setText(
								"entity group "+window.entitiesGroupField.getText()+" already exists");
					}
				}

				// The next id is computed inside the INSERT: an empty table gives 1, otherwise
				// MAX+1, so existing ids 1, 2 and 5 give 6.
				if (validEntityGroupName && DatabaseHelper.usesIdentityInsert()) {
					try (PreparedStatement s = conn.prepareStatement(
							"INSERT INTO entities_groups(entities_group_id,entities_group_name)"
							+" VALUES((SELECT CASE WHEN COUNT(entities_group_id)=0 THEN 1 ELSE MAX(entities_group_id)+1 END FROM entities_groups),?)")) {
						s.setString(1, window.entitiesGroupField.getText());
						s.executeUpdate();
					}
				}
				// The id column is left out here, so its value comes from the database.
				if (validEntityGroupName && DatabaseHelper.usesDefaultInsert()) {
					try (PreparedStatement s = conn.prepareStatement(
							"INSERT INTO entities_groups(entities_group_name)"
							+ " VALUES(?)")) {
						s.setString(1, window.entitiesGroupField.getText());
						s.executeUpdate();
					}
				}
			} catch (final SQLException sqle) {
				// The driver's message replaces any earlier text, and the cleared flag prevents
				// the refresh.
				validEntityGroupName = false;
				window.errorLabel.setText(sqle.getMessage());
			} finally {
				DatabaseHelper.closeConnection(conn);
			}
		}
		if (validEntityGroupName) {
			window.refreshEntityGroups();
		}
	}
}
