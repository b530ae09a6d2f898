/*
 * Builds a CreatePermission request as method 8 with a null transaction ID.
 */
package fm.icelink;

/**
 * A TURN CreatePermission request.
 */
class STUNCreatePermissionRequest extends STUNMessage {
    STUNCreatePermissionRequest() {
        super(8, STUNMessageType.Request, null);
    }
}
