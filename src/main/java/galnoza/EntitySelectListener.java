/*
 * Copies the date format chosen in the combo into the shared control. It then refreshes the date
 * format options and saves the control to the database.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

public final class EntitySelectListener implements ActionListener {
    private MainWindow frame;

    protected EntitySelectListener(MainWindow frame) {
        Objects.requireNonNull(frame);
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        MainWindow.etlControl.etltoolDateFormat = frame.dateFormatCombo.getSelectedItem().toString();
        frame.refreshDateFormatOptions();
        DatabaseHelper.saveControl(MainWindow.etlControl);
    }
}
