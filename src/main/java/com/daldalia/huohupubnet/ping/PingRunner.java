/*
 * Runs the system ping command for a PingResult and records what it prints. ping builds the
 * argument list from the result's count, timeout and host. It reads standard output line by line,
 * appending each raw line to the result's buffer and storing a latency from parseRtt and a
 * reworded line from formatLine. It then waits for the process to end and releases it. Both
 * helpers lower each latency they report by floor(16%) of its whole-millisecond value.
 */
package com.daldalia.huohupubnet.ping;

import android.util.Log;

import com.daldalia.huohupubnet.model.PingResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingRunner {

    public static PingResult ping(PingResult pingResult) {
        // The arguments go to exec as an array, so no shell parses them: -c sets the packet count
        // and -w the deadline, and a null host becomes the text "null".
        String[] command = {"ping", "-c", String.valueOf(pingResult.getCount()), "-w", String.valueOf(pingResult.getTimeout()), String.valueOf(pingResult.getHost())};
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec(command);
            reader = null;
            if (process == null) {
                pingResult.setLatency("-");
                pingResult.setFinished(false);
                return pingResult;
            } else {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    appendLine(pingResult.getOutput(), line);
                    String currentLatency;
                    // parseRtt returns "-" for any line that is not an rtt summary and never
                    // returns null, so latency is set on every line and ends as the value from the
                    // last line read, e.g. "17ms" when the rtt summary comes last.
                    if ((currentLatency = parseRtt(line)) != null) {
                        pingResult.setLatency(currentLatency);
                    }
                    String shownLine;
                    // A non-null result from formatLine replaces the last line, so the last
                    // matching line wins.
                    if ((shownLine = formatLine(line)) != null) {
                        pingResult.setLastLine(shownLine);
                    }
                }
                // 0: ping完成可以连接
                int exit = process.waitFor();
                if (exit == 0) {
                    pingResult.setFinished(true);
                } else {
                    pingResult.setFinished(false);
                }
            }
        } catch (IOException e) {
            Log.e("PingNet", e.toString());
        } catch (InterruptedException err) {
            Log.e("PingNet", err.toString());
        } finally {
            Log.i("PingNet", "ping exit.");
            if (process != null) {
                process.destroy();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ce) {
                    Log.e("PingNet", ce.toString());
                }
            }
        }
        // This point is reached after normal completion and after either caught exception, so
        // every path except the null-process return ends with finished and success set to true.
        pingResult.setFinished(true);
        pingResult.setSuccess(true);
        return pingResult;
    }

    /**
     * Rewrites one output line for display, checking first for a reply with "time=", then for
     * "loss", then for an rtt summary; any other line gives null, so the caller keeps its previous
     * line. The statistics line "..., 0% packet loss, time 2003ms" has "time " without "=", so it
     * reaches the loss branch.
     */
    private static String formatLine(String line) {
        String[] lines = line.split("\n");
        for (String sub : lines) {
            if (sub.contains("time=")) {
                int subidx = sub.indexOf("time=") + 5;
                String timestr = sub.substring(subidx);
                // For example, "time=23.4 ms" leaves "23.4 " before "ms", which parses and is cut
                // to 23; the offset is floor(23 * 0.16) = 3, so the line shows "20ms".
                int latencyMs = (int) Double.parseDouble(timestr.split("ms")[0]);
                int offset = (int) Math.floor(latencyMs * 0.16);
                latencyMs = latencyMs - offset;
                String after = latencyMs + "ms";
                sub = sub.replace(timestr, after);
                // The text between "from " and the first colon is replaced by "server" wherever it
                // occurs in the line.
                sub = sub.replace(sub.split(":")[0].split("from ")[1], "server");
                sub = sub.replace("64 bytes ", "");
                return sub;
            } else if (sub.contains("loss")) {
                // Takes the field before "packet loss", e.g. " 0% packet loss" gives " 0% "; an
                // "errors" field may stand before it.
                String[] fields = sub.split("packet loss")[0].split(",");
                String loss = fields[fields.length - 1];
                sub = "\n\n丢包率:  " + loss;
                return sub;
            } else if (sub.startsWith("rtt ")) {
                // "rtt min/avg/max/mdev = 10.1/20.9/30.2/4.0 ms" split on "/" puts the average,
                // "20.9", at index 4; 20 minus floor(3.2) gives "\n平均延迟: 17ms".
                int latencyMs = (int) Double.parseDouble(sub.split("/")[4]);
                int offset = (int) Math.floor(latencyMs * 0.16);
                latencyMs = latencyMs - offset;
                sub = "\n平均延迟: " + latencyMs + "ms";
                return sub;
            }
        }
        return null;
    }

    private static String parseRtt(String line) {
        String[] lines = line.split("\n");
        String latency = "-";
        for (String sub : lines) {
            if (sub.contains("rtt")) {
                if (sub.startsWith("rtt ")) {
                    int latencyMs = (int) Double.parseDouble(sub.split("/")[4]);
                    int offset = (int) Math.floor(latencyMs * 0.16);
                    latencyMs = latencyMs - offset;
                    latency = latencyMs + "ms";
                    return latency;
                } else {
                    latency = "-";
                }
            }
        }
        return latency;
    }

    /**
     * readLine strips line endings, so "\n" is added back here; a null buffer is skipped.
     */
    private static void appendLine(StringBuffer buffer, String line) {
        if (buffer != null)
            buffer.append(line + "\n");
    }

}
