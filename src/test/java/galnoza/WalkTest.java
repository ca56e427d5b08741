/*
 * Drives the wizard of MainWindow from a CSV with a header, through the field names, float
 * precision, load options, script creation and name screens, checking each screen by the frame
 * title after a click or Enter. The shared window field is set only by continueFromMainScreen, so
 * that helper must run before next, name or toNameScreen. The first test fills every screen, then
 * checks the control file, the batch file, the rows loaded into PostgreSQL and the generated SQL.
 * The other tests check that each screen refuses bad input and stays put.
 */
package galnoza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * From the main screen's Continue to Save parameters, the schedule and the load.
 */
class WalkTest {

    /**
     * JUnit gives each test a fresh empty folder, so data.csv and the files written next to it
     * never carry over between tests.
     */
    @TempDir
    File folder;

    /**
     * Set by continueFromMainScreen and read by every other helper and test.
     */
    private MainWindow window;

    /**
     * Runs after each test so that a window left open by one test cannot be found by the next.
     */
    @AfterEach
    void close() throws Exception {
        Gui.closeAll();
    }

    /** Opens a CSV with a header, chooses its date and goes to the continue screen. */
    private void continueFromMainScreen() throws Exception {
        final File csv = new File(folder, "data.csv");
        // Semicolon-separated, with decimal commas; "12,5" plus the operand 1 set below must load
        // as 13.5 and 3 as 4.
        Files.write(csv.toPath(), List.of("entity;date;amount;note", "ACME;01/02/2020 10:00:00;12,5;first",
                "BETA;02/02/2020 11:00:00;3;second"));
        window = Gui.open(csv);
        // Column 1 becomes the date, and column 2 becomes numeric with the plus operator and
        // operand 1. Add then leaves the main screen.
        Gui.edt(() -> {
            window.useCombos.get(1).setSelectedItem("date");
            window.typeCombos.get(2).setSelectedItem("numeric");
            window.operatorCombos.get(2).setSelectedItem("plus");
            window.operandFields.get(2).setText("1");
            window.getAddButton().doClick();
        });
        // Confirms that Add led to the field-names screen, which is where the next click starts.
        assertEquals("Field names", Gui.read(() -> window.frame.getTitle()));
    }

    /** Clicks the continue button and returns the title of the screen shown. */
    private String next() throws Exception {
        // The click and the title read go through separate Gui calls, so the title is read only
        // after the click's handler has been run.
        Gui.edt(() -> window.getNextButton().doClick());
        return Gui.read(() -> window.frame.getTitle());
    }

    /** Types a name of the EtlTool and presses Enter. */
    private void name(final String name) throws Exception {
        Gui.edt(() -> {
            window.nameField.setText(name);
            // postActionEvent fires the field's action listeners as pressing Enter would, which is
            // what submits the name.
            window.nameField.postActionEvent();
        });
    }

    /** Goes from the continue screen to the name screen. */
    private void toNameScreen() throws Exception {
        // Each Continue with default values is expected to move one screen on. A screen that
        // refused its defaults would fail here, before the name screen is reached.
        assertEquals("Float precision", next());
        assertEquals("Load options", next());
        assertEquals("Script creation", next());
        assertEquals("EtlTool name", next());
    }

    @Test
    void walkSavesTheParametersAndRunsTheLoad() throws Exception {
        // Drops walk_test first, since the name screen refuses a table name that already exists
        // (see the last test).
        Db.POSTGRES.drop("walk_test");
        continueFromMainScreen();
        assertEquals("Float precision", next());
        // This choice is expected back as float_precision="2" in the control file.
        Gui.edt(() -> window.floatPrecisionCombo.setSelectedItem("2"));
        assertEquals("Load options", next());
        Gui.edt(() -> {
            // These two choices come back as data_lines_unique="true" and batch_lines="10" in the
            // control file.
            window.uniqueCombo.setSelectedItem("yes");
            window.batchLinesField.setText("10");
        });
        assertEquals("Script creation", next());
        Gui.edt(() -> {
            window.tableNameField.setText("walk_copy");
            // The mode and the table name are joined in the control file as "no date-walk_copy",
            // and walk_copy.sql gets no date column.
            window.modeCombo.setSelectedItem("no date");
        });
        assertEquals("EtlTool name", next());
        Gui.edt(() -> window.urlField.setText(Db.POSTGRES.url));
        Gui.edt(() -> window.userField.setText("etltool"));
        Gui.edt(() -> window.passwordField.setText("etltool"));
        // The name is typed in mixed case, but the control file and the table use "walk_test", so
        // the name is stored in lower case.
        name("Walk_Test");
        assertTrue(Gui.read(() -> window.getConfirmButton().isEnabled()));
        Gui.edt(() -> window.getConfirmButton().doClick());
        // Confirm writes control_file.xml and etltool.bat into the same folder as data.csv.
        final String control = Db.read(new File(folder, "control_file.xml"));
        assertTrue(new File(folder, "etltool.bat").exists());
        // Each string is one attribute the control file must hold. The date column keeps operator
        // and operand "none", while amount carries "plus" and "1" from the main screen.
        for (final String expected : new String[] {"etltool_name=\"walk_test\"",
            "etltool_date_format=\"dd/MM/yyyy HH:mm:ss\"", "first_line_to_read=\"0\"", "data_lines_unique=\"true\"",
            "script_creation_mode=\"no date-walk_copy\"", "float_precision=\"2\"", "batch_lines=\"10\"",
            "database_url=\"" + Db.POSTGRES.url + "\"", "database_user=\"etltool\"",
            "<field name=\"date\" use=\"date\" operator=\"none\" operand=\"none\" type=\"date\"",
            "<field name=\"amount\" use=\"yes\" operator=\"plus\" operand=\"1\" type=\"numeric\""}) {
            // The expected string is also the failure message, so a failing run names the missing
            // attribute.
            assertTrue(control.contains(expected), expected);
        }
        // After Confirm, the window moves to the schedule screen, whose title holds the
        // lower-cased name.
        assertEquals("Schedule of walk_test", Gui.read(() -> window.frame.getTitle()));
        // Choosing "none" and Continue makes the load run in this test rather than being
        // scheduled.
        Gui.edt(() -> window.scheduleCombo.setSelectedItem("none"));
        Gui.edt(() -> window.getNextButton().doClick());
        // Amounts are 12.5+1 = 13.5 and 3+1 = 4. The replace turns "4|second" into "4.0|second",
        // so the check holds whether the driver prints the 4 as "4" or "4.0"; "13.5|first" holds
        // no "4|" and is left alone.
        assertEquals(List.of("13.5|first", "4.0|second"),
                Db.POSTGRES.rows("SELECT amount, note FROM walk_test ORDER BY raw_data_id").stream()
                        .map(r -> r.replace("4|", "4.0|")).toList());
        // The entity column appears as entity_id and the date column is absent, as the "no date"
        // mode asks.
        assertTrue(Db.read(new File(folder, "walk_copy.sql")).contains("INSERT INTO walk_copy(entity_id,amount,note)"));
    }

    @Test
    void invalidOrRepeatedFieldNamesAreRefused() throws Exception {
        continueFromMainScreen();
        Gui.edt(() -> {
            // Index 3 is the note column; Enter submits the new name.
            window.fieldNames.get(3).setText("1note");
            window.fieldNames.get(3).postActionEvent();
        });
        // An invalid name keeps Continue disabled, as the next two asserts check.
        assertTrue(Gui.read(() -> window.messageLabel.getText()).startsWith("Field names not valid"));
        // The label must be laid out at least as wide as its text needs, so the whole message is
        // visible.
        assertTrue(Gui.read(() -> window.messageLabel.getWidth() >= window.messageLabel.getPreferredSize().width));
        assertFalse(Gui.read(() -> window.getNextButton().isEnabled()));
        Gui.edt(() -> {
            // "amount" is already the name of column 2, so this is refused as a duplicate.
            window.fieldNames.get(3).setText("amount");
            window.fieldNames.get(3).postActionEvent();
        });
        assertTrue(Gui.read(() -> window.messageLabel.getText()).startsWith("Two fields whith the same name"));
        Gui.edt(() -> {
            // entity_id is reserved, because the generated tables have a column of that name (see
            // walk_copy.sql in the first test).
            window.fieldNames.get(3).setText("entity_id");
            window.fieldNames.get(3).postActionEvent();
        });
        assertEquals("entity_id is a column of every EtlTool table, change it",
                Gui.read(() -> window.messageLabel.getText()));
        // None of the three refusals left the field-names screen.
        assertEquals("Field names", Gui.read(() -> window.frame.getTitle()));
        Gui.edt(() -> {
            // A valid, unique name submitted with Enter moves straight to the next screen, with no
            // Continue click.
            window.fieldNames.get(3).setText("remark");
            window.fieldNames.get(3).postActionEvent();
        });
        assertEquals("Float precision", Gui.read(() -> window.frame.getTitle()));
    }

    @Test
    void backFromFloatPrecisionThenValidateShowsTheFloatPrecisionScreen() throws Exception {
        continueFromMainScreen();
        assertEquals("Float precision", next());
        // Back returns to the field-names screen, and Continue shows the float-precision screen
        // again.
        Gui.edt(() -> window.backButton.doClick());
        assertEquals("Field names", Gui.read(() -> window.frame.getTitle()));
        Gui.edt(() -> window.getNextButton().doClick());
        // The content pane must be laid out again and the combo painted, so the screen is not
        // blank after coming back.
        assertTrue(Gui.read(() -> window.frame.getContentPane().isValid()));
        assertTrue(Gui.paintsForeground(window.floatPrecisionCombo));
    }

    @Test
    void loadOptionsRefuseAnInvalidNumber() throws Exception {
        continueFromMainScreen();
        assertEquals("Float precision", next());
        assertEquals("Load options", next());
        // A non-numeric value for the every-x-lines field makes Continue stay on this screen.
        Gui.edt(() -> window.xLinesField.setText("x"));
        assertEquals("Load options", next());
        assertEquals("invalid number", Gui.read(() -> window.errorLabel.getText()));
        // The error label must be added to the content panel, not only given its text.
        assertTrue(Gui.read(() -> window.contentPanel.isAncestorOf(window.errorLabel)));
        Gui.edt(() -> {
            // Enter with a valid number both accepts the value and moves to the next screen.
            window.xLinesField.setText("2");
            window.xLinesField.postActionEvent();
        });
        assertEquals("Script creation", Gui.read(() -> window.frame.getTitle()));
        // The value lands in the static etlControl of MainWindow as the int 2.
        assertEquals(2, MainWindow.etlControl.everyXLines);
    }

    @Test
    void namesThatAreNoTableNameOrAreTakenAreRefused() throws Exception {
        // Creates a table so that its name counts as taken on the name screen.
        Db.POSTGRES.execute("CREATE TABLE walk_taken(id INTEGER)");
        continueFromMainScreen();
        toNameScreen();
        // A hyphen makes the name unusable as a table name, so it is refused and Confirm stays
        // disabled.
        name("walk-test");
        assertEquals("walk-test is not a correct table name", Gui.read(() -> window.messageLabel.getText()));
        assertFalse(Gui.read(() -> window.getConfirmButton().isEnabled()));
        name("walk_taken");
        assertEquals("walk_taken already exists", Gui.read(() -> window.messageLabel.getText()));
        assertFalse(Gui.read(() -> window.getConfirmButton().isEnabled()));
    }
}
