package galnoza;

/**
 * A string that a function of a part formula writes.
 */
final class StringHolder {

    /**
     * The value held.
     */
    String value;

    /**
     * Constructor.
     * @param theValue the value held
     */
    StringHolder(final String theValue) {
        this.value = theValue;
    }

    /**
     * @return the value held
     */
    @Override
    public String toString() {
        return value;
    }
}
