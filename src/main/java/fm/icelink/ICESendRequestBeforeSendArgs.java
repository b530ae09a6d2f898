/*
 * Adds a cancel flag, false until the before-send callback sets it.
 */
package fm.icelink;

class ICESendRequestBeforeSendArgs extends ICESendRequestArgsBase {
    private boolean _cancel;

    public boolean getCancel() {
        return _cancel;
    }

    public void setCancel(boolean value) {
        _cancel = value;
    }
}
