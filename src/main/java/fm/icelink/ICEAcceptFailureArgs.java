/*
 * Reports a failed accept: the offer or answer involved, and the exception that caused the
 * failure, both settable.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAcceptFailureArgs extends Dynamic {
    private OfferAnswer _offerAnswer;

    public void setOfferAnswer(OfferAnswer value) {
        _offerAnswer = value;
    }

    private Exception _exception;

    public Exception getException() {
        return _exception;
    }

    public void setException(Exception value) {
        _exception = value;
    }
}
