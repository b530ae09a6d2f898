/*
 * Holds an agent's role, such as controlling or controlled.
 */
package fm.icelink;

import fm.Dynamic;

class ICEAgentInitArgs extends Dynamic {
    private ICEAgentRole _role;

    public void setRole(ICEAgentRole value) {
        _role = value;
    }
}
