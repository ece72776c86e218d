/*
 * Holds the input and the outcome of one ping run. Host, count and timeout are fixed at
 * construction, while PingRunner.ping fills in the latency, the last shown line, finished and
 * success as it reads the command's output. The output buffer is the caller's own StringBuffer,
 * and each raw line is appended to it.
 */
package com.daldalia.huohupubnet.model;

public class PingResult {

    private String host;

    private int timeout;

    private int count;

    /**
     * This field is volatile, like success and finished, so its writes become visible to other
     * threads without locking; latency is not volatile.
     */
    private volatile String lastLine;

    private String latency;

    private volatile boolean success;

    private volatile boolean finished;

    /**
     * This may be null, in which case PingRunner.appendLine appends nothing.
     */
    private StringBuffer output;

    public PingResult(String host, int count, int timeout, StringBuffer buffer){
        this.host = host;
        this.timeout = timeout;
        this.count = count;
        this.output = buffer;
    }

    public String getHost() {
        return host;
    }

    public int getCount() {
        return count;
    }

    public int getTimeout() {
        return timeout;
    }

    public StringBuffer getOutput() {
        return output;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getLastLine() {
        return lastLine;
    }

    public String getLatency() {
        return latency;
    }

    public void setLatency(String latency) {
        this.latency = latency;
    }

    public void setLastLine(String lastLine) {
        this.lastLine = lastLine;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
