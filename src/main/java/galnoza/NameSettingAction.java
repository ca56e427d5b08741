/*
 * Stores the choices from the field definition screen and switches the window to the EtlTool
 * naming screen. It saves the script creation mode into the shared MainWindow.etlControl. It
 * rebuilds the content panel with the name field and the url/user/password fields, and the button
 * panel with the script creation and save buttons. It then copies each row's widgets into the
 * matching Field of etlControl.fields. The save button starts disabled, and pressing enter in the
 * name field runs TableNameAction.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class stores the field definitions and displays the EtlTool name setting.
 */
public final class NameSettingAction implements ActionListener {


    /**
     * GUI interface.
     */
    private MainWindow ui;

    /**
     * This is the constructor.
     * @param theUi is the GUI interface
     */
    protected NameSettingAction(final MainWindow theUi) {
        Objects.requireNonNull(theUi);
        this.ui = theUi;
    }

    /**
     * This method stores the field definitions and displays the EtlTool name setting.
     * @param actionEvent the arguments to the ActionListener method actionPerformed
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {

        ui.frame.setTitle("EtlTool name");
        // The mode is the combo value, with "-" and the table name appended when that name is
        // non-empty. For example, "create" and "orders" give "create-orders", while an empty table
        // name leaves just "create".
        String creationMode = ui.modeCombo.getSelectedItem().toString();
        if (ui.tableNameField != null && ui.tableNameField.getText() != null
                && !"".equals(ui.tableNameField.getText())) {
            creationMode += "-" + ui.tableNameField.getText();
        }
        MainWindow.etlControl.scriptCreationMode = creationMode;
        // Script creation is off when the mode contains "none" anywhere, so "none-orders" also
        // gives false.
        MainWindow.etlControl.scriptCreationUse = !(creationMode == null || "".equals(creationMode) || creationMode.contains("none"));
        EtlRun.log(0, creationMode);
        ui.contentPanel.removeAll();

        // The 4 by 2 grid takes exactly the eight components added below, filled row by row.
        ui.contentLayout.setRows(4);
        ui.contentLayout.setColumns(2);
        ui.contentPanel.setLayout(ui.contentLayout);

        // Enter name of EtlTool
        JLabel etlNameLabel = new JLabel("Name of EtlTool:");
        etlNameLabel.setFont(ui.font);
        etlNameLabel.setForeground(Color.BLACK);
        ui.contentPanel.add(etlNameLabel);
        // Text fields are created only once and kept on ui, so coming back to this screen keeps
        // what was typed.
        if (ui.nameField == null) {
            ui.nameField = new JTextField("");
        }
        ui.nameField.addActionListener(new TableNameAction(ui));
        ui.nameField.setFont(ui.font);
        ui.nameField.setForeground(Color.BLUE);
        ui.contentPanel.add(ui.nameField);
        ui.contentPanel.add(new JLabel(""));

        ui.contentPanel.add(new JLabel("Press enter above to validate EtlTool name and continue"));
        JPanel connectionPanel = new JPanel();
        GridLayout connectionLayout = new GridLayout();
        connectionLayout.setColumns(3);
        connectionLayout.setRows(1);
        connectionPanel.setLayout(connectionLayout);
        ui.contentPanel.add(new JLabel("Specifiy database url/user/password if needed:"));
        if (ui.urlField == null) {
            ui.urlField = new JTextField("");
            ui.urlField.setPreferredSize(new Dimension(125, 20));
        }
        if (ui.userField == null) {
            ui.userField = new JTextField("");
            ui.userField.setPreferredSize(new Dimension(125, 20));
        }
        if (ui.passwordField == null) {
            ui.passwordField = new JTextField("");
            ui.passwordField.setPreferredSize(new Dimension(125, 20));
        }
        connectionPanel.add(ui.urlField);
        connectionPanel.add(ui.userField);
        connectionPanel.add(ui.passwordField);
        ui.contentPanel.add(connectionPanel);
        ui.contentPanel.add(new JLabel(""));
        ui.messageLabel.setText("");
        ui.contentPanel.add(ui.messageLabel);

        ui.buttonPanel.removeAll();
        // The four columns hold the script creation button, a spacer, the label and the save
        // button.
        ui.buttonLayout.setRows(1);
        ui.buttonLayout.setColumns(4);
        ui.buttonPanel.setLayout(ui.buttonLayout);

        // Script creation
        ui.firstButton.removeActionListener(ui.buttonListener);
        ui.buttonListener = new ScriptCreationAction(ui);
        ui.firstButton.addActionListener(ui.buttonListener);
        ui.firstButton.setPreferredSize(new Dimension(125, 20));
        ui.firstButton.setSize(125, 20);
        ui.firstButton.setFont(ui.font);
        ui.firstButton.setForeground(Color.BLUE);
        ui.buttonPanel.add(ui.firstButton);

        ui.buttonPanel.add(new JLabel(""));

        ui.afterNameLabel.setText("After setting name:");
        ui.afterNameLabel.setFont(ui.font);
        ui.afterNameLabel.setForeground(Color.BLACK);
        ui.buttonPanel.add(ui.afterNameLabel);

        ui.saveButton.removeActionListener(ui.saveListener);
        ui.saveListener = new SaveAction(ui);
        ui.saveButton.addActionListener(ui.saveListener);
        ui.saveButton.setText("Save parameters");
        ui.saveButton.setFont(ui.font);
        ui.saveButton.setForeground(Color.BLUE);
        // The button stays disabled here. FieldValidationAction enables it and replaces its
        // listener once the field names and the EtlTool name pass validation.
        ui.saveButton.setEnabled(false);
        ui.buttonPanel.add(ui.saveButton);

        // Define structure
        int size = MainWindow.etlControl.fields.size();
        // Every list on ui is read at the same index, so fieldNames, useCombos, operatorCombos,
        // operandFields and typeCombos must each hold at least as many entries as
        // etlControl.fields.
        for (int i = 0; i < size; i++) {
            Field newField = MainWindow.etlControl.fields.get(i);
            newField.setName(ui.fieldNames.get(i).getText());
            newField.setUse(ui.useCombos.get(i).getSelectedItem().toString());
            newField.setOperator(ui.operatorCombos.get(i).getSelectedItem().toString());
            // This call must come after setOperator, because setOperand stores "none" whenever the
            // operator is "none". Otherwise it turns a decimal comma into a point, so "2,5"
            // becomes "2.5".
            newField.setOperand(ui.operandFields.get(i).getText());
            newField.setType(ui.typeCombos.get(i).getSelectedItem().toString());
        }

        EtlRun.log(1, "We can set the EtlTool name now");
        ui.showScreen();

    }
}
