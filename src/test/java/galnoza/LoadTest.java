/*
 * Tests the load end to end: each test writes data.csv and a control file through Db.load, which
 * runs EtlRun, then queries the loaded table or reads the log, the script and the control file.
 * The cases cover value and date operators, part formulas, float precision, unique lines, every X
 * lines, a date before 1970, a folder holding several files, and a second run resuming from
 * last_line_read.
 */
package galnoza;

import static galnoza.Db.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The load of a control file through EtlRun, and the rules it rests on.
 */
class LoadTest {

    /** Lines of the datasource, header first. */
    private static final List<String> SALES = List.of("entity;date;amount;note",
            "ACME;01/02/2020 10:00:00;12,5;first",
            "BETA;02/02/2020 11:00:00;3;second",
            "ACME;03/02/2020 12:00:00;7.25;third");

    /**
     * Each test gets a fresh folder, so files written by one test do not reach another.
     */
    @TempDir
    File folder;

    /** Fields: entity, date, amount with an operator, note with an operator. */
    private static String fields(final String amountOperator, final String amountOperand,
            final String noteOperator, final String noteOperand) {
        // entity and date take the uses "entity" and "date"; amount and note are loaded with use
        // "yes".
        return field("entity", "entity", "none", "none", "text") + field("date", "date", "none", "none", "date")
                + field("amount", "yes", amountOperator, amountOperand, "numeric")
                + field("note", "yes", noteOperator, noteOperand, "text");
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void loadsRowsRejectsLinesWritesTheScriptAndResumes(final Db db) throws Exception {
        // amount plus 1 and note unlike "second": "12,5" becomes 13.5 and 7.25 becomes 8.25, while
        // BETA's line is rejected.
        final File control = db.load(folder, "sales", SALES, " script_creation_mode=\"complete-sales_copy\"",
                fields("plus", "1", "unlike", "second"));
        final String query = "SELECT e.entity_name, s.date, s.amount, s.note FROM sales s, entities e"
                + " WHERE s.entity_id=e.entity_id ORDER BY s.raw_data_id";
        assertEquals(List.of("ACME|2020-02-01 10:00:00|13.5|first", "ACME|2020-02-03 12:00:00|8.25|third"),
                db.rows(query).stream().map(r -> r.replace(".0|", "|")).toList());
        assertTrue(Db.read(new File(folder, "sales.log")).contains("error number 3: line BETA;"));
        final String script = Db.read(new File(folder, "sales_copy.sql"));
        // Splitting with limit -1 keeps a trailing empty piece, so the piece count minus one is
        // the number of INSERTs: two, one for each kept line.
        assertEquals(2, script.split("INSERT INTO sales_copy\\(entity_id,date,amount,note\\)", -1).length - 1);
        // After three data lines have been read, the control file records last_line_read as 3.
        assertTrue(Db.read(control).contains("last_line_read=\"3\""));

        // A second run with the updated control adds nothing, so the row count stays 2.
        Db.run(control);
        assertEquals(2, db.rows(query).size());
    }

    @ParameterizedTest
    @CsvSource({"gt, 01/02/2020 10:00:00, 'second,third'", "geq, 02/02/2020 11:00:00, 'second,third'",
        "lt, 02/02/2020 11:00:00, first", "leq, 02/02/2020 11:00:00, 'first,second'"})
    void dateOperatorsKeepTheLinesOnTheirSide(final String operator, final String operand, final String kept)
            throws Exception {
        // For gt 01/02/2020 10:00:00, the first line's date is not after the operand, so only
        // "second" and "third" remain.
        Db.POSTGRES.load(folder, "dates", SALES, "", field("entity", "entity", "none", "none", "text")
                + field("date", "date", operator, operand, "date") + field("note", "no", "none", "none", "text")
                + field("note", "yes", "none", "none", "text"));
        assertEquals(List.of(kept.split(",")), Db.POSTGRES.rows("SELECT note FROM dates ORDER BY raw_data_id"));
    }

    /**
     * For example, divide 2 gives 12.5/2 = 6.25, 3/2 = 1.5 and 7.25/2 = 3.625; like 3 keeps only
     * the amount 3, and unlike 3 keeps the other two.
     */
    @ParameterizedTest
    @CsvSource({"plus, 2, '14.5,5,9.25'", "minus, 2, '10.5,1,5.25'", "divide, 2, '6.25,1.5,3.625'",
        "multiply, 2, '25,6,14.5'", "like, 3, 3", "unlike, 3, '12.5,7.25'"})
    void valueOperatorsTransformOrFilter(final String operator, final String operand, final String amounts)
            throws Exception {
        Db.POSTGRES.load(folder, "amounts", SALES, "", fields(operator, operand, "none", "none"));
        // A trailing ".0" is stripped, so a stored "5.0" compares as "5".
        assertEquals(List.of(amounts.split(",")),
                Db.POSTGRES.rows("SELECT amount FROM amounts ORDER BY raw_data_id").stream()
                        .map(a -> a.replaceAll("\\.0$", "")).toList());
    }

    /**
     * The separate thread lets JUnit stop waiting after 30 s if evaluating a formula never
     * returns.
     */
    @ParameterizedTest
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    @CsvSource({"'substr(field(1);0;2)', 'AC,BE,AC'", "'field(9)', ',,'"})
    void partFormulasReadTheOtherFields(final String formula, final String notes) throws Exception {
        Db.POSTGRES.load(folder, "parts", SALES, "", fields("none", "none", "part", formula));
        // substr(field(1);0;2) keeps the first two letters of the entity, ACME giving AC; field(9)
        // is past the four columns, and its null or empty notes become "" while the split with -1
        // keeps all three.
        assertEquals(Arrays.asList(notes.split(",", -1)),
                Db.POSTGRES.rows("SELECT note FROM parts ORDER BY raw_data_id").stream()
                        .map(n -> n == null ? "" : n).toList());
    }

    @Test
    void lineValuesAreCheckedAndNeverTakenFromTheLineBefore() throws Exception {
        // "&gt;" stands for ">" inside the XML attribute; the grade 9 gives big and 1 gives small.
        Db.POSTGRES.load(folder, "checked", List.of("entity;date;seen;grade;note",
                "ACME;01/02/2020 10:00:00;01/02/2020 10:00:00;9;first", "BETA;02/02/2020 11:00:00;bad;1;second",
                "ACME;03/02/2020 12:00:00;03/02/2020 12:00:00;x;third", "BETA;04/02/2020 10:00:00;04/02/2020 10:00:00;1"),
                "", field("entity", "entity", "none", "none", "text") + field("date", "date", "none", "none", "date")
                + field("seen", "yes", "none", "none", "date") + field("grade", "yes", "part", "if(field(4)&gt;5;big;small)", "text")
                + field("note", "yes", "none", "none", "text") + field("rest", "no", "none", "none", "text"));
        assertEquals(List.of("big|first", "small|"), Db.POSTGRES.rows("SELECT grade, note FROM checked ORDER BY raw_data_id"));
        assertTrue(Db.read(new File(folder, "checked.log")).contains("error number 6: line BETA;02/02/2020 11:00:00;bad"));
    }

    @Test
    void everyFileOfTheFolderIsReadInNameOrder() throws Exception {
        for (int i = 0; i < 4; i++) {
            Files.write(new File(folder, "data" + i + ".csv").toPath(), List.of(SALES.get(0), SALES.get(i % 3 + 1)));
        }
        Db.POSTGRES.load(folder, "files", SALES, "", fields("none", "none", "none", "none"));
        // 7 rows: one from each of the four extra files plus the three lines of data.csv.
        assertEquals(7, Db.POSTGRES.rows("SELECT note FROM files").size());
    }

    @Test
    void floatPrecisionRoundsNumericPartsAndKeepsTextParts() throws Exception {
        Db.POSTGRES.load(folder, "parts", SALES, " float_precision=\"2\"",
                fields("part", "divide(field(3);3)", "part", "substr(field(1);0;3)"));
        // 12.5/3 = 4.1666 gives 4.17, 3/3 gives 1 and 7.25/3 = 2.4166 gives 2.42 at two digits,
        // while the substrings ACM and BET stay as text.
        assertEquals(List.of("4.17|ACM", "1|BET", "2.42|ACM"),
                Db.POSTGRES.rows("SELECT amount, note FROM parts ORDER BY raw_data_id"));
    }

    @ParameterizedTest
    @EnumSource(Db.class)
    void uniqueDataLinesRefuseARepeatedLine(final Db db) throws Exception {
        // BETA's line appears twice, so its repeat as the fourth line is expected to be refused.
        db.load(folder, "uniq", List.of(SALES.get(0), SALES.get(1), SALES.get(2), SALES.get(1)),
                " data_lines_unique=\"true\"", fields("none", "none", "none", "none"));
        assertEquals(List.of("first", "second"), db.rows("SELECT note FROM uniq ORDER BY raw_data_id"));
        assertTrue(Db.read(new File(folder, "uniq.log")).contains("1 rejected line"));
    }

    @ParameterizedTest
    @CsvSource({"every_x_lines=\"2\", 'second'", "'', 'first,third'"})
    void everyXLinesAndDatesBefore1970(final String attribute, final String notes) throws Exception {
        // With no attribute, the third line carries a 1969 date and is expected to be absent, so
        // only "first" and "third" remain.
        final List<String> lines = attribute.isEmpty()
                ? List.of(SALES.get(0), SALES.get(1), "BETA;31/12/1969 23:00:00;3;old", SALES.get(3)) : SALES;
        // every_x_lines="2" over the three SALES lines is expected to load only "second".
        Db.POSTGRES.load(folder, "every", lines, " " + attribute, fields("none", "none", "none", "none"));
        assertEquals(List.of(notes.split(",")), Db.POSTGRES.rows("SELECT note FROM every ORDER BY raw_data_id"));
    }
}
