package galnoza;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;

/**
 * The Class OperatorHintListener.
 */
public final class OperatorHintListener implements ItemListener {


    /**
     * The row index.
     */
    private int rowIndex;
    private MainWindow frame;

    /**
     * Instantiates a new operator hint listener.
     *
     * @param rowIndex the row index
     */
    public OperatorHintListener(MainWindow frame, final int rowIndex) {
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

    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(ItemEvent)
     */
    @Override
    public final void itemStateChanged(final ItemEvent ie) {
        // Show tips about fields operators on screen
        if (ie.getStateChange() == ItemEvent.SELECTED) {
            if ("part".equals(ie.getItem().toString())) {
                frame.hintLabel.setText("Click on part formula text and press enter to see result");
            } else if ("none".equals(ie.getItem().toString())) {
                // Choosing "none" resets the operand but leaves the current hint text unchanged.
                frame.operandFields.get(rowIndex).setText("none");
            } else {
                // Any other operator clears the hint.
                frame.hintLabel.setText(null);
            }
        }
    }
}
