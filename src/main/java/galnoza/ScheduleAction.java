/*
 * Registers a Windows scheduled task for the generated etltool.bat when a schedule other than
 * "none" is chosen, then hides the main window and reloads the control file. Task creation runs
 * schtasks through Runtime.exec and waits for it to end. Failures are logged rather than shown on
 * screen. On other systems nothing is scheduled.
 */
package galnoza;

import jakarta.xml.bind.JAXBException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class creates a scheduling task.
 */
public class ScheduleAction implements ActionListener {

    /**
     * Logging utility.
     */
    private final Logger logger;

    /**
     * GUI interface.
     */
    private MainWindow ui;

    /**
     * This is the constructor.
     * @param theUi is the GUI interface
     */
    protected ScheduleAction(final MainWindow theUi) {
        Objects.requireNonNull(theUi);
        this.ui = theUi;
        this.logger = LogManager.getLogger(ScheduleAction.class);
    }

    /**
     * This method creates a scheduling task.
     * @param actionEvent the arguments to the ActionListener method actionPerformed
     */
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        if (!"none".equals(ui.scheduleCombo.getSelectedItem().toString())) {
            // Upper-casing lets the test match names such as "Windows Server"; only names that
            // start with WINDOWS qualify.
            String osName = System.getProperty("os.name").toUpperCase(Locale.getDefault());
            if (osName.indexOf("WINDOWS") == 0) {
                Process process = null;
                EtlRun.log(2, "schtasks /create /tn ", MainWindow.etlControl.etltoolName,
                        " /tr ", MainWindow.etlControl.etltoolDirectory,
                        "/etltool.bat /sc ", ui.scheduleCombo.getSelectedItem().toString(),
                        " /ru System");
                try {
                    Runtime rt = Runtime.getRuntime();
                    // Runtime.exec with a single string splits it at whitespace. The task name and
                    // directory must therefore contain no spaces to stay single arguments.
                    process = rt.exec("schtasks"
                            + " /create"
                            + " /tn " + MainWindow.etlControl.etltoolName
                            + " /tr " + MainWindow.etlControl.etltoolDirectory
                            + "/etltool.bat"
                            + " /sc " + ui.scheduleCombo.getSelectedItem().toString()
                            + " /ru System");
                } catch (Exception exc) {
                    // Any exception leaves process null, which makes the wait below skip.
                    EtlRun.log(2,
                            "Can not run the etltool scheduled task");
                }
                try {
                    // waitFor blocks until schtasks ends, and the process is destroyed only when
                    // it exits with code 0.
                    if (process != null && process.waitFor() == 0) {
                        process.destroy();
                    }
                } catch (InterruptedException exc) {
                    EtlRun.log(2,
                            "Can not stop the process to create scheduled task");
                }
            }
        } else {
            logger.info("No scheduling for EtlTool");
        }

        // The frame is hidden before the reload, and a JAXBException from reading control_file.xml
        // in etltoolDirectory is only logged.
        ui.frame.setVisible(false);

        try {
            EtlControl.loadFromXml(MainWindow.etlControl.etltoolDirectory
                    + "/control_file.xml");
        } catch (JAXBException exc) {
            logger.error(exc.getMessage());
        }
    }

}
