package com.daldalia.huohupubnet;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import de.blinkt.openvpn.core.OpenVPNService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the VPN core's service under Robolectric, as Android does it on a device:
 * one OpenVPNService that bindService hands out and that runs what startService queued. The user
 * has allowed the app's VPN before (VpnService.prepare gives no consent screen).
 */
public class VpnHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<OpenVPNService> service = Robolectric.buildService(OpenVPNService.class).create();
    private int startId;

    public VpnHost() {
        Intent bind = new Intent(app, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
        // Every bindService to OpenVPNService now gets the binder of this one service instance,
        // created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.get().onBind(bind));
        // A null prepare result means consent was given already, so no consent screen is started.
        ShadowVpnService.setPrepareResult(null);
    }

    /** Delivers the queued start intents; call it whenever the main looper has run. */
    public void run() {
        // Drains the whole queue; intents for other services are taken and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (OpenVPNService.class.getName().equals(i.getComponent().getClassName())) {
                // Start ids count up from 1 for each host, so each delivered start gets a new id.
                service.get().onStartCommand(i, 0, ++startId);
            }
        }
    }

    /** Ends the service (and the connection it runs), as when the process goes. */
    public void stop() {
        service.destroy();
    }
}
