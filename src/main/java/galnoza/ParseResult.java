package galnoza;

/**
 * Result of a part formula: an error code (0 when none) and the value computed.
 */
final class ParseResult {

    /**
     * Error code, 0 when the formula is resolved.
     */
    final int code;

    /**
     * Value computed.
     */
    final String value;

    /**
     * Constructor.
     * @param theCode the error code
     * @param theValue the value computed
     */
    ParseResult(final int theCode, final String theValue) {
        this.code = theCode;
        this.value = theValue;
    }
}
