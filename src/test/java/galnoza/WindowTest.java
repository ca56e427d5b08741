/*
 * Tests the file choice and the main screen: the chooser's filters, the opening of CSV, Excel and
 * JSON files into one row of widgets per field, and the main screen's rules for the first line,
 * entity and date columns, part formulas and extra fields. openCsv writes a CSV with no header, so
 * the first data line gives the field names. Excel and JSON files are first turned into a .txt
 * file beside the source, and the tests read those files back.
 */
package galnoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import jxl.Workbook;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file choice and the main screen.
 */
class WindowTest {

    /**
     * A fresh folder per test, so each converted .txt file starts absent.
     */
    @TempDir
    File folder;

    /**
     * Closes every window, and also dialogs such as the part-formula result, after each test.
     */
    @AfterEach
    void close() throws Exception {
        Gui.closeAll();
    }

    /** Opens a headerless CSV of four fields. */
    private MainWindow openCsv() throws Exception {
        final File csv = new File(folder, "data.csv");
        // Two data lines and no header, so the first line's values become the field names.
        Files.write(csv.toPath(), List.of("ACME;01/02/2020 10:00:00;12,5;first", "BETA;02/02/2020 11:00:00;3;second"));
        return Gui.open(csv);
    }

    /** @return the selected items of the combos */
    private static List<Object> selected(final List<javax.swing.JComboBox<String>> combos) {
        // Must be called through Gui.read, as every caller here does, since it reads Swing combo
        // state.
        return combos.stream().map(c -> c.getSelectedItem()).toList();
    }

    @Test
    void noArgumentOpensTheChooserWithTheFourFilters() throws Exception {
        // With no file given, the program shows a chooser instead of the main screen.
        final JFileChooser chooser = Gui.startChooser();
        // skip(1) passes over the first filter in the list, so only the four filters the program
        // adds are compared, in their order.
        assertEquals(List.of("CSV files", "Excel files", "Text files", "JSON files"),
                Arrays.stream(chooser.getChoosableFileFilters()).skip(1).map(FileFilter::getDescription).toList());
        // Filter 1 is the CSV filter; it accepts an upper-case extension and refuses an Excel one.
        assertTrue(chooser.getChoosableFileFilters()[1].accept(new File("a.CSV")));
        assertFalse(chooser.getChoosableFileFilters()[1].accept(new File("a.xls")));
        // Cancelling closes the chooser so the test does not leave it open.
        Gui.edt(chooser::cancelSelection);
    }

    @Test
    void csvOpensIntoRowsWithTheDateAndTheEntity() throws Exception {
        final MainWindow window = openCsv();
        // Characters such as '/', ' ', ':' and ',' in the first line are replaced by '_' to make
        // field names, e.g. "12,5" becomes "12_5".
        assertEquals(List.of("ACME", "01_02_2020_10_00_00", "12_5", "first"),
                Gui.read(() -> window.fieldNames.stream().map(f -> f.getText()).toList()));
        // The text column is taken as the entity, the column in the date format as the date, and
        // the others as "yes".
        assertEquals(List.of("entity", "date", "yes", "yes"), Gui.read(() -> selected(window.useCombos)));
        assertEquals(List.of("text", "date", "text", "text"), Gui.read(() -> selected(window.typeCombos)));
        assertTrue(Gui.read(() -> window.getAddButton().isEnabled()));
    }

    @Test
    void excelOpensIntoRowsWithItsDateFormat() throws Exception {
        final File xls = new File(folder, "book.xls");
        final WritableWorkbook book = Workbook.createWorkbook(xls);
        final WritableSheet sheet = book.createSheet("data", 0);
        sheet.addCell(new Label(0, 0, "ACME"));
        // A date cell with its own dd/MM/yyyy format, which the converter is expected to read as
        // the date format.
        sheet.addCell(new DateTime(1, 0, new Date(1580551200000L), new WritableCellFormat(new DateFormat("dd/MM/yyyy"))));
        sheet.addCell(new Label(2, 0, "first"));
        book.write();
        book.close();
        final MainWindow window = Gui.open(xls);
        // The text line ends with a ';' after the last cell and writes the date in the cell's
        // format.
        assertEquals("ACME;01/02/2020;first;", Files.readAllLines(new File(folder, "book.txt").toPath()).get(0));
        assertEquals("dd/MM/yyyy", MainWindow.etlControl.etltoolDateFormat);
        assertEquals(List.of("entity", "date", "yes"), Gui.read(() -> selected(window.useCombos)));
        // Converting the same workbook again must give a one-line file, so the text file is
        // replaced, not appended to.
        ExcelConverter.convertToText(xls, MainWindow.etlControl);
        assertEquals(1, Files.readAllLines(new File(folder, "book.txt").toPath()).size());
        final File upper = new File(folder, "BOOK.XLS");
        Files.copy(xls.toPath(), upper.toPath());
        // The upper-case .XLS extension is dropped, and the text file takes the ".txt" extension
        // in lower case.
        assertEquals(new File(folder, "BOOK.txt"), ExcelConverter.convertToText(upper, MainWindow.etlControl));
        // Conversion leaves the source workbook unchanged.
        assertEquals(Files.size(xls.toPath()), Files.size(upper.toPath()));
    }

    @Test
    void jsonOpensIntoRows() throws Exception {
        final File json = new File(folder, "items.json");
        Files.writeString(json.toPath(), "[{\"entity\": \"ACME\", \"amount\": 12}, {\"entity\": \"BETA\", \"amount\": 3}]");
        final MainWindow window = Gui.open(json);
        // Keys of the first object become a header line, and each object becomes one line of
        // values.
        assertEquals(List.of("entity;amount", "ACME;12", "BETA;3"),
                Files.readAllLines(new File(folder, "items.txt").toPath()));
        // The header gives the field names here, unlike the headerless CSV.
        assertEquals(List.of("entity", "amount"), Gui.read(() -> window.fieldNames.stream().map(f -> f.getText()).toList()));
    }

    @Test
    void jsonConversionKeepsValuesAndOrderAndReplacesItsText() throws Exception {
        final File json = new File(folder, "items.json");
        // The nested object p flattens to p_a and p_b. The entity value holds a comma, an escaped
        // quote and a colon, which must come through as they are.
        Files.writeString(json.toPath(), "[{\"p\": {\"a\": 1, \"b\": 2}, \"entity\": \"ACME, 5\\\" disk: x\"},"
                + " {\"p\": {\"a\": 3, \"b\": 4}, \"entity\": \"BETA\"}]");
        final JsonTextConverter converter = new JsonTextConverter();
        // Converted once and then again below; the lines read after the second run show that the
        // file is replaced each time.
        converter.convertToText(json);
        assertEquals(List.of("p_a;p_b;entity", "1;2;ACME, 5\" disk: x", "3;4;BETA"),
                Files.readAllLines(converter.convertToText(json).toPath()));
        Files.writeString(json.toPath(), "[{\"id\": 1, \"n\": 2, \"p\": [[1, 2], [3, 4]], \"q\": [5, 6]},"
                + " {\"id\": 2, \"n\": 3, \"p\": [[7, 8], [9, 10]], \"q\": [11, 12]}]");
        assertTrue(Files.readAllLines(converter.convertToText(json).toPath()).contains("1;2;3;4;5;6"));
    }

    @Test
    void firstLineIsReadAgainOrRefused() throws Exception {
        final MainWindow window = openCsv();
        Gui.edt(() -> {
            // Enter on a non-number is refused with a message, and Confirm is disabled.
            window.firstLineField.setText("abc");
            window.firstLineField.postActionEvent();
        });
        assertEquals("invalid number", Gui.read(() -> window.messageLabel.getText()));
        assertFalse(Gui.read(() -> window.getConfirmButton().isEnabled()));
        Gui.edt(() -> {
            // The first line is counted from 0, so 1 rereads the file from the BETA line, and its
            // values become the names.
            window.firstLineField.setText("1");
            window.firstLineField.postActionEvent();
        });
        assertEquals("BETA", Gui.read(() -> window.fieldNames.get(0).getText()));
        assertTrue(Gui.read(() -> window.getConfirmButton().isEnabled()));
    }

    @Test
    void aSecondEntityOrDateIsRefused() throws Exception {
        final MainWindow window = openCsv();
        // Column 0 already holds the entity and column 1 the date, so a second of each falls back
        // to "no".
        Gui.edt(() -> window.useCombos.get(2).setSelectedItem("entity"));
        Gui.edt(() -> window.useCombos.get(3).setSelectedItem("date"));
        assertEquals(List.of("entity", "date", "no", "no"), Gui.read(() -> selected(window.useCombos)));
        // With the date column set back to "yes", no date is left and Add is disabled.
        Gui.edt(() -> window.useCombos.get(1).setSelectedItem("yes"));
        assertFalse(Gui.read(() -> window.getAddButton().isEnabled()));
        Gui.edt(() -> window.useCombos.get(3).setSelectedItem("date"));
        // Choosing date as a use forces the type to date.
        assertEquals("date", Gui.read(() -> window.typeCombos.get(3).getSelectedItem()));
        Gui.edt(() -> window.typeCombos.get(3).setSelectedItem("numeric"));
        // The type of a date column cannot be changed away from date.
        assertEquals("date", Gui.read(() -> window.typeCombos.get(3).getSelectedItem()));
        assertTrue(Gui.read(() -> window.getAddButton().isEnabled()));
    }

    @Test
    void partFormulaPreviewShowsItsResult() throws Exception {
        final MainWindow window = openCsv();
        // Choosing "part" shows a hint about the part formula.
        Gui.edt(() -> window.operatorCombos.get(3).setSelectedItem("part"));
        assertTrue(Gui.read(() -> window.hintLabel.getText()).startsWith("Click on part formula"));
        Gui.edt(() -> window.operandFields.get(3).setText("substr(field(1);0;3)"));
        // invokeLater returns at once, so the test does not wait for the Enter handler before
        // Gui.dialog looks for the result dialog it opens.
        javax.swing.SwingUtilities.invokeLater(() -> window.operandFields.get(3).postActionEvent());
        final JDialog result = Gui.dialog("Result of the part formula");
        // substr(field(1);0;3) on the first line takes the first three characters of "ACME",
        // giving "ACM".
        assertTrue(Gui.read(() -> Gui.labels(result.getContentPane())).endsWith("Part formula gives:\nACM\n"));
        Gui.edt(result::dispose);
    }

    @Test
    void extraFieldIsAddedAsARow() throws Exception {
        final MainWindow window = openCsv();
        // Opens the extra-field form in the button panel.
        Gui.edt(() -> Gui.button(window.buttonPanel, "Add extra field").doClick());
        Gui.edt(() -> {
            // An invalid name keeps Continue disabled; a valid name entered next enables it.
            window.extraFieldField.setText("1bad");
            window.extraFieldField.postActionEvent();
        });
        assertFalse(Gui.read(() -> window.continueButton.isEnabled()));
        Gui.edt(() -> {
            window.extraFieldField.setText("code");
            window.extraFieldField.postActionEvent();
        });
        Gui.edt(() -> window.continueButton.doClick());
        // The extra field is appended as a fifth row after the four file columns.
        assertEquals(5, Gui.read(() -> window.fieldNames.size()));
        assertEquals("code", Gui.read(() -> window.fieldNames.get(4).getText()));
        // An extra field offers only the "part" operator, since it has no column of its own in the
        // file.
        assertEquals(List.of("part"), Gui.read(() -> Arrays.asList(window.getOperatorOptions(4))));
        // Its operand field is on screen so a part formula can be typed.
        assertTrue(Gui.read(() -> window.contentPanel.isAncestorOf(window.operandFields.get(4))));
    }
}
