/*
 * Exception for a 300 error response; holds the ALTERNATE-SERVER attribute from that response so
 * the caller can send to that server instead.
 */
package fm.icelink;

/**
 * 300 Try Alternate: the server named in ALTERNATE-SERVER should be used instead.
 */
class STUNTryAlternateException extends STUNException {
    private STUNAlternateServerAttribute _alternateServer;

    STUNTryAlternateException(String message, STUNAlternateServerAttribute alternateServer) {
        super(message);
        _alternateServer = alternateServer;
    }

    public STUNAlternateServerAttribute getAlternateServer() {
        return _alternateServer;
    }
}
