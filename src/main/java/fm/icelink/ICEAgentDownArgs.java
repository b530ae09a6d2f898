/*
 * Carries the reason text of a down event, which Example prints.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentDownArgs extends Dynamic {
    private String _reason;

    public String getReason() {
        return _reason;
    }

    public void setReason(String value) {
        _reason = value;
    }
}
