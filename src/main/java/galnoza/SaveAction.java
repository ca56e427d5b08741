/*
 * Copies the name, database URL, user and password from the window's fields into the shared
 * EtlControl, saves it through DatabaseHelper, then writes etltool.bat beside control_file.xml so
 * that the batch runs EtlRun on that control file. If writing the batch fails, the error goes to
 * the log and to the message label in red, and the screen stays as it was. Otherwise the window is
 * rebuilt into a one-row schedule screen whose single button is handled by ScheduleAction.
 */
package galnoza;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Saves the parameters of the EtlTool and shows the schedule screen.
 */
public final class SaveAction implements ActionListener {

    /**
     * Schedules offered: none, or a schtasks /sc value.
     */
    private static final String[] SCHEDULES = {"none", "MINUTE", "HOURLY", "DAILY", "WEEKLY", "MONTHLY",
        "ONSTART", "ONLOGON", "ONIDLE"};

    /**
     * Logging utility.
     */
    private static final Logger logger = LogManager.getLogger(SaveAction.class);

    /**
     * GUI interface.
     */
    private final MainWindow ui;

    /**
     * Constructor.
     * @param theUi is the GUI interface
     */
    protected SaveAction(final MainWindow theUi) {
        // Fails at construction, so a missing window shows up here rather than on the first click.
        Objects.requireNonNull(theUi);
        this.ui = theUi;
    }

    /**
     * Writes control_file.xml and etltool.bat, then shows the schedule screen.
     * @param actionEvent the event
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        final EtlControl control = MainWindow.etlControl;
        // Spaces are stripped from the name, so "my load" becomes "myload"; this name also titles
        // the schedule screen.
        control.setEtltoolName(ui.nameField.getText().replace(" ", ""));
        control.setDatabaseUrl(ui.urlField.getText());
        control.setDatabaseUser(ui.userField.getText());
        control.setDatabasePassword(ui.passwordField.getText());
        // The control is saved before the batch is written, so it stays saved even when the batch
        // write fails below.
        DatabaseHelper.saveControl(control);
        final File controlFile = new File(control.etltoolDirectory, "control_file.xml");
        try (FileWriter batch = new FileWriter(new File(control.etltoolDirectory, "etltool.bat"))) {
            // Each class path entry is made absolute against the current directory at save time,
            // so the batch still finds the jars when it is started from elsewhere.
            final String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                    .map(entry -> new File(entry).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
            // Both paths are quoted so spaces in them survive the command line; the control file
            // path is EtlRun's only argument.
            batch.append("java -cp \"").append(classPath)
                    .append("\" galnoza.EtlRun \"").append(controlFile.getPath()).append("\"\n");
        } catch (IOException exc) {
            logger.error(exc.getMessage());
            ui.messageLabel.setText(exc.getMessage());
            ui.messageLabel.setForeground(Color.RED);
            // Returning here skips the schedule screen, so the user stays on the current screen
            // with the error shown.
            return;
        }
        logger.info("Parameters of {} saved in {}", control.etltoolName, controlFile);

        ui.frame.setTitle("Schedule of " + control.etltoolName);
        // The shared panel and layout are reused, so old components must be removed before the new
        // ones go in.
        ui.contentPanel.removeAll();
        ui.contentLayout.setRows(1);
        ui.contentLayout.setColumns(2);
        ui.contentPanel.setLayout(ui.contentLayout);
        final JLabel scheduleLabel = new JLabel("Schedule (Windows only), then run the load:");
        scheduleLabel.setFont(ui.font);
        ui.contentPanel.add(scheduleLabel);
        // A new combo is made each time this screen is built, and it starts on its first entry,
        // "none".
        ui.scheduleCombo = new JComboBox<>(SCHEDULES);
        ui.scheduleCombo.setFont(ui.font);
        ui.scheduleCombo.setForeground(Color.BLUE);
        ui.contentPanel.add(ui.scheduleCombo);

        ui.buttonPanel.removeAll();
        ui.buttonLayout.setRows(1);
        ui.buttonLayout.setColumns(1);
        ui.buttonPanel.setLayout(ui.buttonLayout);
        // The listener is kept on the window in continueListener and is also handed to addButton
        // with the button.
        ui.continueListener = new ScheduleAction(ui);
        ui.continueButton.setText("Schedule and run");
        ui.continueButton.setEnabled(true);
        ui.addButton(ui.continueButton, ui.continueListener);
        ui.showScreen();
    }
}
