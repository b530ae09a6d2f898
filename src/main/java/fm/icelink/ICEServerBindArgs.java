/*
 * Describes one binding request sent to a server from a host candidate, with optional success,
 * failure and complete callbacks. The constructor sets only the server address and host candidate.
 * Unlike the allocate args it carries no credentials, and the index and media stream are left to
 * their setters.
 */
package fm.icelink;

import fm.SingleAction;

class ICEServerBindArgs extends ICEServerArgsBase {
    public ICEServerBindArgs(TransportAddress serverAddress, ICEHostCandidate hostCandidate) {
        setServerAddress(serverAddress);
        setHostCandidate(hostCandidate);
    }

    /**
     * Receives the server-reflexive candidate in ICEServerBindSuccessArgs.
     */
    private SingleAction<ICEServerBindSuccessArgs> _onSuccess;

    public SingleAction<ICEServerBindSuccessArgs> getOnSuccess() {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<ICEServerBindSuccessArgs> value) {
        _onSuccess = value;
    }

    private SingleAction<ICEServerBindFailureArgs> _onFailure;

    public SingleAction<ICEServerBindFailureArgs> getOnFailure() {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<ICEServerBindFailureArgs> value) {
        _onFailure = value;
    }

    private SingleAction<ICEServerBindCompleteArgs> _onComplete;

    public SingleAction<ICEServerBindCompleteArgs> getOnComplete() {
        return _onComplete;
    }

    public void setOnComplete(SingleAction<ICEServerBindCompleteArgs> value) {
        _onComplete = value;
    }
}
