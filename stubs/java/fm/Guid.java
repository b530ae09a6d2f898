// Stand-in for the maker's base library (package fm), written from its callers.
package fm;

import java.util.UUID;

public class Guid {
    private final UUID _uuid;

    private Guid(UUID uuid) {
        _uuid = uuid;
    }

    public static Guid newGuid() {
        return new Guid(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return _uuid.toString();
    }
}
