/*
 * Args for the bind complete callback; adds no fields of its own.
 */
package fm.icelink;

class ICEServerBindCompleteArgs extends ICEServerArgsBase {
}
