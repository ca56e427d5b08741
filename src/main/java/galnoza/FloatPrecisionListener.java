/*
 * Turns the window into a float precision screen: a label and a combo of precision choices for the
 * part formula. The button row holds Back (wired to ContinueListener), an empty cell, a label and
 * Continue (wired to ScriptGenerateAction).
 */
package galnoza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public final class FloatPrecisionListener implements ActionListener {
    private MainWindow frame;

    protected FloatPrecisionListener(MainWindow frame) {
        Objects.requireNonNull(frame);
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        // "none" is first, so a newly built combo starts with it selected.
        final String[] floatOptions = {"none", "1", "2", "3", "4", "5", "6"};

        frame.frame.setTitle("Float precision");

        frame.contentPanel.removeAll();
        frame.contentLayout.setRows(1);
        frame.contentLayout.setColumns(2);
        frame.contentPanel.setLayout(frame.contentLayout);

        final JLabel floatPrecisionLabel = new JLabel("Float precision in part formula:");
        floatPrecisionLabel.setFont(frame.font);
        floatPrecisionLabel.setForeground(Color.black);
        frame.contentPanel.add(floatPrecisionLabel);
        // Built only on the first visit, so the earlier choice is kept when this screen is shown
        // again.
        if (frame.floatPrecisionCombo == null) frame.floatPrecisionCombo = new JComboBox<>(floatOptions);
        frame.floatPrecisionCombo.setFont(frame.font);
        frame.floatPrecisionCombo.setForeground(Color.blue);
        frame.contentPanel.add(frame.floatPrecisionCombo);

        frame.buttonPanel.removeAll();
        frame.buttonLayout.setRows(1);
        // Four columns: Back, an empty spacer label, the precision label and Continue.
        frame.buttonLayout.setColumns(4);
        frame.buttonPanel.setLayout(frame.buttonLayout);
        // The existing Back and Continue buttons are reused, and their listeners are swapped
        // through the stored references. Each button therefore runs only the handler set here, not
        // this one stacked on earlier ones.
        frame.backButton.removeActionListener(frame.backListener);
        frame.backListener = new ContinueListener(frame);
        frame.backButton.addActionListener(frame.backListener);
        frame.backButton.setPreferredSize(new Dimension(125, 20));
        frame.backButton.setSize(125, 20);
        frame.backButton.setFont(frame.font);
        frame.backButton.setForeground(Color.blue);
        frame.buttonPanel.add(frame.backButton);

        frame.buttonPanel.add(new JLabel());

        frame.precisionLabel.setText("After setting float precision:");
        frame.precisionLabel.setFont(frame.font);
        frame.precisionLabel.setForeground(Color.black);
        frame.buttonPanel.add(frame.precisionLabel);

        frame.continueButton.removeActionListener(frame.continueListener);
        frame.continueListener = new ScriptGenerateAction(frame);
        frame.continueButton.addActionListener(frame.continueListener);
        // The caption is reset because the same button may still carry another screen's text, such
        // as "Add extra field".
        frame.continueButton.setText("Continue");
        frame.continueButton.setFont(frame.font);
        frame.continueButton.setForeground(Color.blue);
        // Re-enabled because an earlier screen may have left it disabled, as the add-field screen
        // does.
        frame.continueButton.setEnabled(true);
        frame.buttonPanel.add(frame.continueButton);

        frame.showScreen();
    }
}
