/*
 * Moves from the fields form to the continue screen. It refreshes the fields, turns off editing of
 * them, then shows the continue screen.
 */
package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

public final class ContinueListener implements ActionListener {
    private MainWindow frame;

    protected ContinueListener(MainWindow frame) {
        Objects.requireNonNull(frame);
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {

        frame.refreshFields();
        // first disable new fields form
        frame.setFieldsEnabled(false);
        // Show the continue screen
        frame.showContinueScreen();
    }
}
