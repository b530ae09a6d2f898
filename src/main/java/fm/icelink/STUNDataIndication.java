/*
 * Builds a Data indication as method 7 with a null transaction ID.
 */
package fm.icelink;

/**
 * A TURN Data indication (server to client).
 */
class STUNDataIndication extends STUNMessage {
    STUNDataIndication() {
        super(7, STUNMessageType.Indication, null);
    }
}
