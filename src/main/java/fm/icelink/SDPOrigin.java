/*
 * Holds an origin line, either for a new offer or as read from received text. parse builds it
 * through the address constructor and then overwrites the username, session id and version from
 * the text.
 */
package fm.icelink;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The "o=" line: "username session-id session-version IN IP4 unicast-address".
 */
class SDPOrigin {
    /**
     * "-" by default, and parse replaces it with the text's first field.
     */
    private String _username = "-";
    private long _sessionId;
    private long _sessionVersion;
    private String _unicastAddress;

    /** A new origin with a random numeric session id. */
    public SDPOrigin(String unicastAddress) {
        // nextLong(1, Long.MAX_VALUE) excludes its upper bound, so the id lies from 1 to
        // Long.MAX_VALUE - 1 and is never 0, while the version starts at 0.
        _sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        _unicastAddress = unicastAddress;
    }

    /** Parses the text after "o=". */
    static SDPOrigin parse(String value) {
        String[] p = value.split("\\s+");
        // Needs at least six fields, with p[5] as the address, and a shorter line throws
        // ArrayIndexOutOfBoundsException. Fields 3 and 4 are not read, so toString always writes
        // IN IP4.
        SDPOrigin origin = new SDPOrigin(p[5]);
        origin._username = p[0];
        origin._sessionId = Long.parseLong(p[1]);
        origin._sessionVersion = Long.parseLong(p[2]);
        return origin;
    }

    @Override
    public String toString() {
        return _username + " " + _sessionId + " " + _sessionVersion + " IN IP4 " + _unicastAddress;
    }
}
