/*
 * Stores the credentials as plain strings next to the server fields from ICEServerArgsBase; the
 * allocate args and its success, failure and complete args all extend it.
 */
package fm.icelink;

/**
 * Adds the TURN credentials the ICEServerAllocate*Args share.
 */
abstract class ICEServerAllocateArgsBase extends ICEServerArgsBase {
    private String _username;

    public String getUsername() {
        return _username;
    }

    public void setUsername(String value) {
        _username = value;
    }

    private String _realm;

    public String getRealm() {
        return _realm;
    }

    public void setRealm(String value) {
        _realm = value;
    }

    private String _password;

    public String getPassword() {
        return _password;
    }

    public void setPassword(String value) {
        _password = value;
    }
}
