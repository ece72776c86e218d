// Stand-in for the OpenVPN core's profile (VpnProfile, as the app calls it `d.a.a.a_2`): the
// fields the app sets (name d, username C, password B) plus what the config parser fills in.
package d.a.a;

import java.util.UUID;

public class a_2 {
    /** Profile name ("countryLong->hostName"), set by the app. */
    public String d;
    /** User name, set by the app. */
    public String C;
    /** Password, set by the app. */
    public String B;

    // Filled by de.blinkt.openvpn.core.b_2 from the config text.
    public final String uuid = UUID.randomUUID().toString();
    public String remoteHost;
    public int remotePort = 1194;
    public boolean udp = true;
}
