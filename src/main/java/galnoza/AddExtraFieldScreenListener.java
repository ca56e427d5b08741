/*
 * Rebuilds the window's content and button panels into a screen for naming an extra field. It
 * shows a name field whose Enter key goes to ExtraFieldNameListener and a hint label. A Back
 * button returns to the main menu, and an Add button, disabled at first, is wired to
 * AddExtraFieldListener.
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public final class AddExtraFieldScreenListener implements ActionListener {
    private MainWindow frame;

    protected AddExtraFieldScreenListener(MainWindow frame) {
        Objects.requireNonNull(frame);
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        // Set the title of the window
        frame.frame.setTitle("Add extra field to EtlTool");

        // Set the panel
        frame.contentPanel.removeAll();
        // Two-by-two grid: the label and name field on the first row, then a blank cell and the
        // hint on the second.
        frame.contentLayout.setRows(2);
        frame.contentLayout.setColumns(2);
        frame.contentPanel.setLayout(frame.contentLayout);
        frame.contentPanel.add(new JLabel("Enter extra field name:"));
        // A fresh text field replaces any earlier one, and AddExtraFieldListener reads the new
        // field's name from this same frame field.
        frame.extraFieldField = new JTextField("");
        frame.extraFieldField.addActionListener(new ExtraFieldNameListener(frame));
        frame.contentPanel.add(frame.extraFieldField);
        frame.contentPanel.add(new JLabel(""));
        frame.hintLabel = new JLabel("Press enter to validate extra field name");
        frame.contentPanel.add(frame.hintLabel);

        // Set the buttons
        frame.buttonPanel.removeAll();
        frame.buttonLayout.setRows(1);
        frame.buttonLayout.setColumns(2);
        frame.buttonPanel.setLayout(frame.buttonLayout);
        frame.backButton = new JButton("Back");
        // The stored listener reference is replaced, so later screens that remove
        // frame.backListener from this button detach the one attached here.
        frame.backButton.removeActionListener(frame.backListener);
        frame.backListener = new MainMenuAction(frame);
        frame.backButton.addActionListener(frame.backListener);
        frame.backButton.setPreferredSize(new Dimension(125, 20));
        frame.backButton.setSize(125, 20);
        frame.backButton.setFont(frame.font);
        frame.backButton.setForeground(Color.blue);
        frame.buttonPanel.add(frame.backButton);
        frame.continueButton = new JButton("Add extra field");
        frame.continueButton.removeActionListener(frame.continueListener);
        frame.continueListener = new AddExtraFieldListener(frame);
        frame.continueButton.addActionListener(frame.continueListener);
        frame.continueButton.setPreferredSize(new Dimension(125, 20));
        frame.continueButton.setSize(125, 20);
        frame.continueButton.setFont(frame.font);
        frame.continueButton.setForeground(Color.blue);
        // Starts disabled; the hint label asks the user to press Enter to validate the name first.
        frame.continueButton.setEnabled(false);
        frame.buttonPanel.add(frame.continueButton);

        // making the newframe visible
        frame.showScreen();
    }
}
