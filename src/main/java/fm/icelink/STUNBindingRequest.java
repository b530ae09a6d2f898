/*
 * Builds a binding request as method 1 with a null transaction ID.
 */
package fm.icelink;

/**
 * A STUN (and ICE connectivity check) binding request.
 */
class STUNBindingRequest extends STUNMessage {
    STUNBindingRequest() {
        super(1, STUNMessageType.Request, null);
    }
}
