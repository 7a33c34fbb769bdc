// Stand-in for the OpenConnect library's ProfileManager: keeps the profiles that it makes, by UUID.
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    private static final Map<String, VpnProfile> mProfiles = new HashMap<>();

    public static synchronized VpnProfile create(String hostname) {
        VpnProfile profile = new VpnProfile(hostname);
        mProfiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return mProfiles.get(uuid);
    }
}
