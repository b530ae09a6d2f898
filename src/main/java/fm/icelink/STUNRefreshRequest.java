/*
 * TURN Refresh request: method 4, Request class, random transaction ID.
 */
package fm.icelink;

/**
 * A TURN Refresh request.
 */
class STUNRefreshRequest extends STUNMessage {
    STUNRefreshRequest() {
        super(4, STUNMessageType.Request, null);
    }
}
