package galnoza;

import jakarta.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Start of the EtlTool: the window with no argument, the load of a control file otherwise.
 */
public final class EtlRun {

    /**
     * Logging utility.
     */
    private static final Logger logger = LogManager.getLogger(EtlRun.class);

    /**
     * True when traces are logged.
     */
    private static boolean debugEnabled;

    /**
     * Highest level of the traces logged.
     */
    private static int level;

    /**
     * Not instantiated.
     */
    private EtlRun() {
    }

    /**
     * Starts the window, or loads the control file given.
     * Usage: [--debug] [--level N] [path to control_file.xml]
     * @param args the command line
     * @throws JAXBException when the control file can not be read
     */
    public static void main(final String[] args) throws JAXBException {
        String controlFile = null;
        for (int i = 0; i < args.length; i++) {
            if ("--debug".equals(args[i])) {
                debugEnabled = true;
            } else if ("--level".equals(args[i]) && i + 1 < args.length) {
                level = Integer.parseInt(args[++i]);
            } else {
                controlFile = args[i];
            }
        }
        if (controlFile == null) {
            EtlControl.startWindow();
        } else {
            EtlControl.loadFromXml(controlFile);
        }
    }

    /**
     * Logs a trace made of its parts when debug is on and the level is within the verbosity.
     * @param traceLevel the level of the trace
     * @param parts the parts of the message
     */
    public static void log(final int traceLevel, final Object... parts) {
        if (debugEnabled && traceLevel <= level) {
            final StringBuilder message = new StringBuilder();
            for (final Object part : parts) {
                message.append(part);
            }
            logger.info(message);
        }
    }

    /**
     * Debug switch.
     * @return true when traces are logged
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Verbosity.
     * @return the highest level of the traces logged
     */
    public static int getLevel() {
        return level;
    }
}
