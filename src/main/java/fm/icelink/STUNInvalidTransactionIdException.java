/*
 * Carries only a message string, which STUNException keeps as its Exception message.
 */
package fm.icelink;

/**
 * A response whose transaction ID does not match its request.
 */
class STUNInvalidTransactionIdException extends STUNException {
    STUNInvalidTransactionIdException(String message) {
        super(message);
    }
}
