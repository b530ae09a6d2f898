/*
 * Exception for a 500 error response; carries only the message text.
 */
package fm.icelink;

/**
 * 500 Server Error.
 */
class STUNServerErrorException extends STUNException {
    STUNServerErrorException(String message) {
        super(message);
    }
}
