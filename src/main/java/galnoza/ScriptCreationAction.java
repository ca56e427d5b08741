/*
 * Reads the previous screen's uniqueness choice, every-X-lines and batch-lines inputs into the
 * shared MainWindow.etlControl, then either reports an invalid number and stays put or rebuilds
 * the frame as the script creation screen. That screen offers a table name field and a creation
 * mode combo, both kept on ui and created only once, plus the shared generate and continue
 * buttons, rewired to ScriptGenerateAction and NameSettingAction.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * On this action user can: set an SQL creation mode and a table name for
 * creation of a table
 *
 * @see ActionListener
 */
public final class ScriptCreationAction implements ActionListener {

  private MainWindow ui;

  protected ScriptCreationAction(final MainWindow mainWindow) {
    Objects.requireNonNull(mainWindow);
    ui = mainWindow;
  }

  @Override
  public final void actionPerformed(final ActionEvent actionEvent) {
    /*
     * Here we handle user action by verifying the input in required fields
     */

    final String[] mode = new String[5];

    // These five modes are used only when the combo is first created below; on later visits the
    // existing combo keeps its items and selection.
    mode[0] = "none";
    mode[1] = "complete";
    mode[2] = "no date";
    mode[3] = "no entity";
    mode[4] = "no date and entity";

    int number = 0;
    String errorLine = null;

    // Only the exact strings yes and no change dataLinesUnique; any other selection leaves the
    // previous value in place.
    if ("yes".equals(ui.uniqueCombo.getSelectedItem().toString())) {
      MainWindow.etlControl.dataLinesUnique = true;

      EtlRun.log(1,
                 "We need unique data lines ",
                 ui.uniqueCombo.getSelectedItem().toString());
    }

    if ("no".equals(ui.uniqueCombo.getSelectedItem().toString())) {
      MainWindow.etlControl.dataLinesUnique = false;

      EtlRun.log(1,
                 "We don't need unique data lines ",
                 ui.uniqueCombo.getSelectedItem().toString());
    }

    // An empty field is skipped, leaving the earlier everyXLines value unchanged; text like 12
    // stores 12, while text like 12a fails to parse and records the error instead.
    if (ui.xLinesField.getText() != null
        && !"".equals(ui.xLinesField.getText())) {
      try {
        number = Integer.parseInt(ui.xLinesField.getText());

        MainWindow.etlControl.everyXLines = number;
      } catch (final NumberFormatException nfe) {
        errorLine = "invalid number";

        EtlRun.log(2, "X lines error: ", errorLine);
      }
    }

    if (ui.batchLinesField.getText() != null
        && !"".equals(ui.batchLinesField.getText())) {
      try {
        number = Integer.parseInt(ui.batchLinesField.getText());

        MainWindow.etlControl.batchLines = number;
      } catch (final NumberFormatException nfe) {
        errorLine = "invalid number";

        EtlRun.log(2, "Batch lines error: ", errorLine);
      }
    }

    if (errorLine != null && errorLine.contains("invalid number")) {
      ui.getNextButton().setEnabled(false);

      ui.errorLabel.setText(errorLine);
      ui.errorLabel.setFont(ui.font);
      ui.errorLabel.setForeground(Color.RED);

      return;
    }

    ui.frame.setTitle("Script creation");

    ui.contentPanel.removeAll();
    // Four rows of two hold the eight components added below: two notices each followed by a blank
    // filler, then the table name and mode pairs.
    ui.contentLayout.setRows(4);
    ui.contentLayout.setColumns(2);
    ui.contentPanel.setLayout(ui.contentLayout);

    final JLabel scriptCreationLabel =
        new JLabel("Here you can define the creation of a SQL script for inserts");

    scriptCreationLabel.setFont(ui.font);
    scriptCreationLabel.setForeground(Color.BLACK);

    ui.contentPanel.add(scriptCreationLabel);

    ui.contentPanel.add(new JLabel(""));

    final JLabel firstTableStatusLabel =
        new JLabel("You can leave table name empty to use EtlTool name as table");

    firstTableStatusLabel.setFont(ui.font);
    firstTableStatusLabel.setForeground(Color.BLACK);

    ui.contentPanel.add(firstTableStatusLabel);
    ui.contentPanel.add(new JLabel(""));

    final JLabel tableNameLabel =
        new JLabel("You can define a table name for creation script:");

    tableNameLabel.setFont(ui.font);
    tableNameLabel.setForeground(Color.BLACK);

    ui.contentPanel.add(tableNameLabel);

    // Created only once, so coming back to this screen keeps the table name typed earlier.
    if (ui.tableNameField == null) {
      ui.tableNameField = new JTextField("");
    }
    ui.tableNameField.setFont(ui.font);
    ui.tableNameField.setForeground(Color.BLUE);
    ui.contentPanel.add(ui.tableNameField);

    final JLabel scriptCreationModeLabel = new JLabel("Script creation mode:");

    scriptCreationModeLabel.setFont(ui.font);
    scriptCreationModeLabel.setForeground(Color.BLACK);
    ui.contentPanel.add(scriptCreationModeLabel);

    if (ui.modeCombo == null) {
      ui.modeCombo = new JComboBox<>(mode);
    }
    ui.modeCombo.setFont(ui.font);
    ui.modeCombo.setForeground(Color.BLUE);
    ui.contentPanel.add(ui.modeCombo);

    ui.buttonPanel.removeAll();

    ui.buttonLayout.setRows(1);
    ui.buttonLayout.setColumns(4);
    ui.buttonPanel.setLayout(ui.buttonLayout);

    // The generate button is shared, so the listener stored in ui.backListener is removed before a
    // new ScriptGenerateAction is stored there and attached; without this, repeat visits could
    // stack listeners and one click would run several.
    ui.generateButton.removeActionListener(ui.backListener);
    ui.backListener = new ScriptGenerateAction(ui);
    ui.generateButton.addActionListener(ui.backListener);
    ui.generateButton.setPreferredSize(new Dimension(125, 20));
    ui.generateButton.setSize(125, 20);
    ui.generateButton.setFont(ui.font);
    ui.generateButton.setForeground(Color.BLUE);
    ui.generateButton.setEnabled(true);
    ui.buttonPanel.add(ui.generateButton);
    ui.buttonPanel.add(new JLabel());

    ui.modeLabel.setText("After setting creation script mode:");
    ui.modeLabel.setFont(ui.font);
    ui.modeLabel.setForeground(Color.BLACK);
    ui.buttonPanel.add(ui.modeLabel);

    // Same replace-then-attach pattern for the continue button through ui.continueListener,
    // pointing it at NameSettingAction and re-enabling it.
    ui.continueButton.removeActionListener(ui.continueListener);
    ui.continueListener = new NameSettingAction(ui);
    ui.continueButton.addActionListener(ui.continueListener);
    ui.continueButton.setText("Continue");
    ui.continueButton.setFont(ui.font);
    ui.continueButton.setForeground(Color.BLUE);
    ui.continueButton.setEnabled(true);

    ui.buttonPanel.add(ui.continueButton);

    ui.showScreen();
  }

}
