// Stand-in for the OpenVPN core's status registry (VpnStatus, as the app calls it `n`, with the
// level enum `n.c_2`): the current state and level and the last log line; while OpenVPNService
// runs, each state change is broadcast as de.blinkt.openvpn.VPN_STATUS (extras "status" = level
// name, "detailstatus" = state).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

public class n {

    public enum c_2 {
        LEVEL_START,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTED,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    private static volatile Context broadcaster;
    private static volatile c_2 level = c_2.LEVEL_NOTCONNECTED;
    private static volatile String logText = "";
    private static volatile int logRes;

    /** Updates the state (state name, message, message resource, level) and broadcasts it. */
    public static void a(String state, String message, int resId, c_2 newLevel) {
        level = newLevel;
        if (message.isEmpty() && resId != 0) {
            logRes = resId;
        } else {
            logText = message.isEmpty() ? state : state + ": " + message;
            logRes = 0;
        }
        Context context = broadcaster;
        if (context != null) {
            Intent intent = new Intent("de.blinkt.openvpn.VPN_STATUS");
            intent.putExtra("status", newLevel.name());
            intent.putExtra("detailstatus", state);
            context.sendBroadcast(intent);
        }
    }

    /** Logs an error given as a string resource. */
    public static void a(int resId) {
        // Only the resource is kept, for a(Context); the real log adds an entry for each error.
        logRes = resId;
    }

    /** True while a connection is starting, running or waiting to reconnect. */
    public static boolean c() {
        c_2 current = level;
        return current != c_2.LEVEL_NOTCONNECTED && current != c_2.LEVEL_WAITING_FOR_USER_INPUT;
    }

    /** The last log line; when connected "CONNECTED: SUCCESS,localIp,remoteIp,port". */
    public static String a(Context context) {
        return logRes != 0 ? context.getString(logRes) : logText;
    }

    static void setBroadcaster(Context service) {
        broadcaster = service;
    }

    static void clearBroadcaster(Context service) {
        if (broadcaster == service) {
            broadcaster = null;
        }
    }
}
