/*
 * Args for the complete callback of a response send; adds no fields.
 */
package fm.icelink;

class ICESendResponseCompleteArgs extends ICESendResponseArgsBase {
}
