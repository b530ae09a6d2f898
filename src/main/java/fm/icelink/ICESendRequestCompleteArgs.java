/*
 * Args for the complete callback; adds nothing to the shared request fields.
 */
package fm.icelink;

class ICESendRequestCompleteArgs extends ICESendRequestArgsBase {
}
