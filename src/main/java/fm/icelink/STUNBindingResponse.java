/*
 * Uses method 1, like the request, picks the success or error type from the flag, and passes the
 * given transaction ID through.
 */
package fm.icelink;

/**
 * A binding success or error response; it carries the transaction ID of its request.
 */
class STUNBindingResponse extends STUNMessage {
    STUNBindingResponse(byte[] transactionId, boolean success) {
        super(1, success ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
    }
}
