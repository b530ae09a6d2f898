/*
 * Exception for error responses with other codes; keeps the numeric code for the caller.
 */
package fm.icelink;

/**
 * An error response whose code has no class of its own.
 */
class STUNUnknownErrorCodeException extends STUNException {
    private int _code;

    STUNUnknownErrorCodeException(String message, int code) {
        super(message);
        _code = code;
    }

    public int getCode() {
        return _code;
    }
}
