package galnoza;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.table.AbstractTableModel;

/**
 * The Class EntityTableModel.
 *
 */
public final class EntityTableModel extends AbstractTableModel {

    /**
     * The Constant serialVersionUID.
     */
    private static long serialVersionUID = 1215656651L;

    /**
     * The Entity table structure.
     */
    private transient Object[][] data;

    /**
     * Instantiates a new entity table model.
     */
    public EntityTableModel() {
        // Data is loaded only once, when the model is built.
        loadData();
    }

    /**
     * Count rows.
     *
     * @param connection the connection
     * @param result     the result
     * @return the int
     */
    private static int countRows(final Connection connection, final ResultSet result) throws SQLException {
        // Scrolling counts by moving to the last row and rewinding. If both modes are on, the
        // count query overrides it; if neither is on, the count stays 0.
        int rowCount = 0;
        // Get rows count by scrolling the result set
        if (DatabaseHelper.usesScrollableResults() && result.last()) {
            rowCount = result.getRow();
            // Rewinding is required so the read loop in loadData starts at the first row.
            result.beforeFirst();
        }
        // Get rows count with a separate query
        if (DatabaseHelper.usesCountQuery()) {
            rowCount = DatabaseHelper.countRows("entities", "entity_name", connection);
        }
        return rowCount;
    }

    /**
     * Load data.
     */
    private void loadData() {
        // Try automatically closable connection
        try (Connection connection = DatabaseHelper.openConnection(MainWindow.etlControl)) {
            // Get the existing entity list
            final ResultSet result = DatabaseHelper.select("entities", "entity_name", "", "asc", connection);
            // Get the number of entities
            if (result != null) {
                int rowCount = countRows(connection, result);
                // if positive number of results found
                if (rowCount > 0) {
                    int rowIndex = 0;
                    // Process result set
                    data = new Object[rowCount][1];
                    // Get existing entities
                    while (result.next()) {
                        if (DatabaseHelper.usesScrollableResults()) {
                            data[result.getRow() - 1][0] = result.getString(1);
                        }
                        if (DatabaseHelper.usesCountQuery()) {
                            data[rowIndex][0] = result.getString(1);
                            rowIndex++;
                        }
                    }
                }
                result.close();
            }
        } catch (SQLException e) {
            // Database errors leave the table without data
        }
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    private Object[][] getData() {
        return data;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public final int getColumnCount() {
        // One column, holding the entity name.
        return 1;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public final int getRowCount() {
        // Data stays null when the query fails, returns null or finds no rows, and the table then
        // shows 0 rows.
        return data == null ? 0 : data.length;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public final Object getValueAt(final int row, final int col) {
        return data[row][col];
    }
}
