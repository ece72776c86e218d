// Stand-in for the OpenVPN core's config parser (ConfigParser, as the app calls it `b_2`):
// reads the config text the app builds ("proto tcp-client\nremote IP PORT" or
// "proto udp \nexplicit-exit-notify 1\nremote IP PORT") and converts it to a d.a.a.a_2 profile.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class b_2 {

    /** The config cannot be turned into a profile. */
    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }

    private final Map<String, String[]> options = new HashMap<>();

    /** Parses the config text: one directive per line, arguments split on white space. */
    public void a(Reader reader) throws IOException, a_2 {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            // Quotes and inline blocks such as <ca>, which the real parser reads, are not handled
            // here.
            String[] args = trimmed.split("\\s+");
            if (!options.containsKey(args[0])) {
                options.put(args[0], args);
            }
        }
    }

    /** Converts what was parsed to a profile; needs a "remote host [port]" line. */
    public d.a.a.a_2 a() throws a_2 {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2) {
            throw new a_2("config has no remote");
        }
        d.a.a.a_2 profile = new d.a.a.a_2();
        profile.remoteHost = remote[1];
        if (remote.length > 2) {
            try {
                profile.remotePort = Integer.parseInt(remote[2]);
            } catch (NumberFormatException e) {
                throw new a_2("bad remote port: " + remote[2]);
            }
        }
        String[] proto = options.get("proto");
        if (proto != null && proto.length > 1) {
            if (proto[1].startsWith("tcp")) {
                profile.udp = false;
            } else if (!proto[1].startsWith("udp")) {
                throw new a_2("unknown proto: " + proto[1]);
            }
        }
        return profile;
    }
}
