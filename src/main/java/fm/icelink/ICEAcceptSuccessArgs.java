/*
 * Reports a successful accept, holding the offer or answer involved and an array of media streams.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAcceptSuccessArgs extends Dynamic {
    private OfferAnswer _offerAnswer;

    public void setOfferAnswer(OfferAnswer value) {
        _offerAnswer = value;
    }

    private ICEMediaStream[] _mediaStreams;

    public void setMediaStreams(ICEMediaStream[] value) {
        _mediaStreams = value;
    }
}
