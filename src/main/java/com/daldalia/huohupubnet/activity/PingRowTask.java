/*
 * Pings one host for the batch run and passes the latency string, together with the row index it
 * was created with, to RowSpeedUpdater on the activity's UI thread.
 */
package com.daldalia.huohupubnet.activity;

import com.daldalia.huohupubnet.model.PingResult;
import com.daldalia.huohupubnet.ping.PingRunner;

// ping host row task
class PingRowTask implements Runnable {

    final BatchSpeedTask task;
    final String host;
    final int index;

    PingRowTask(BatchSpeedTask task, String host, int index) {
        this.task = task;
        this.host = host;
        this.index = index;
    }


    @Override
    public void run() {
        PingResult pr2 = new PingResult(this.host, 3, 5, new StringBuffer());
        PingRunner.ping(pr2);
        String returnRow = pr2.getLatency();
        this.task.activity.runOnUiThread(new RowSpeedUpdater(this, returnRow));
    }
}
