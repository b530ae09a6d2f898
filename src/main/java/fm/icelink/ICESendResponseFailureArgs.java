/*
 * Args for a failed response send, adding the exception to the shared fields.
 */
package fm.icelink;

class ICESendResponseFailureArgs extends ICESendResponseArgsBase {
    private Exception _exception;

    public void setException(Exception value) {
        _exception = value;
    }
}
