/*
 * Exception for a 401 error response; carries the nonce and realm the server sent, which the
 * caller needs in order to add long-term credentials and send again.
 */
package fm.icelink;

/**
 * 401 Unauthorized: the long-term credentials challenge, with the server's nonce and realm.
 */
class STUNUnauthorizedException extends STUNException {
    private STUNNonceAttribute _nonce;
    private STUNRealmAttribute _realm;

    STUNUnauthorizedException(String message, STUNNonceAttribute nonce, STUNRealmAttribute realm) {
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
