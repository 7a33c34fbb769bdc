// Stand-in for the OpenConnect library's VPN profile: a server to connect to, under a UUID.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    private final String mName;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
