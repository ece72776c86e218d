// Stand-in for the OpenVPN core's service (OpenVPNService, with its LocalBinder `e_2` and its
// management `f_2`). A device-like host that opens NO tunnel: started by m.a(profile, ctx), it
// checks the profile's remote ip:port with a TCP connect, keeps that socket and exchanges a small
// keepalive on it every second, reports the levels through n (broadcast as
// de.blinkt.openvpn.VPN_STATUS) and, while connected, the bytes it really exchanged through
// TrafficStats.sendTrafficBroadcast. As on a device there is one connection per process, whichever
// instance of the service started it.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.daldalia.huohupubnet.util.TrafficStats;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * Extends Service rather than VpnService as the real service does, so no tun interface is built
 * and no VPN permission is asked for.
 */
public class OpenVPNService extends Service {
    static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE_UUID";
    // A keepalive frame as OpenVPN over TCP sends them: 2-byte length, then the payload.
    private static final byte[] KEEPALIVE = {0, 4, 'P', 'I', 'N', 'G'};

    private static f_2 management;

    private final IBinder binder = new e_2();

    /** The binder handed to bindService with action de.blinkt.openvpn.START_SERVICE. */
    public class e_2 extends Binder {
        public OpenVPNService a() {
            return OpenVPNService.this;
        }
    }

    /** The running connection's management, or null when no connection runs. */
    public f_2 b() {
        synchronized (OpenVPNService.class) {
            return management;
        }
    }

    public static String humanReadableByteCount(long bytes, boolean mbit) {
        long value = mbit ? bytes * 8 : bytes;
        int unit = mbit ? 1000 : 1024;
        int exp = value < unit ? 0 : (int) (Math.log(value) / Math.log(unit));
        String prefix = exp == 0 ? "" : String.valueOf("kMGTPE".charAt(exp - 1));
        return String.format(Locale.US, exp == 0 ? "%.0f %s%s" : "%.1f %s%s",
                value / Math.pow(unit, exp), prefix, mbit ? "bit" : "B");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        n.setBroadcaster(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Any other action gets null here; the real service hands it on to VpnService's own
        // binder.
        return intent != null && START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        d.a.a.a_2 profile = k.get(intent == null ? null : intent.getStringExtra(EXTRA_PROFILE));
        if (profile == null) {
            return START_NOT_STICKY;
        }
        k.setConnected(profile);
        n.setBroadcaster(this);
        f_2 old;
        f_2 next = new f_2(profile);
        synchronized (OpenVPNService.class) {
            old = management;
            management = next;
        }
        if (old != null) {
            old.a(true);
        }
        next.thread.start();
        // Restarted without an intent, it reconnects k's last connected profile (unless k.f
        // cleared it).
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        f_2 current = b();
        if (current != null) {
            current.a(false);
        }
        n.clearBroadcaster(this);
        super.onDestroy();
    }

    /** One connection to the profile's remote; the app stops it with a(false). */
    public class f_2 implements Runnable {
        private final d.a.a.a_2 profile;
        private final Thread thread = new Thread(this, "openvpn-standin");
        private volatile boolean stopped;
        private volatile Socket socket;
        private long bytesIn;
        private long bytesOut;

        f_2(d.a.a.a_2 profile) {
            this.profile = profile;
        }

        /** Stops the connection; reports NOPROCESS unless a new connection replaces it. */
        public boolean a(boolean replaceConnection) {
            stopped = true;
            thread.interrupt();
            close();
            synchronized (OpenVPNService.class) {
                if (management != this) {
                    return false;
                }
                management = null;
                if (!replaceConnection) {
                    n.a("NOPROCESS", "No process running.", 0, n.c_2.LEVEL_NOTCONNECTED);
                }
            }
            return true;
        }

        @Override
        public void run() {
            String remote = profile.remoteHost + ":" + profile.remotePort;
            report("CONNECTING", (profile.udp ? "udp " : "tcp ") + remote, n.c_2.LEVEL_START);
            while (!stopped) {
                report("WAIT", remote, n.c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
                if (!open()) {
                    pause(2000);
                    continue;
                }
                report("ASSIGN_IP", remote, n.c_2.LEVEL_CONNECTING_SERVER_REPLIED);
                bytesIn = 0;
                bytesOut = 0;
                Socket s = socket;
                if (s == null) {
                    continue;
                }
                exchange();
                report("CONNECTED", "SUCCESS," + s.getLocalAddress().getHostAddress() + ","
                        + s.getInetAddress().getHostAddress() + "," + s.getPort(),
                        n.c_2.LEVEL_CONNECTED);
                long lastIn = 0;
                long lastOut = 0;
                while (!stopped) {
                    pause(1000);
                    // The remote may close a socket it has answered (it is not a VPN server);
                    // it is gone only when a new connect fails too.
                    if (stopped || !exchange() && !open()) {
                        break;
                    }
                    synchronized (OpenVPNService.class) {
                        if (management == this && !stopped) {
                            TrafficStats.sendTrafficBroadcast(OpenVPNService.this, bytesIn,
                                    bytesOut, bytesIn - lastIn, bytesOut - lastOut);
                        }
                    }
                    lastIn = bytesIn;
                    lastOut = bytesOut;
                }
                report("RECONNECTING", "remote " + remote + " does not answer",
                        n.c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            }
            close();
        }

        private void report(String state, String message, n.c_2 level) {
            synchronized (OpenVPNService.class) {
                if (management == this && !stopped) {
                    n.a(state, message, 0, level);
                }
            }
        }

        private boolean open() {
            close();
            Socket s = new Socket();
            try {
                // Always a TCP connect, even for a udp profile, which the real OpenVPN would reach
                // over UDP.
                s.connect(new InetSocketAddress(profile.remoteHost, profile.remotePort), 3000);
                s.setSoTimeout(200);
                socket = s;
                if (stopped) {
                    close();
                }
                return !stopped;
            } catch (IOException e) {
                return false;
            }
        }

        /** Sends a keepalive and counts what the remote sends back; false when the socket died. */
        private boolean exchange() {
            Socket s = socket;
            if (s == null) {
                return false;
            }
            try {
                s.getOutputStream().write(KEEPALIVE);
                bytesOut += KEEPALIVE.length;
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4096];
                try {
                    int got = in.read(buf);
                    if (got < 0) {
                        return false;
                    }
                    bytesIn += got;
                } catch (SocketTimeoutException quiet) {
                    // Nothing came back this time; the socket is still open.
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        private void close() {
            Socket s = socket;
            socket = null;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void pause(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                stopped = true;
            }
        }
    }
}
