/*
 * Carries only a message, which it passes to STUNException unchanged.
 */
package fm.icelink;

/**
 * A response of the wrong type for its request.
 */
class STUNInvalidResponseTypeException extends STUNException {
    STUNInvalidResponseTypeException(String message) {
        super(message);
    }
}
