/*
 * Test helper that starts EtlRun with no argument, picks a file in its chooser as a user would,
 * and finds the resulting MainWindow by reflection on EtlControl's private static instance and its
 * window field. Every call that touches Swing goes through invokeAndWait, so tests read and click
 * on the event thread. Waits poll every 100 ms and fail the test when their limit runs out.
 */
package galnoza;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Test helper: opens the window as EtlRun does and drives it on the event thread.
 */
final class Gui {

    /**
     * Only static helpers; no instances.
     */
    private Gui() {
    }

    /** Runs on the event thread and waits. */
    static void edt(final Runnable action) throws Exception {
        // Blocks until the action has run; invokeAndWait throws an Error if it is called on the
        // event thread itself.
        SwingUtilities.invokeAndWait(action);
    }

    /** Reads on the event thread. */
    static <T> T read(final Callable<T> reader) throws Exception {
        // The one-element array carries the value out of the lambda, since a local variable
        // assigned inside a lambda would have to be effectively final.
        final Object[] value = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                value[0] = reader.call();
            } catch (Exception exc) {
                // Checked exceptions are wrapped here; invokeAndWait then reports them to the
                // caller as an InvocationTargetException.
                throw new IllegalStateException(exc);
            }
        });
        @SuppressWarnings("unchecked")
        final T result = (T) value[0];
        return result;
    }

    /** Waits up to 20 s for a value. */
    static <T> T waitFor(final Supplier<T> supplier) throws InterruptedException {
        // 200 polls of 100 ms each give the 20 s; a null from the supplier means the value has not
        // come yet.
        for (int i = 0; i < 200; i++) {
            final T value = supplier.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("nothing came");
    }

    /** @return the showing dialog of that title */
    static JDialog dialog(final String title) throws InterruptedException {
        return waitFor(() -> {
            for (final Window window : Window.getWindows()) {
                // isShowing skips hidden or disposed dialogs that have the same title.
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            return null;
        });
    }

    /** @return whether the screen shows a pixel of the component's foreground inside it, within 2 s */
    static boolean paintsForeground(final Component component) throws Exception {
        // Robot needs a real display; its constructor throws AWTException when the environment is
        // headless.
        final Robot robot = new Robot();
        for (int i = 0; i < 20; i++) {
            // The bounds are read again on each try, on the event thread, since the component may
            // have moved or been resized.
            final BufferedImage shot = robot.createScreenCapture(
                    read(() -> new Rectangle(component.getLocationOnScreen(), component.getSize())));
            final int color = component.getForeground().getRGB();
            for (int x = 0; x < shot.getWidth(); x++) {
                for (int y = 0; y < shot.getHeight(); y++) {
                    // Only an exact RGB match counts, and one pixel is enough; 20 tries of 100 ms
                    // each give the 2 s.
                    if (shot.getRGB(x, y) == color) {
                        return true;
                    }
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** @return the first component of that class inside a container */
    static <T extends Component> T find(final Container container, final Class<T> type) {
        // Depth first: a child container is searched before its later siblings; returns null when
        // nothing matches.
        for (final Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                final T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** @return the button of that text inside a container */
    static AbstractButton button(final Container container, final String text) {
        // Only direct children are checked, so the button must sit directly in the given
        // container.
        for (final Component component : container.getComponents()) {
            if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
                return (AbstractButton) component;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** @return the texts of the labels of a dialog */
    static String labels(final Container container) {
        final StringBuilder texts = new StringBuilder();
        for (final Component component : container.getComponents()) {
            // Only direct JLabel children are read, one text per line.
            if (component instanceof JLabel) {
                texts.append(((JLabel) component).getText()).append('\n');
            }
        }
        return texts.toString();
    }

    /** Starts EtlRun with no argument and returns once its chooser shows. */
    static JFileChooser startChooser() throws Exception {
        // The static instance is reset to null first, so the wait in open sees the control built
        // by this start and not one left from an earlier test.
        final Field instance = EtlControl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // EtlRun.main runs on its own thread so that this thread stays free to wait for the
        // chooser dialog.
        final Thread start = new Thread(() -> {
            try {
                EtlRun.main(new String[0]);
            } catch (Exception exc) {
                // An exception here ends only that thread; the test does not receive it.
                throw new IllegalStateException(exc);
            }
        });
        start.start();
        // Returns null when the dialog holds no JFileChooser.
        return find(dialog("Choose a datasource file").getContentPane(), JFileChooser.class);
    }

    /** Opens a datasource file through the chooser, as a user does. */
    static MainWindow open(final File file) throws Exception {
        final JFileChooser chooser = startChooser();
        edt(() -> {
            chooser.setSelectedFile(file);
            // Approving the selection acts as if the user had clicked the chooser's approve
            // button.
            chooser.approveSelection();
        });
        final Field instance = EtlControl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        final Field window = EtlControl.class.getDeclaredField("window");
        window.setAccessible(true);
        // Polls until EtlRun has set both the instance and its window field.
        final MainWindow opened = waitFor(() -> {
            try {
                final Object control = instance.get(null);
                return control == null ? null : (MainWindow) window.get(control);
            } catch (IllegalAccessException exc) {
                throw new IllegalStateException(exc);
            }
        });
        // Then waits for the frame to show, so that tests click on a visible window.
        waitFor(() -> opened.frame.isShowing() ? opened : null);
        return opened;
    }

    /** Closes every window. */
    static void closeAll() throws Exception {
        edt(() -> {
            for (final Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }
}
