package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * This class displays the list of groups to add the entity or remove it.
 */
public final class EntityMembershipAction implements ActionListener {

    /**
     * Table listing the entities.
     */
    private JTable entityTable;

    /**
     * Table listing the groups with their membership checkbox.
     */
    private JTable groupsTable;

    /**
     * GUI interface.
     */
    private MainWindow ui;


    /**
     * Constructor.
     * @param theUi is the GUI interface
     */
    protected EntityMembershipAction(final MainWindow theUi) {
        // groupsTable and entityTable stay null until actionPerformed builds them. uncheckAll,
        // toggleRow and the membership methods repaint groupsTable, so they need it first.
        Objects.requireNonNull(theUi);
        this.ui = theUi;
        this.entityTable = null;
        this.groupsTable = null;
    }

    /**
     * Uncheck table entries.
     * @param model is the table model
     */
    private void uncheckAll(final EntitiesTableModel model) {
        // Only the ticks are cleared; the group names in column 0 stay.
        int rowCount = model.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            model.data[i][1] = Boolean.valueOf(false);
        }
        this.groupsTable.revalidate();
        this.groupsTable.repaint();
    }

    /**
     * Check the groups the entity belongs to.
     * @param connection is the database connection
     * @param model is the table model
     * @param entityName is the entity name
     */
    private void loadMembership(final Connection connection, final EntitiesTableModel model, final String entityName) {
        // This uses the caller's connection and leaves it open. Ticks are only ever set here,
        // never cleared, so the boxes must be cleared beforehand.
        ResultSet resultSet = null;
        String request = "SELECT entities_group_name FROM entities_to_groups AS etg, "
                + "entities AS e, entities_groups AS eg WHERE etg.entity_id = e.entity_id AND "
                + "etg.entities_group_id = eg.entities_group_id AND e.entity_name=?";
        try (PreparedStatement statement = DatabaseHelper.usesScrollableResults() ? connection.
                prepareStatement(request, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
                : connection.prepareStatement(request)) {
            statement.setString(1, entityName);
            int rowCount = model.getRowCount();
            resultSet = statement.executeQuery();
            // For each group row the whole membership result is read again. It is rewound where it
            // scrolls, and run again where it does not, since a forward-only result cannot go
            // back. Three groups give three passes.
            for (int i = 0; i < rowCount; i++) {
                if (DatabaseHelper.usesScrollableResults()) {
                    resultSet.beforeFirst();
                }
                if (DatabaseHelper.needsRequery()) {
                    // The old result set is closed before the query runs again on the same
                    // statement.
                    DatabaseHelper.closeResultSet(resultSet);
                    resultSet = statement.executeQuery();
                }
                while (resultSet.next()) {
                    // Column 0 of every row must hold a group name; the match is exact and
                    // case-sensitive.
                    if (model.data[i][0].equals(resultSet.getString(1))) {
                        model.data[i][1] = Boolean.valueOf(true);
                    }
                }
            }
            this.groupsTable.revalidate();
            this.groupsTable.repaint();
        } catch (SQLException exc) {
            // Errors are ignored
        } finally {
            DatabaseHelper.closeResultSet(resultSet);
        }
        // This log line comes after the try, so it also runs when the query failed.
        EtlRun.log(2, request);
    }

    /**
     * Check the groups the entity belongs to, using a new connection.
     * @param model is the table model
     * @param entityName is the entity name
     */
    private void refreshMembership(final EntitiesTableModel model, final String entityName) {
        // Create connection to database
        try (Connection connection = DatabaseHelper.requireConnection(
                DatabaseHelper.openConnection(MainWindow.etlControl))) {
            // The connection is closed by the enclosing try. A null from openConnection becomes an
            // SQLException through requireConnection and reaches the dialog in the catch.
            ResultSet resultSet = null;
            String request = "SELECT entities_group_name FROM entities_to_groups AS etg, "
                    + "entities AS e, entities_groups AS eg WHERE etg.entity_id = e.entity_id AND "
                    + "etg.entities_group_id = eg.entities_group_id AND e.entity_name=?";
            try (PreparedStatement statement = DatabaseHelper.usesScrollableResults() ? connection.
                    prepareStatement(request, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)
                    : connection.prepareStatement(request)) {
                statement.setString(1, entityName);
                int rowCount = model.getRowCount();
                resultSet = statement.executeQuery();
                // This is the same scan as in loadMembership: one full read of the memberships for
                // each group row.
                for (int i = 0; i < rowCount; i++) {
                    if (DatabaseHelper.usesScrollableResults()) {
                        resultSet.beforeFirst();
                    }
                    if (DatabaseHelper.needsRequery()) {
                        DatabaseHelper.closeResultSet(resultSet);
                        resultSet = statement.executeQuery();
                    }
                    while (resultSet.next()) {
                        if (model.data[i][0].equals(resultSet.getString(1))) {
                            model.data[i][1] = Boolean.valueOf(true);
                        }
                    }
                }
                this.groupsTable.revalidate();
                this.groupsTable.repaint();
            } finally {
                DatabaseHelper.closeResultSet(resultSet);
            }
            // This runs only when the query and scan finished without error.
            EtlRun.log(2, request);
        } catch (SQLException exc) {
            // the groups of the entity are unknown: the boxes, all cleared, do not show them
            JOptionPane.showMessageDialog(ui.frame, exc.getMessage(), ui.frame.getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * This method toggles the checkbox of a row.
     * @param model is the table model
     * @param row is the table row
     * @param column is the table column
     */
    private void toggleRow(final EntitiesTableModel model, final int row, final int column) {
        boolean doContinue = false;

        // If it is checked in the box we have to uncheck it.
        if (((Boolean) model.getValueAt(row, 1)).booleanValue()) {
            model.setValueAt(Boolean.valueOf(false), row, 1);
            // The flag keeps the next test from seeing the box just cleared and ticking it again.
            doContinue = true;
        }

        // If it is not checked in the box we have to check it.
        if (!doContinue && !((Boolean) model.getValueAt(row, 1)).booleanValue()) {
            model.setValueAt(Boolean.valueOf(true), row, 1);
        }
        this.groupsTable.revalidate();
        this.groupsTable.repaint();
    }

    /**
     * This method displays the list of groups to add the entity or remove it.
     * @param actionEvent the arguments to the ActionListener method actionPerformed
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        ui.frame.setTitle("Add/Remove entity to/from entities group");
        ui.frame.setSize(MainWindow.WINDOW_WIDTH, MainWindow.WINDOW_HEIGHT);
        ui.frame.setLocationRelativeTo(null);
        ui.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ui.frame.setResizable(false);

        ui.font = new Font("Tahoma", Font.BOLD, 11);
        ui.contentPanel.removeAll();
        // With the rows set to 1, GridLayout works out the columns from the components, so the two
        // tables added below sit side by side. This replaces the BorderLayout of the main screen.
        ui.contentLayout.setColumns(1);
        ui.contentLayout.setRows(1);
        ui.contentPanel.setLayout(ui.contentLayout);

        // Create the groups table:
        // for each group the first column contains the group name and
        // the second column contains a checkbox telling whether the selected
        // entity belongs to the group.
        // Selecting a row toggles its checkbox.
        this.groupsTable = new JTable(new EntitiesTableModel(ui));
        // ui.tableData is the model's own array, not a copy, so ticks set in the model show
        // through it.
        ui.tableData = ((EntitiesTableModel) groupsTable.getModel()).data;
        JScrollPane groupsScrollPane = new JScrollPane(groupsTable);
        groupsTable.setPreferredScrollableViewportSize(new Dimension(300, 520));
        MainWindow.styleTable(groupsTable);
        groupsTable.setCellSelectionEnabled(true);
        ListSelectionModel groupsSelectionModel = groupsTable.getSelectionModel();
        groupsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        groupsTable.setColumnSelectionAllowed(true);
        EntitiesTableModel model = (EntitiesTableModel) groupsTable.getModel();
        groupsSelectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent listSelectionEvent) {
                ListSelectionModel lsm = (ListSelectionModel) listSelectionEvent.getSource();
                // clearSelection fires this listener again with an empty selection, which this
                // test skips. Clearing also lets a second click on the same row toggle it back.
                if (!lsm.isSelectionEmpty()) {
                    int selectedRow = lsm.getMinSelectionIndex();
                    toggleRow(model, selectedRow, 1);
                    lsm.clearSelection();
                }
            } // valueChanged
        }); // listSelectionListener

        // Create the entities table
        entityTable = new JTable(new EntityTableModel());
        JScrollPane entityScrollPane = new JScrollPane(entityTable);
        entityTable.setPreferredScrollableViewportSize(new Dimension(300, 520));
        entityTable.setRowSelectionAllowed(true);
        entityTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        ui.contentPanel.add(entityScrollPane);
        TableModel entityModel = entityTable.getModel();
        ListSelectionModel entitySelectionModel = entityTable.getSelectionModel();
        entitySelectionModel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent listSelectionEvent) {
                ListSelectionModel lsm = (ListSelectionModel) listSelectionEvent.getSource();
                if (!lsm.isSelectionEmpty()) {
                    int selectedRow = lsm.getMinSelectionIndex();
                    // The ticks are cleared first because refreshMembership only sets them;
                    // without this, the ticks of the previously chosen entity would stay.
                    uncheckAll(model);
                    // The entity is stored on the window before the query, so it names the entity
                    // whose ticks are shown.
                    ui.selectedEntity = entityModel.getValueAt(selectedRow, 0).toString();
                    refreshMembership(model, ui.selectedEntity);
                    lsm.clearSelection();
                }
            }
        });

        // Added after the entities table, so the groups table takes the second cell, on the right.
        ui.contentPanel.add(groupsScrollPane);

        ui.buttonPanel.removeAll();
        ui.buttonLayout.setColumns(2);
        ui.buttonLayout.setRows(1);
        ui.buttonPanel.setLayout(ui.buttonLayout);

        // Back button
        JButton previousButton = new JButton("Back");
        previousButton.removeActionListener(ui.buttonListener);
        // From here on, ui.buttonListener holds the Back action of this screen.
        ui.buttonListener = new MainMenuAction(ui);
        previousButton.addActionListener(ui.buttonListener);
        previousButton.setPreferredSize(new Dimension(125, 20));
        previousButton.setSize(125, 20);
        previousButton.setFont(ui.font);
        previousButton.setForeground(Color.BLUE);
        ui.buttonPanel.add(previousButton);

        // Add/remove entity
        JButton addRemove = new JButton("Add/Remove");
        addRemove.addActionListener(new AddRemoveAction(ui));
        addRemove.setPreferredSize(new Dimension(125, 20));
        addRemove.setSize(125, 20);
        addRemove.setFont(ui.font);
        addRemove.setForeground(Color.BLUE);
        ui.buttonPanel.add(addRemove);

        ui.showScreen();
    }

}
