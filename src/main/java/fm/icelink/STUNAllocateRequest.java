/*
 * Builds an Allocate request as method 3 with a null transaction ID.
 */
package fm.icelink;

/**
 * A TURN Allocate request.
 */
class STUNAllocateRequest extends STUNMessage {
    STUNAllocateRequest() {
        super(3, STUNMessageType.Request, null);
    }
}
