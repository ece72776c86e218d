// Stand-in for the OpenVPN core's profile manager (ProfileManager, as the app calls it `k`):
// keeps the profiles the app adds (in memory) and the last profile the service connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class k {
    private static k instance;
    private static final Map<String, d.a.a.a_2> profiles = new ConcurrentHashMap<>();
    private static volatile d.a.a.a_2 lastConnected;

    public static synchronized k c(Context context) {
        if (instance == null) {
            instance = new k();
        }
        return instance;
    }

    public void a(d.a.a.a_2 profile) {
        profiles.put(profile.uuid, profile);
    }

    /** Forgets the last connected profile, so a restart of the service does not reconnect it. */
    public static void f(Context context) {
        // Memory only; the real manager also clears this in its saved preferences.
        lastConnected = null;
    }

    static d.a.a.a_2 get(String uuid) {
        return uuid == null ? lastConnected : profiles.get(uuid);
    }

    static void setConnected(d.a.a.a_2 profile) {
        lastConnected = profile;
    }
}
