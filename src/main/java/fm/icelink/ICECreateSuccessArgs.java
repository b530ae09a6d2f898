/*
 * The success event for create, which carries the resulting offer or answer.
 */
package fm.icelink;

import fm.Dynamic;

class ICECreateSuccessArgs extends Dynamic {
    private OfferAnswer _offerAnswer;

    public OfferAnswer getOfferAnswer() {
        return _offerAnswer;
    }

    public void setOfferAnswer(OfferAnswer value) {
        _offerAnswer = value;
    }
}
