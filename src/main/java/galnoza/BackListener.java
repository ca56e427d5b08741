package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * The Class BackListener.
 */
public final class BackListener implements ActionListener {
    private MainWindow frame;

    /**
     * The window must not be null; a missing one fails here instead of on the first click.
     */
    protected BackListener(MainWindow frame) {
        Objects.requireNonNull(frame);
        this.frame = frame;
    }

    /**
     * Show the main screen.
     *
     * @param e the e
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        frame.showMainScreen();
    }
}
