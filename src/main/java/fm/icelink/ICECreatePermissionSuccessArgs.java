/*
 * An empty success event for a TURN permission, which carries the request's Dynamic properties.
 */
package fm.icelink;

import fm.Dynamic;

class ICECreatePermissionSuccessArgs extends Dynamic {
}
