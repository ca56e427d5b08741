package galnoza;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The window of the EtlTool: its screens fill an upper panel and a button panel.
 */
public final class MainWindow {

    /**
     * The EtlTool described in the window.
     */
    static EtlControl etlControl;

    /**
     * Window width.
     */
    static final int WINDOW_WIDTH = 1000;

    /**
     * Window height.
     */
    static final int WINDOW_HEIGHT = 700;

    /**
     * Uses of a field.
     */
    private static final String[] USE_OPTIONS = {"yes", "no", "entity", "date"};

    /**
     * Types of a field.
     */
    private static final String[] TYPE_OPTIONS = {"text", "date", "numeric"};

    /**
     * Operators that the load applies, none first.
     */
    private static final String[] OPERATOR_OPTIONS = {"none", "like", "unlike", "part", "gt", "geq", "lt", "leq",
        "plus", "minus", "divide", "multiply"};

    /**
     * Operator of an extra field.
     */
    private static final String[] EXTRA_OPERATOR_OPTIONS = {"part"};

    /**
     * Date formats offered.
     */
    private static final String[] DATE_FORMATS = {"dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
        "MM/dd/yyyy HH:mm:ss", "dd/MM/yyyy", "yyyy-MM-dd", "MM/dd/yyyy"};

    /**
     * Columns that every EtlTool table has.
     */
    private static final List<String> TABLE_COLUMNS = Arrays.asList("raw_data_id", "entity_id", "date");

    /**
     * Logging utility.
     */
    private static final Logger logger = LogManager.getLogger(MainWindow.class);

    /** The frame. */
    JFrame frame;
    /** The whole content of the frame: the upper panel and the button panel. */
    JPanel contentPane = new JPanel(new BorderLayout());
    /** Upper panel. */
    JPanel contentPanel = new JPanel();
    /** Layout of the upper panel. */
    GridLayout contentLayout = new GridLayout();
    /** Grid of the rows, five columns, in the upper panel of the main and continue screens. */
    JPanel rowsPanel = new JPanel(new GridLayout(0, 5));
    /** Hint and message under the rows, each on a whole line. */
    JPanel labelsPanel = new JPanel(new GridLayout(0, 1));
    /** Button panel. */
    JPanel buttonPanel = new JPanel();
    /** Layout of the button panel. */
    GridLayout buttonLayout = new GridLayout();
    /** Font of the screens. */
    Font font = new Font("Tahoma", Font.BOLD, 11);
    /** Font of the messages. */
    Font messageFont = new Font("Tahoma", Font.BOLD, 12);

    /** Field names, one a row. */
    List<JTextField> fieldNames = new ArrayList<>();
    /** Field uses. */
    List<JComboBox<String>> useCombos = new ArrayList<>();
    /** Field operators. */
    List<JComboBox<String>> operatorCombos = new ArrayList<>();
    /** Field operands. */
    List<JTextField> operandFields = new ArrayList<>();
    /** Field types. */
    List<JComboBox<String>> typeCombos = new ArrayList<>();

    /** First line to read. */
    JTextField firstLineField;
    /** Date format. */
    JComboBox<String> dateFormatCombo = new JComboBox<>(DATE_FORMATS);
    /** Hints. */
    JLabel hintLabel = new JLabel("");
    /** Messages. */
    JLabel messageLabel = new JLabel("");
    /** Errors of the options and group screens. */
    JLabel errorLabel;
    /** Label beside the float precision buttons. */
    JLabel precisionLabel = new JLabel();
    /** Label beside the script creation buttons. */
    JLabel modeLabel = new JLabel();
    /** Label beside the name buttons. */
    JLabel afterNameLabel = new JLabel();

    /** Name of an extra field. */
    JTextField extraFieldField;
    /** Float precision. */
    JComboBox<String> floatPrecisionCombo;
    /** Unique data lines. */
    JComboBox<String> uniqueCombo;
    /** Every X lines. */
    JTextField xLinesField;
    /** Batch lines. */
    JTextField batchLinesField;
    /** Script creation mode. */
    JComboBox<String> modeCombo;
    /** Table of the script. */
    JTextField tableNameField;
    /** Name of the EtlTool. */
    JTextField nameField;
    /** Database url. */
    JTextField urlField;
    /** Database user. */
    JTextField userField;
    /** Database password. */
    JTextField passwordField;
    /** Schedule. */
    JComboBox<String> scheduleCombo;
    /** Name of an entities group. */
    JTextField entitiesGroupField;

    /** Groups of the membership screen, with their tick. */
    Object[][] tableData;
    /** Entity chosen on the membership screen. */
    String selectedEntity;

    /** Back button. */
    JButton backButton = new JButton("Back");
    /** Continue button. */
    JButton continueButton = new JButton("Continue");
    /** Continue of the main screen, then confirm button. */
    JButton saveButton = new JButton("Continue");
    /** Back of the name screen. */
    JButton firstButton = new JButton("Back");
    /** Back of the script creation screen. */
    JButton generateButton = new JButton("Back");
    /** Listener of the back button. */
    ActionListener backListener;
    /** Listener of the continue button. */
    ActionListener continueListener;
    /** Listener of the save button. */
    ActionListener saveListener;
    /** Listener of the first button. */
    ActionListener buttonListener;

    /** Validation of the field names on the continue screen. */
    private final FieldValidationAction validationAction = new FieldValidationAction(this);

    /**
     * Reads the fields of the datasource file and shows them.
     * @param control the EtlTool
     * @param file the datasource file
     */
    public MainWindow(final EtlControl control, final File file) {
        // etlControl is static, so the last window built sets it for every screen, including the
        // membership action, which reads MainWindow.etlControl.
        etlControl = control;
        String readError = null;
        // A file that cannot be read does not stop the window: field detection and the screen
        // still run, and the error is shown afterwards.
        try {
            control.loadDataFile(file.getName());
        } catch (IOException exc) {
            logger.error(exc.getMessage());
            readError = exc.getMessage();
        }
        control.detectFieldTypes();
        // A missing or empty format takes the first one offered, "dd/MM/yyyy HH:mm:ss".
        if (control.etltoolDateFormat == null || control.etltoolDateFormat.isEmpty()) {
            control.etltoolDateFormat = DATE_FORMATS[0];
        }
        dateFormatCombo.setEditable(true);
        dateFormatCombo.setSelectedItem(control.etltoolDateFormat);
        // The control's format may not be among the options; it is added to the list here.
        refreshDateFormatOptions();
        // The listener is added after the first selection, so that selection does not fire it.
        dateFormatCombo.addActionListener(new EntitySelectListener(this));
        // firstLineField and frame must exist before refreshMainScreen, which writes into the
        // field and shows the frame.
        firstLineField = new JTextField(String.valueOf(control.firstLineToRead));
        firstLineField.addActionListener(new FirstLineAction(this));
        contentPane.add(contentPanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        frame = new JFrame("EtlTool");
        frame.setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        refreshMainScreen();
        // This is set after refreshMainScreen, which clears messageLabel; set any earlier, the
        // read error would be wiped.
        if (readError != null) {
            messageLabel.setForeground(Color.RED);
            messageLabel.setText(readError);
        }
    }

    /**
     * Adds a button to the button panel, with the listener as its only one.
     * @param button the button
     * @param listener its listener
     */
    void addButton(final JButton button, final ActionListener listener) {
        // The same button objects serve several screens. Removing the old listeners keeps a press
        // from also running an earlier screen's action.
        for (final ActionListener old : button.getActionListeners()) {
            button.removeActionListener(old);
        }
        button.addActionListener(listener);
        button.setFont(font);
        button.setForeground(Color.BLUE);
        buttonPanel.add(button);
    }

    /**
     * Makes one row a field from the fields read.
     */
    private void buildRows() {
        // The five lists are cleared and refilled together, so index i names the same field in
        // each of them.
        fieldNames.clear();
        useCombos.clear();
        operatorCombos.clear();
        operandFields.clear();
        typeCombos.clear();
        for (int i = 0; i < etlControl.fields.size(); i++) {
            final Field field = etlControl.fields.get(i);
            fieldNames.add(new JTextField(field.name));
            final JComboBox<String> use = new JComboBox<>(USE_OPTIONS);
            // On a non-editable combo, a value that is not an option leaves the first one
            // selected. An unknown use therefore shows as "yes", and an unknown type as "text".
            use.setSelectedItem(field.use);
            useCombos.add(use);
            // An extra field is offered "part" alone.
            operatorCombos.add(new JComboBox<>(getOperatorOptions(i)));
            operandFields.add(new JTextField(field.operand));
            final JComboBox<String> type = new JComboBox<>(TYPE_OPTIONS);
            type.setSelectedItem(field.type);
            typeCombos.add(type);
        }
    }

    /**
     * Joins the widgets of a row to their listeners.
     * @param row the row
     */
    private void addRowListeners(final int row) {
        // Each call adds one more listener of each kind, so it must run only once per row.
        // refreshFields treats a use combo with no listener as a new row.
        useCombos.get(row).addActionListener(new FieldChangeListener(this, row));
        operatorCombos.get(row).addItemListener(new OperatorHintListener(this, row));
        operandFields.get(row).addActionListener(new PartFormulaAction(this, row));
        typeCombos.get(row).addActionListener(new OperatorSyncListener(this, row));
    }

    /**
     * Adds the rows of the fields to the upper panel.
     */
    private void addRows() {
        // Five titles, then five widgets per row, match the five columns of rowsPanel; a row with
        // one widget more or less shifts every cell after it.
        for (final String title : new String[] {"Name", "Use", "Operator", "Operand", "Type"}) {
            rowsPanel.add(new JLabel(title));
        }
        for (int i = 0; i < fieldNames.size(); i++) {
            rowsPanel.add(fieldNames.get(i));
            rowsPanel.add(useCombos.get(i));
            rowsPanel.add(operatorCombos.get(i));
            rowsPanel.add(operandFields.get(i));
            rowsPanel.add(typeCombos.get(i));
        }
    }

    /**
     * Fills the upper panel with the grid of the rows above the panel of the labels, both emptied.
     */
    private void splitContentPanel() {
        // The membership screen puts a grid layout on contentPanel, so BorderLayout is set again
        // here. rowsPanel and labelsPanel are emptied because the same panels are refilled for
        // each screen.
        contentPanel.removeAll();
        contentPanel.setLayout(new BorderLayout());
        rowsPanel.removeAll();
        labelsPanel.removeAll();
        contentPanel.add(rowsPanel, BorderLayout.CENTER);
        contentPanel.add(labelsPanel, BorderLayout.SOUTH);
    }

    /**
     * Shows a screen once its panels are filled.
     */
    void showScreen() {
        // The revalidate and repaint after setContentPane make components swapped since the last
        // screen get laid out and drawn.
        frame.setContentPane(contentPane);
        frame.revalidate();
        frame.repaint();
        frame.setVisible(true);
    }

    /**
     * Shows the main screen.
     */
    void showMainScreen() {
        frame.setTitle("EtlTool: " + etlControl.lastFileRead);
        splitContentPanel();
        rowsPanel.add(new JLabel("First line to read:"));
        rowsPanel.add(firstLineField);
        rowsPanel.add(new JLabel("Date format:"));
        rowsPanel.add(dateFormatCombo);
        // The blank label fills the fifth cell, so the field rows start on a new grid line.
        rowsPanel.add(new JLabel(""));
        addRows();
        labelsPanel.add(hintLabel);
        labelsPanel.add(messageLabel);
        // With the description enabled, the names are read-only.
        setFieldsEnabled(true);
        // The continue screen adds this listener; removing it here makes Enter in a name do
        // nothing on the main screen.
        for (final JTextField name : fieldNames) {
            name.removeActionListener(validationAction);
        }

        buttonPanel.removeAll();
        buttonLayout.setRows(1);
        buttonLayout.setColumns(4);
        buttonPanel.setLayout(buttonLayout);
        addButton(new JButton("Add extra field"), new AddExtraFieldScreenListener(this));
        addButton(new JButton("Create an entities group"), new CreateEntitiesGroupAction(this));
        addButton(new JButton("Add/Remove entity to/from entities group"), new EntityMembershipAction(this));
        saveListener = new ContinueListener(this);
        saveButton.setText("Continue");
        addButton(saveButton, saveListener);
        // Continue is usable only with exactly one entity field and one date field.
        saveButton.setEnabled(canAddField());
        showScreen();
    }

    /**
     * Reads the fields again and shows them, after the first line to read changed.
     */
    void refreshMainScreen() {
        // All row widgets are replaced by new ones built from etlControl.fields, and each row gets
        // its listeners once.
        firstLineField.setText(String.valueOf(etlControl.firstLineToRead));
        messageLabel.setText("");
        buildRows();
        for (int i = 0; i < fieldNames.size(); i++) {
            addRowListeners(i);
        }
        showMainScreen();
    }

    /**
     * Shows the main screen with the rows added.
     */
    void refreshFields() {
        for (int i = 0; i < useCombos.size(); i++) {
            // Rows added since the last build have no listener on their use combo. Older rows are
            // skipped so their listeners are not doubled.
            if (useCombos.get(i).getActionListeners().length == 0) {
                addRowListeners(i);
            }
        }
        showMainScreen();
    }

    /**
     * Enables or disables the description of the fields; the names are editable when it is disabled.
     * @param enabled true to enable
     */
    void setFieldsEnabled(final boolean enabled) {
        for (int i = 0; i < fieldNames.size(); i++) {
            // Names are editable exactly when the rest of the description is disabled.
            fieldNames.get(i).setEditable(!enabled);
            useCombos.get(i).setEnabled(enabled);
            operatorCombos.get(i).setEnabled(enabled);
            operandFields.get(i).setEnabled(enabled);
            typeCombos.get(i).setEnabled(enabled);
        }
        firstLineField.setEnabled(enabled);
        dateFormatCombo.setEnabled(enabled);
    }

    /**
     * Shows the continue screen: the names are validated with Enter or with its button.
     */
    void showContinueScreen() {
        frame.setTitle("Field names");
        splitContentPanel();
        addRows();
        for (final JTextField name : fieldNames) {
            // Removing first means showing the screen again still leaves one listener. This works
            // because validationAction is a single final instance, the same one the button uses.
            name.removeActionListener(validationAction);
            name.addActionListener(validationAction);
        }
        labelsPanel.add(new JLabel("Change the names if needed"));
        messageLabel.setText("");
        labelsPanel.add(messageLabel);

        buttonPanel.removeAll();
        buttonLayout.setRows(1);
        buttonLayout.setColumns(2);
        buttonPanel.setLayout(buttonLayout);
        backListener = new BackListener(this);
        addButton(backButton, backListener);
        // Enter in a name and the button run the same action.
        continueListener = validationAction;
        continueButton.setText("Validate field names");
        continueButton.setEnabled(true);
        addButton(continueButton, continueListener);
        showScreen();
    }

    /**
     * Keeps a date format typed among the options.
     */
    void refreshDateFormatOptions() {
        final Object format = dateFormatCombo.getSelectedItem();
        // The cast holds because a combo built from an array has a DefaultComboBoxModel. Typing
        // "dd.MM.yyyy" adds it as a seventh option; a format already listed is not added twice.
        if (format != null && ((DefaultComboBoxModel<String>) dateFormatCombo.getModel())
                .getIndexOf(format) < 0) {
            dateFormatCombo.addItem(format.toString());
        }
    }

    /**
     * Shows the entities group screen again.
     */
    void refreshEntityGroups() {
        new CreateEntitiesGroupAction(this).actionPerformed(null);
    }

    /**
     * Operators of a field.
     * @param row the row of the field
     * @return part alone for an extra field, else the operators of the load
     */
    String[] getOperatorOptions(final int row) {
        // A null mode is not "extra", so it gets the full list.
        return "extra".equals(etlControl.fields.get(row).mode) ? EXTRA_OPERATOR_OPTIONS : OPERATOR_OPTIONS;
    }

    /**
     * Tells whether the fields have one entity and one date.
     * @return true when they have
     */
    boolean canAddField() {
        // Exactly one of each is needed: two entity fields, or none, give false.
        int entities = 0;
        int dates = 0;
        for (final JComboBox<String> use : useCombos) {
            entities += "entity".equals(use.getSelectedItem()) ? 1 : 0;
            dates += "date".equals(use.getSelectedItem()) ? 1 : 0;
        }
        return entities == 1 && dates == 1;
    }

    /**
     * Tells whether the names of the fields used leave the columns of every EtlTool table free.
     * @return true when they do
     */
    boolean isNameValid() {
        for (int i = 0; i < fieldNames.size(); i++) {
            // Only fields used as "yes" are checked, and the match is case-sensitive, so "date" is
            // refused and "Date" passes. The first clash found sets the message.
            if ("yes".equals(useCombos.get(i).getSelectedItem())
                    && TABLE_COLUMNS.contains(fieldNames.get(i).getText())) {
                messageLabel.setForeground(Color.RED);
                messageLabel.setText(fieldNames.get(i).getText() + " is a column of every EtlTool table, change it");
                return false;
            }
        }
        return true;
    }

    /**
     * @return the button to the next screen
     */
    JButton getNextButton() {
        return continueButton;
    }

    /**
     * @return the button that confirms the screen
     */
    JButton getConfirmButton() {
        return saveButton;
    }

    /**
     * @return the continue button of the main screen
     */
    JButton getAddButton() {
        // This is the same button as getConfirmButton, so enabling or relabelling one does the
        // same to the other.
        return saveButton;
    }

    /**
     * Tells whether an entities group name is long enough.
     * @param name the name
     * @return true when it has more than 2 characters
     */
    static boolean isValidName(final String name) {
        // The length is taken after trimming: "  ab " gives 2 and fails, "abc" passes.
        return name != null && name.trim().length() > 2;
    }

    /**
     * Lists the values of a column that begin with an initial of a range.
     * @param table the table
     * @param column the column
     * @param range the initials, such as "A-H"
     * @param order asc or desc
     * @param connection the connection
     * @return a combo of the values
     */
    static JComboBox<String> createGroupSelector(final String table, final String column, final String range,
            final String order, final Connection connection) {
        final JComboBox<String> selector = new JComboBox<>();
        // A null result, from no connection or a failed query, leaves the combo empty; an empty
        // range lists every value.
        final ResultSet result = DatabaseHelper.select(table, column, range, order, connection);
        try {
            while (result != null && result.next()) {
                selector.addItem(result.getString(1));
            }
        } catch (SQLException exc) {
            logger.error(exc.getMessage());
        } finally {
            // Closing the result set also closes its statement, which select set to close on
            // completion.
            DatabaseHelper.closeResultSet(result);
        }
        return selector;
    }

    /**
     * Gives a table the look of the screens.
     * @param table the table
     */
    static void styleTable(final JTable table) {
        table.setFont(new Font("Tahoma", Font.PLAIN, 11));
        table.setRowHeight(20);
        table.setFillsViewportHeight(true);
    }
}
