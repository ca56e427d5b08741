package galnoza;

/**
 * Progress of a load: records the last line read after each batch, so that a new run resumes after it.
 */
final class BatchProgress {

    /**
     * Records the progress in the control file.
     * @param control the EtlTool loading
     * @param fileName the datasource file read
     * @param lineNr the last line read
     */
    BatchProgress(final EtlControl control, final String fileName, final int lineNr) {
        control.writeControlFile(fileName, lineNr);
        EtlRun.log(1, "Last line read: ", lineNr, " in ", fileName);
    }
}
