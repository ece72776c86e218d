/*
 * Pings one host on a batch-pool thread and posts the latency to the UI thread, where
 * ApplyPingResultTask writes it to the row at this index in the fragment's current lineList.
 */
package com.daldalia.huohupubnet.activity;

import com.daldalia.huohupubnet.model.PingResult;
import com.daldalia.huohupubnet.ping.PingRunner;

class PingServerTask implements Runnable {

    final BatchPingTask batchPingTask;
    final String host;
    final int index;

    PingServerTask(BatchPingTask batchPingTask, String host, int index) {
        this.batchPingTask = batchPingTask;
        this.host = host;
        this.index = index;
    }

    @Override
    public void run() {
        PingResult pingResult = new PingResult(host,3,5, new StringBuffer());
        PingRunner.ping(pingResult);
        String latency = pingResult.getLatency();
        batchPingTask.activity.runOnUiThread(new ApplyPingResultTask(this, latency));
    }

}
