/*
 * Timer task that hands off to the UI thread of the activity captured by its BatchSpeedTask and
 * posts a BatchDoneRunnable there.
 */
package com.daldalia.huohupubnet.activity;

import java.util.TimerTask;

// Batch Done Task
class BatchDoneManyTask extends TimerTask{
    final BatchSpeedTask task;
    BatchDoneManyTask(BatchSpeedTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.activity.runOnUiThread(new BatchDoneRunnable(this));
    }
}
