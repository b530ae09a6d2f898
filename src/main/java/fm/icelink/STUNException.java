/*
 * Turns a STUN error code into a typed exception. createException reads the reason phrase from the
 * response's ERROR-CODE and builds the subclass for 300, 401, 437, 438 or 500. It passes along the
 * alternate server, nonce or realm those subclasses take.
 */
package fm.icelink;

import fm.StringExtensions;

/**
 * Base of the STUN errors. createException maps the error codes that have a class of their own.
 */
class STUNException extends Exception {
    STUNException(String message) {
        super(message);
    }

    /**
     * Returns null for a code without a class of its own.
     */
    public static STUNException createException(int code, STUNMessage response) {
        // A response without ERROR-CODE gives a null reason, which message treats like an empty
        // one, and the code itself comes from the caller rather than from that attribute.
        String reason = response.getErrorCode() == null ? null : response.getErrorCode().getReason();
        switch (code) {
            case 300: return new STUNTryAlternateException(message("Try alternate", reason), response.getAlternateServer());
            case 401: return new STUNUnauthorizedException(message("Unauthorized", reason), response.getNonce(), response.getRealm());
            case 437: return new STUNAllocationMismatchException(message("Allocation mismatch", reason));
            case 438: return new STUNStaleNonceException(message("Stale nonce", reason), response.getNonce(), response.getRealm());
            case 500: return new STUNServerErrorException(message("Server error", reason));
            default: return null;
        }
    }

    private static String message(String text, String reason) {
        // With reason "Nonce expired" this gives "Stale nonce (Nonce expired).", and with a null
        // or empty reason it gives "Stale nonce.".
        return StringExtensions.isNullOrEmpty(reason) ? text + "." : StringExtensions.format("{0} ({1}).", text, reason);
    }
}
