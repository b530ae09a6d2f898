/*
 * An empty completion event; only Dynamic properties can travel with it.
 */
package fm.icelink;

import fm.Dynamic;

class ICECreateCompleteArgs extends Dynamic {
}
