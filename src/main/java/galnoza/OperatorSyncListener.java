package galnoza;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;

/**
 * The Class OperatorSyncListener.
 */
final class OperatorSyncListener implements ActionListener {

    /**
     * The row index.
     */
    private int rowIndex;
    private MainWindow frame;

    /**
     * Instantiates a new operator sync listener.
     *
     * @param rowIndex the row index
     */
    public OperatorSyncListener(MainWindow frame, final int rowIndex) {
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
     * @see java.awt.event.ActionListener#actionPerformed
     */
    @Override
    public final void actionPerformed(final ActionEvent ae) {
        // Keeps the type consistent with the use. Use index 2 (entity) forces type 0 (text) and
        // use index 3 (date) forces type 1 (date).
        int useIndex;
        // keep the entity field of text type
        if (frame.typeCombos.get(rowIndex).getSelectedIndex() != 0) {
            useIndex = frame.useCombos.get(rowIndex).getSelectedIndex();
            if (useIndex == 2) {
                frame.typeCombos.get(rowIndex).setSelectedIndex(0);
            }
        }
        // keep the date field of date type
        if (frame.typeCombos.get(rowIndex).getSelectedIndex() != 1) {
            useIndex = frame.useCombos.get(rowIndex).getSelectedIndex();
            if (useIndex == 3) {
                frame.typeCombos.get(rowIndex).setSelectedIndex(1);
            }
        }
    }
}
