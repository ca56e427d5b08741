/*
 * Swing table model listing the entities group names read from the database, each beside a Boolean
 * tick that starts false. The constructor loads the rows once into a two-column array, which the
 * table then reads and writes directly.
 */
package galnoza;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

/**
 * The entities groups, each with a tick telling whether the selected entity belongs to it.
 */
public final class EntitiesTableModel extends AbstractTableModel {

    /**
     * The Constant serialVersionUID.
     */
    private static final long serialVersionUID = 1215656652L;

    /**
     * Group name in column 0, Boolean tick in column 1.
     */
    transient Object[][] data;

    /**
     * Loads the groups.
     * @param ui is the GUI interface
     */
    public EntitiesTableModel(final MainWindow ui) {
        Objects.requireNonNull(ui);
        final List<Object[]> rows = new ArrayList<>();
        // Try-with-resources closes the connection once the names are read, even when reading
        // fails.
        try (Connection connection = DatabaseHelper.openConnection(MainWindow.etlControl)) {
            final ResultSet result = DatabaseHelper.select("entities_groups", "entities_group_name", "", "asc",
                    connection);
            // A null result set yields no rows, as an empty table does.
            while (result != null && result.next()) {
                rows.add(new Object[] {result.getString(1), Boolean.FALSE});
            }
            DatabaseHelper.closeResultSet(result);
        } catch (SQLException exc) {
            // On a failure the names read so far are kept, so the model is still built, possibly
            // with no rows.
            EtlRun.log(1, "No entities groups: ", exc.getMessage());
        }
        // After construction data is never null; with no groups it is a zero-length array and
        // getRowCount returns 0.
        data = rows.toArray(new Object[0][]);
    }

    @Override
    public int getRowCount() {
        return data.length;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(final int column) {
        return column == 0 ? "Entities group" : "Member";
    }

    @Override
    public Class<?> getColumnClass(final int column) {
        // Declaring Boolean for column 1 lets a JTable render the tick as a check box.
        return column == 0 ? String.class : Boolean.class;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        return data[row][column];
    }

    @Override
    public void setValueAt(final Object value, final int row, final int column) {
        // Firing the update after storing the value makes listening tables redraw that cell.
        data[row][column] = value;
        fireTableCellUpdated(row, column);
    }
}
