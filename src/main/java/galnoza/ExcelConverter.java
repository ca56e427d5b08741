package galnoza;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class ExcelConverter.
 */
public final class ExcelConverter {

    /**
     * The Constant log.
     */
    private static final Logger log = LogManager.getLogger(ExcelConverter.class);

    /**
     * Instantiates a new excel converter.
     */
    private ExcelConverter() {
        log.info("Can not be instanciated");
    }

    /**
     * Guess date format for cell if there is no other date format passed as argument
     *
     * @param sheet        the sheet
     * @param currentCol   the current col
     * @param currentRow   the current row
     * @param control           the etl control
     */
    private static void applyDateFormat(final Sheet sheet, final int currentCol, final int currentRow, final EtlControl control) {
        // Only the first date cell found sets the format, and only when none is set yet. The cast
        // requires the cell's format to be a SimpleDateFormat.
        if (sheet.getCell(currentCol, currentRow).getType() == CellType.DATE && (control.etltoolDateFormat == null || "".equals(control.etltoolDateFormat))) {
            control.etltoolDateFormat = ((SimpleDateFormat) ((DateCell) sheet.getCell(currentCol, currentRow)).getDateFormat()).toPattern();
        }
    }

    /**
     * Convert the first sheet of an Excel file to a semicolon separated text file
     *
     * @param excelFile
     *            the excel part file
     * @param control
     *            the etl control
     * @return the write file
     */
    public static File convertToText(final File excelFile, final EtlControl control) {

        // A name such as "data/Report.XLS" becomes "data/Report.txt". Any other name gets ".txt"
        // appended, e.g. "a.xlsx" becomes "a.xlsx.txt".
        final File textFile = new File(excelFile.getPath().replaceFirst("(?i)\\.xls$", "") + ".txt");

        // Connect to the write file, replacing its content
        try (FileWriter fW = new FileWriter(textFile);
             BufferedWriter bW = new BufferedWriter(fW);
             PrintWriter pW = new PrintWriter(bW)
        ) {
            int rowTotal, columnTotal, rowIndex;
            Workbook workbook;
            Sheet sheet;

            // Get the workbook
            workbook = Workbook.getWorkbook(excelFile);

            // Get the workbook sheet
            sheet = workbook.getSheet(0);

            // Only the first sheet is read; other sheets are ignored.
            columnTotal = sheet.getColumns();
            rowTotal = sheet.getRows();

            if (rowTotal > 0) {
                for (rowIndex = 0; rowIndex < rowTotal; rowIndex++) {
                    for (int columnIndex = 0; columnIndex < columnTotal; columnIndex++) {
                        applyDateFormat(sheet, columnIndex, rowIndex, control);
                        // Every cell gets a trailing semicolon, including the last, so the cells
                        // "a" and "b" give "a;b;".
                        pW.print(sheet.getCell(columnIndex, rowIndex).getContents() + ";");
                    }
                    pW.println("");
                }
            }

            EtlControl.closeQuietly(workbook);
        } catch (BiffException | IOException e) {
            EtlRun.log(0, e.getMessage());
            EtlRun.log(2, "Error when transforming Excel file to text file");
        }
        // The file is returned even after an error, when it may be empty or partial.
        return textFile;
    }
}
