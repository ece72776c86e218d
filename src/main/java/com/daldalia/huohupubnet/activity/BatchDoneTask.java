/*
 * Fires on a Timer thread two seconds after a batch ping finishes and posts BatchDoneToast to the
 * UI thread of the activity captured at click time.
 */
package com.daldalia.huohupubnet.activity;

import java.util.TimerTask;

class BatchDoneTask extends TimerTask {

    final BatchPingTask batchPingTask;

    BatchDoneTask(BatchPingTask batchPingTask) {
        this.batchPingTask = batchPingTask;
    }

    @Override
    public void run() {
        batchPingTask.activity.runOnUiThread(new BatchDoneToast(this));
    }
}
