/*
 * Carries only a message, and unlike the codes in createException it takes no extra data from the
 * response.
 */
package fm.icelink;

/**
 * An error response without a usable ERROR-CODE.
 */
class STUNInvalidErrorCodeException extends STUNException {
    STUNInvalidErrorCodeException(String message) {
        super(message);
    }
}
