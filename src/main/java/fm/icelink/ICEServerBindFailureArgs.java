/*
 * Args for a failed binding, adding the exception to the shared server fields.
 */
package fm.icelink;

class ICEServerBindFailureArgs extends ICEServerArgsBase {
    private Exception _exception;

    public void setException(Exception value) {
        _exception = value;
    }
}
