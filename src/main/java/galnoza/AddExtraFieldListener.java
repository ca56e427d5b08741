/*
 * Adds a user-named extra field to the shared control's field list. It grows each of the window's
 * per-row widget lists by one entry, then redraws the fields screen.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public final class AddExtraFieldListener implements ActionListener {
    private MainWindow frame;

    protected AddExtraFieldListener(MainWindow frame) {
        Objects.requireNonNull(frame);
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        final Field newField = new Field(frame.extraFieldField.getText(), "", "yes", "part", "none", "text", "extra");
        // Option order matters because FieldChangeListener and OperatorSyncListener select by
        // index: here 2 means entity and 3 means date, and in typeOptions 0 is text and 1 is date.
        final String[] useOptions = {"yes", "no", "entity", "date"};
        final String[] typeOptions = {"text", "date", "numeric"};
        final String[] operatorOptions = {"part"};

        // Add the field to the list
        MainWindow.etlControl.fields.add(newField);
        // Add the columns for the new field
        frame.fieldNames.add(new JTextField(newField.name));
        // Each per-row list gets exactly one new entry, so index n keeps pointing at the same row
        // in all of them.
        frame.operandFields.add(new JTextField(newField.operand));
        frame.operatorCombos.add(new JComboBox<>(operatorOptions));
        frame.typeCombos.add(new JComboBox<>(typeOptions));
        frame.useCombos.add(new JComboBox<>(useOptions));

        // Refresh fields screen with new field added
        frame.refreshFields();
    }
}
