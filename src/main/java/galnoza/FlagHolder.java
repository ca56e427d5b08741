package galnoza;

/**
 * A flag that a function of a part formula writes.
 */
final class FlagHolder {

    /**
     * The value held.
     */
    boolean value;

    /**
     * Constructor.
     * @param theValue the value held
     */
    FlagHolder(final boolean theValue) {
        this.value = theValue;
    }
}
