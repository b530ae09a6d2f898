/*
 * Exception for a 438 error response; carries the nonce and realm from that response, so the
 * caller can rebuild its request with them and retry.
 */
package fm.icelink;

/**
 * 438 Stale Nonce: retry with the new nonce (and realm) the server sent.
 */
class STUNStaleNonceException extends STUNException {
    private STUNNonceAttribute _nonce;
    private STUNRealmAttribute _realm;

    STUNStaleNonceException(String message, STUNNonceAttribute nonce, STUNRealmAttribute realm) {
        super(message);
        _nonce = nonce;
        _realm = realm;
    }

    public STUNNonceAttribute getNonce() {
        return _nonce;
    }

    public STUNRealmAttribute getRealm() {
        return _realm;
    }
}
