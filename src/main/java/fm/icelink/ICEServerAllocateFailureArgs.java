/*
 * Args for a failed allocation, adding the exception to the shared fields.
 */
package fm.icelink;

class ICEServerAllocateFailureArgs extends ICEServerAllocateArgsBase {
    private Exception _exception;

    public void setException(Exception value) {
        _exception = value;
    }
}
