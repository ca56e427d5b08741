/*
 * Checks the field names typed on the screen and the EtlTool name, and only when all pass does it
 * rewire the save button to a FloatPrecisionListener and click it from code. Each field name must
 * pass DatabaseHelper.isValidName and must differ from every other name. The first failure writes
 * a red message and stops the scan. The next button ends up enabled exactly when every check
 * passed.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * This class validates fields and displays save button.
 */
public final class FieldValidationAction implements ActionListener {

    /**
     * GUI interface.
     */
    private MainWindow ui;

    /**
     * This is the constructor.
     * @param theUi is the GUI interface
     */
    protected FieldValidationAction(final MainWindow theUi) {
        Objects.requireNonNull(theUi);
        this.ui = theUi;
    }

    /**
     * This method validates fields and displays save button.
     * @param actionEvent the arguments to the ActionListener method actionPerformed
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        boolean isOk = true;

        // Names are compared pairwise. With "a", "b", "a", the pair i = 0 and j = 2 matches, isOk
        // turns false, and both loop conditions end the scan.
        int size = ui.fieldNames.size();
        for (int i = 0; isOk && i < size; i++) {
            if (!DatabaseHelper.isValidName(ui.fieldNames.get(i).getText())) {
                isOk = false;
                ui.messageLabel.setForeground(Color.RED);
                ui.messageLabel.setText("Field names not valid, change them and "
                        + "press enter on a field name");
                break;
            } else {
                for (int j = 0; isOk && j < size; j++) {
                    if (i == j) {
                        continue;
                    }
                    if (ui.fieldNames.get(i).getText().equals(ui.fieldNames.get(j).getText())) {
                        isOk = false;
                        ui.messageLabel.setForeground(Color.RED);
                        ui.messageLabel.setText("Two fields whith the same name, change one and "
                                + "press enter on a field name");
                    }
                }
            }
        }

        // This check runs after the field loop, so a bad EtlTool name still blocks saving when
        // every field name is fine.
        if (!ui.isNameValid()) {
            isOk = false;
        }

        if (isOk) {
            // The old listener is removed first so that the click runs only the new one. doClick
            // fires it at once, before the message is cleared.
            ui.saveButton.removeActionListener(ui.saveListener);
            ui.saveListener = new FloatPrecisionListener(ui);
            ui.saveButton.addActionListener(ui.saveListener);
            ui.saveButton.setEnabled(isOk);

            ui.saveButton.doClick();
            ui.messageLabel.setForeground(Color.BLACK);
            ui.messageLabel.setText("");
        }

        ui.getNextButton().setEnabled(isOk);
    }

}
