/*
 * Holds the offer or answer that an accept completed with.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAcceptCompleteArgs extends Dynamic {
    private OfferAnswer _offerAnswer;

    public void setOfferAnswer(OfferAnswer value) {
        _offerAnswer = value;
    }
}
