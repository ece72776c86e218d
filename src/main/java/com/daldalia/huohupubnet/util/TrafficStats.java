/*
 * Keeps download and upload byte totals in static fields, seeds them from AppSettings on first
 * use, adds each session delta, and broadcasts the formatted totals with session figures under the
 * action traffic_action. saveTotals writes the totals back.
 */
package com.daldalia.huohupubnet.util;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.ArrayList;
import java.util.List;

public class TrafficStats {

    public static long totalDownload = 0;
    public static long totalUpload = 0;

    public static void saveTotals() {

        // Zero is skipped so totals that were never loaded cannot overwrite the stored counters
        // with 0.
        if (TrafficStats.totalDownload != 0) {

            AppSettings.setDownloadedData(TrafficStats.totalDownload);
        }
        if (TrafficStats.totalUpload != 0) {

            AppSettings.setUploadedData(TrafficStats.totalUpload);
        }
    }

    public static void sendTrafficBroadcast(Context context, long inBytes, long outBytes, long diffIn, long diffOut) {

        List<String> traffics = getTrafficTotals(diffIn, diffOut);

        Intent intent = new Intent();
        intent.setAction("traffic_action");
        // Index 0 is download and index 1 is upload, in the order getTrafficTotals adds them.
        intent.putExtra("download_all", traffics.get(0));
        intent.putExtra("download_session", OpenVPNService.humanReadableByteCount(inBytes, false));
        intent.putExtra("upload_all", traffics.get(1));
        intent.putExtra("upload_session", OpenVPNService.humanReadableByteCount(outBytes, false));
        intent.putExtra("download_byte", String.valueOf(inBytes));
        intent.putExtra("upload_byte", String.valueOf(outBytes));
        context.sendBroadcast(intent);
    }

    public static List<String> getTrafficTotals(long diffIn, long diffOut) {

        List<String> traffics = new ArrayList<String>();
        // Zero doubles as not loaded: a stored total of 5000 with diffIn 300 gives 5300.
        if (totalDownload == 0)
            totalDownload = AppSettings.getDownloadedData();
        if (totalUpload == 0)
            totalUpload = AppSettings.getUploadedData();

        totalDownload += diffIn;
        totalUpload += diffOut;
        traffics.add(OpenVPNService.humanReadableByteCount(totalDownload, false));
        traffics.add(OpenVPNService.humanReadableByteCount(totalUpload, false));

        return traffics;
    }
}
