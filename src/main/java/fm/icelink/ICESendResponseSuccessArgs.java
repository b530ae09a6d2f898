/*
 * Args for a successful response send; adds no fields to the shared ones.
 */
package fm.icelink;

class ICESendResponseSuccessArgs extends ICESendResponseArgsBase {
}
