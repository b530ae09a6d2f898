/*
 * Names the peer address that a TURN permission is requested for, and the callback run when the
 * server grants it. The address is fixed at construction, and ICERelayedCandidate copies these
 * args' Dynamic properties onto the success event.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

class ICECreatePermissionArgs extends Dynamic {
    private TransportAddress _peerAddress;

    public TransportAddress getPeerAddress() {
        return _peerAddress;
    }

    public ICECreatePermissionArgs(TransportAddress peerAddress) {
        _peerAddress = peerAddress;
    }

    private SingleAction<ICECreatePermissionSuccessArgs> _onSuccess;

    public SingleAction<ICECreatePermissionSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<ICECreatePermissionSuccessArgs> value) {
        _onSuccess = value;
    }
}
