/*
 * Rebuilds the shared MainWindow frame into a screen for naming a new entities group. The content
 * grid lists existing groups through four selectors from MainWindow.createGroupSelector, all
 * sharing one database connection that is opened before the first selector and closed after the
 * last. The button grid holds a cleared error label, a fresh name field kept on ui, a Back button
 * wired to MainMenuAction and a Create button wired to EntityGroupAction. Nothing is shown until
 * ui.showScreen() runs, after both panels are filled.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Class which reaction is to show the screen for creating an entities group.
 *
 * @see ActionListener
 */

public final class CreateEntitiesGroupAction implements ActionListener {

  private MainWindow ui;

  protected CreateEntitiesGroupAction(final MainWindow mainWindow) {
    Objects.requireNonNull(mainWindow);
    ui = mainWindow;
  }

  @Override
  public final void actionPerformed(final ActionEvent actionEvent) {
    /*
     * Here we list the existing entities groups and ask for the name of a new one
     */

    ui.frame.setTitle("Create an entities group");
    ui.frame.setSize(MainWindow.WINDOW_WIDTH, MainWindow.WINDOW_HEIGHT);
    ui.frame.setLocationRelativeTo(null);
    ui.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    ui.frame.setResizable(false);

    ui.font = new Font("Tahoma", Font.BOLD, 11);

    // The panel is shared by every screen, so it is emptied first; without this the new cells
    // would be appended after the previous screen's components.
    ui.contentPanel.removeAll();
    // Five rows of two cells hold exactly the ten components added below: the heading with a blank
    // filler, then four label and selector pairs.
    ui.contentLayout.setColumns(2);
    ui.contentLayout.setRows(5);
    ui.contentPanel.setLayout(ui.contentLayout);

    ui.contentPanel.add(new JLabel("Existing entities groups:"));
    ui.contentPanel.add(new JLabel(""));

    final Connection conn =
        DatabaseHelper.openConnection(MainWindow.etlControl);

    ui.contentPanel.add(new JLabel("Entities groups [A-H] :"));

    // Each selector covers one initial range of entities_group_name, sorted ascending; the ranges
    // A-H, I-P, Q-Z and 0-9 split the list across the right-hand column.
    ui.contentPanel.add(MainWindow.createGroupSelector("entities_groups",
                                                   "entities_group_name",
                                                   "A-H",
                                                   "asc",
                                                   conn));

    ui.contentPanel.add(new JLabel("Entities groups [I-P] :"));

    ui.contentPanel.add(MainWindow.createGroupSelector("entities_groups",
                                                   "entities_group_name",
                                                   "I-P",
                                                   "asc",
                                                   conn));

    ui.contentPanel.add(new JLabel("Entities groups [Q-Z] :"));

    ui.contentPanel.add(MainWindow.createGroupSelector("entities_groups",
                                                   "entities_group_name",
                                                   "Q-Z",
                                                   "asc",
                                                   conn));

    ui.contentPanel.add(new JLabel("Entities groups [0-9] :"));

    ui.contentPanel.add(MainWindow.createGroupSelector("entities_groups",
                                                   "entities_group_name",
                                                   "0-9",
                                                   "asc",
                                                   conn));

    DatabaseHelper.closeConnection(conn);

    ui.buttonPanel.removeAll();

    ui.buttonLayout.setColumns(2);
    // Three rows of two: a blank filler beside the error label, the name label beside its field,
    // and Back beside Create.
    ui.buttonLayout.setRows(3);
    ui.buttonPanel.setLayout(ui.buttonLayout);

    ui.buttonPanel.add(new JLabel(""));

    // The error label is created once and then reused; clearing its text below stops a message
    // left by another screen from showing here.
    if (ui.errorLabel == null) {
      ui.errorLabel = new JLabel("");
    }
    ui.errorLabel.setText("");
    ui.errorLabel.setForeground(Color.RED);
    ui.buttonPanel.add(ui.errorLabel);

    final JLabel entitiesGroupLabel = new JLabel("Entities group:");

    entitiesGroupLabel.setPreferredSize(new Dimension(125, 20));
    entitiesGroupLabel.setSize(125, 20);

    ui.buttonPanel.add(entitiesGroupLabel);

    // A new empty field replaces any earlier one on each visit; it is stored on ui, which the
    // Create listener is also given.
    ui.entitiesGroupField = new JTextField("");

    ui.entitiesGroupField.setPreferredSize(new Dimension(125, 20));
    ui.entitiesGroupField.setSize(125, 20);

    ui.buttonPanel.add(ui.entitiesGroupField);

    final JButton backButton = new JButton("Back");
    backButton.removeActionListener(ui.backListener);
    // The new MainMenuAction is also kept in ui.backListener, replacing whatever listener was
    // stored there before.
    ui.backListener = new MainMenuAction(ui);

    backButton.addActionListener(ui.backListener);
    backButton.setPreferredSize(new Dimension(125, 20));
    backButton.setSize(125, 20);
    backButton.setFont(ui.font);
    backButton.setForeground(Color.BLUE);
    ui.buttonPanel.add(backButton);

    final JButton continueButton = new JButton("Create");
    continueButton.setPreferredSize(new Dimension(125, 20));
    continueButton.setSize(125, 20);
    continueButton.addActionListener(new EntityGroupAction(ui));
    continueButton.setFont(ui.font);
    continueButton.setForeground(Color.BLUE);

    ui.buttonPanel.add(continueButton);

    ui.showScreen();
  }
}
