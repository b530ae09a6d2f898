/*
 * Describes one TURN allocation made against a server from a host candidate, with credentials and
 * three optional callbacks. The constructor sets the server address and host candidate held in
 * ICEServerArgsBase and the username, realm and password held in ICEServerAllocateArgsBase. The
 * server address index and the media stream are left to their setters.
 */
package fm.icelink;

import fm.SingleAction;

class ICEServerAllocateArgs extends ICEServerAllocateArgsBase {
    public ICEServerAllocateArgs(TransportAddress serverAddress, ICEHostCandidate hostCandidate, String username, String realm, String password) {
        setServerAddress(serverAddress);
        setHostCandidate(hostCandidate);
        setUsername(username);
        setRealm(realm);
        setPassword(password);
    }

    /**
     * Receives the server-reflexive and relayed candidates in ICEServerAllocateSuccessArgs.
     */
    private SingleAction<ICEServerAllocateSuccessArgs> _onSuccess;

    public SingleAction<ICEServerAllocateSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<ICEServerAllocateSuccessArgs> value) {
        _onSuccess = value;
    }

    private SingleAction<ICEServerAllocateFailureArgs> _onFailure;

    public SingleAction<ICEServerAllocateFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<ICEServerAllocateFailureArgs> value) {
        _onFailure = value;
    }

    private SingleAction<ICEServerAllocateCompleteArgs> _onComplete;

    public SingleAction<ICEServerAllocateCompleteArgs> getOnComplete() {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<ICEServerAllocateCompleteArgs> value) {
        _onComplete = value;
    }
}
