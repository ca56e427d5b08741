package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;

import javax.swing.JComboBox;

/**
 * The Class FieldChangeListener.
 */
public final class FieldChangeListener implements ActionListener {


    /**
     * The row index.
     */
    private int rowIndex;
    /**
     * The row index must match the row's position in the window's column lists.
     */
    private MainWindow frame;

    /**
     * Instantiates a new field change listener.
     *
     * @param rowIndex the row index
     */
    public FieldChangeListener(MainWindow frame, final int rowIndex) {
        Objects.requireNonNull(frame);
        this.frame = frame;
        this.rowIndex = rowIndex;
    }

    /**
     * Gets the row index.
     *
     * @return the row index
     */
    @SuppressWarnings("unused")
    private int getRowIndex() {
        return rowIndex;
    }

    /**
     * Sets the row index.
     *
     * @param rowIndex the row index to set
     */
    @SuppressWarnings("unused")
    private void setRowIndex(final int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Check duplicate combos.
     *
     * @param currentValue the current value
     * @param useCombos    the use combos
     * @param except       the except
     * @return true, if successful
     */
    private static boolean isDuplicateValue(final String currentValue, final List<JComboBox<String>> useCombos, final int except) {
        // Compares the selected items' text and skips the row at index except. Every combo needs a
        // selection, or toString fails on null.
        final int useComboSize = useCombos.size();

        // Check if another row already has this value
        for (int i = 0; i < useComboSize; i++) {
            if (i != except && useCombos.get(i).getSelectedItem().toString().equals(currentValue)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reset operands.
     */
    private void resetOperands() {
        // Refresh part operands
        if (frame.operatorCombos != null && frame.operatorCombos.get(rowIndex) != null) {
            // The rebuilt options must hold at least one item, because index 0 is selected below.
            frame.operatorCombos.get(rowIndex).removeAllItems();
            // Refresh operator options for the specific field
            final String[] operatorOptions = frame.getOperatorOptions(rowIndex);
            final int operatorLength = (operatorOptions != null ? operatorOptions.length : 0);
            for (int i = 0; i < operatorLength; i++) {
                frame.operatorCombos.get(rowIndex).addItem(operatorOptions[i]);
            }
            // Reset type to text
            frame.typeCombos.get(rowIndex).setSelectedIndex(0);

            // Reset operator
            frame.operatorCombos.get(rowIndex).setSelectedIndex(0);

            // Reset operand
            frame.operandFields.get(rowIndex).setText("none");
        }
    }

    /**
     * Validate row.
     */
    private void validateRow() {
        if (frame.useCombos.get(rowIndex) != null) {
            int useIndex = frame.useCombos.get(rowIndex).getSelectedIndex();
            boolean isDuplicate;
            // Use indexes follow {"yes", "no", "entity", "date"} and type indexes follow {"text",
            // "date", "numeric"}, as in AddExtraFieldListener.
            if (useIndex == 0) {
                frame.typeCombos.get(rowIndex).setSelectedIndex(0);
            }
            if (useIndex == 1) {
                EtlRun.log(1, "A field not used has no operator nor operand");
            }
            if (useIndex == 2) {
                isDuplicate = isDuplicateValue("entity", frame.useCombos, rowIndex);
                if (isDuplicate) {
                    EtlRun.log(1, "There is already an entity");
                    // Only one row may be the entity and only one the date; a second one is set
                    // back to "no".
                    frame.useCombos.get(rowIndex).setSelectedIndex(1);
                } else {
                    frame.typeCombos.get(rowIndex).setSelectedIndex(0);
                }
            }
            if (useIndex == 3) {
                isDuplicate = isDuplicateValue("date", frame.useCombos, rowIndex);
                if (isDuplicate) {
                    EtlRun.log(1, "There is already a date");
                    frame.useCombos.get(rowIndex).setSelectedIndex(1);
                } else {
                    frame.typeCombos.get(rowIndex).setSelectedIndex(1);
                }
            }
            // Enable add button if minimum fields are respected
            frame.getAddButton().setEnabled(frame.canAddField());
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed
     */
    @Override
    public final void actionPerformed(final ActionEvent ae) {
        // Reset must run first, since it sets the type to text and validation may then change it
        // to date.
        resetOperands();
        validateRow();
    }
}
