/*
 * Rewrites the links in entities_to_groups for the entity selected in the window, taking each
 * group name and tick from the window's table data. For each group, any existing link is deleted
 * and then inserted again only when the group is ticked. All statements run over one connection,
 * which is closed at the end.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Puts the selected entity into the ticked entities groups and takes it out of the others.
 */
public final class AddRemoveAction implements ActionListener {

    /**
     * Logging utility.
     */
    private static final Logger logger = LogManager.getLogger(AddRemoveAction.class);

    /**
     * GUI interface.
     */
    private final MainWindow ui;

    /**
     * Constructor.
     * @param theUi is the GUI interface
     */
    protected AddRemoveAction(final MainWindow theUi) {
        Objects.requireNonNull(theUi);
        this.ui = theUi;
    }

    /**
     * Applies the ticks of the groups to entities_to_groups.
     * @param actionEvent the event
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        final Connection connection = DatabaseHelper.openConnection(MainWindow.etlControl);
        // Without a selected entity or a connection there is nothing to apply, but the connection
        // is still passed to closeConnection so that an opened one is released.
        if (ui.selectedEntity == null || connection == null) {
            DatabaseHelper.closeConnection(connection);
            return;
        }
        // The entity's id is looked up once by its name and reused for every group row.
        final int entityId = DatabaseHelper.nextId("entities", "entity_id", "entity_name", ui.selectedEntity,
                connection);
        // Both statements are prepared once, and their two parameters are set again for each row.
        // Try-with-resources closes them before the finally block closes the connection.
        try (PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM entities_to_groups WHERE entities_group_id=? AND entity_id=?");
             PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO entities_to_groups(entities_group_id,entity_id) VALUES(?,?)")) {
            for (final Object[] row : ui.tableData) {
                final int groupId = DatabaseHelper.nextId("entities_groups", "entities_group_id",
                        "entities_group_name", row[0].toString(), connection);
                // Deleting before the conditional insert makes the outcome depend on the tick
                // alone: a ticked group ends with one link and an unticked one with none, so
                // applying twice adds no duplicate rows.
                delete.setInt(1, groupId);
                delete.setInt(2, entityId);
                delete.executeUpdate();
                // A null or non-Boolean tick counts as unticked.
                if (Boolean.TRUE.equals(row[1])) {
                    insert.setInt(1, groupId);
                    insert.setInt(2, entityId);
                    insert.executeUpdate();
                }
                EtlRun.log(1, ui.selectedEntity, Boolean.TRUE.equals(row[1]) ? " in " : " out of ", row[0]);
            }
        } catch (SQLException exc) {
            // A failure ends the loop, so the groups after the failing row are not touched.
            logger.error("Can not apply the entities groups of {}: {}", ui.selectedEntity, exc.getMessage());
        } finally {
            DatabaseHelper.closeConnection(connection);
        }
    }
}
