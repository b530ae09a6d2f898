/*
 * Carries only a message, and STUNException.createException builds it for code 437.
 */
package fm.icelink;

/**
 * 437 Allocation Mismatch (TURN).
 */
class STUNAllocationMismatchException extends STUNException {
    STUNAllocationMismatchException(String message) {
        super(message);
    }
}
