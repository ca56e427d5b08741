package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Keeps the float precision chosen and shows the load options.
 */
public final class ScriptGenerateAction implements ActionListener {

    /**
     * GUI interface.
     */
    private final MainWindow ui;

    /**
     * Constructor.
     * @param theUi is the GUI interface
     */
    protected ScriptGenerateAction(final MainWindow theUi) {
        Objects.requireNonNull(theUi);
        this.ui = theUi;
    }

    /**
     * Adds a label and its input to the upper panel.
     * @param text the label
     * @param input the input
     */
    private void addRow(final String text, final java.awt.Component input) {
        final JLabel label = new JLabel(text);
        label.setFont(ui.font);
        ui.contentPanel.add(label);
        input.setFont(ui.font);
        input.setForeground(Color.BLUE);
        ui.contentPanel.add(input);
    }

    /**
     * Shows unique data lines, every X lines and batch lines; Next creates the script screen.
     * @param actionEvent the event
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        if (ui.floatPrecisionCombo != null) {
            MainWindow.etlControl.floatPrecision = ui.floatPrecisionCombo.getSelectedItem().toString();
            EtlRun.log(1, "Float precision: ", MainWindow.etlControl.floatPrecision);
        }
        ui.frame.setTitle("Load options");
        ui.contentPanel.removeAll();
        ui.contentLayout.setRows(4);
        ui.contentLayout.setColumns(2);
        ui.contentPanel.setLayout(ui.contentLayout);
        final ScriptCreationAction next = new ScriptCreationAction(ui);
        if (ui.uniqueCombo == null) {
            ui.uniqueCombo = new JComboBox<>(new String[] {"no", "yes"});
            ui.xLinesField = new JTextField("");
            ui.batchLinesField = new JTextField("");
            ui.xLinesField.addActionListener(next);
            ui.batchLinesField.addActionListener(next);
        }
        addRow("Unique data lines:", ui.uniqueCombo);
        addRow("Read every X lines (empty for every line):", ui.xLinesField);
        addRow("Lines a batch (empty for one):", ui.batchLinesField);
        ui.contentPanel.add(new JLabel(""));
        if (ui.errorLabel == null) {
            ui.errorLabel = new JLabel("");
        }
        ui.errorLabel.setText("");
        ui.contentPanel.add(ui.errorLabel);

        ui.buttonPanel.removeAll();
        ui.buttonLayout.setRows(1);
        ui.buttonLayout.setColumns(2);
        ui.buttonPanel.setLayout(ui.buttonLayout);
        ui.backListener = new FloatPrecisionListener(ui);
        ui.addButton(ui.backButton, ui.backListener);
        ui.continueListener = next;
        ui.continueButton.setText("Next");
        ui.continueButton.setEnabled(true);
        ui.addButton(ui.continueButton, next);
        ui.showScreen();
    }
}
