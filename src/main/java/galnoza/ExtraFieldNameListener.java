package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * Checks the name of an extra field and enables its adding.
 */
public final class ExtraFieldNameListener implements ActionListener {

    /**
     * GUI interface.
     */
    private final MainWindow frame;

    /**
     * Constructor.
     * @param theFrame is the GUI interface
     */
    protected ExtraFieldNameListener(final MainWindow theFrame) {
        Objects.requireNonNull(theFrame);
        this.frame = theFrame;
    }

    /**
     * Enables "Add extra field" when the name is a valid column name that no field has.
     * @param e the event
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        final String name = frame.extraFieldField.getText();
        final boolean valid = DatabaseHelper.isValidName(name)
                && frame.fieldNames.stream().noneMatch(field -> field.getText().equals(name));
        frame.continueButton.setEnabled(valid);
        frame.hintLabel.setForeground(valid ? Color.BLACK : Color.RED);
        frame.hintLabel.setText(valid ? "Press Add extra field" : name + " is not a free field name");
    }
}
