/*
 * TURN Send indication: method 6, Indication class, random transaction ID.
 */
package fm.icelink;

/**
 * A TURN Send indication (client to server).
 */
class STUNSendIndication extends STUNMessage {
    STUNSendIndication() {
        super(6, STUNMessageType.Indication, null);
    }
}
