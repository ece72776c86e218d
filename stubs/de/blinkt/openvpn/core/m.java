// Stand-in for the OpenVPN core's launch helper (VPNLaunchHelper, as the app calls it `m`):
// starts OpenVPNService with the profile, as Android runs a started service.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

public class m {
    public static void a(d.a.a.a_2 profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE, profile.uuid);
        context.startService(intent);
    }
}
