package com.daldalia.huohupubnet.activity;

import java.util.TimerTask;

// Batch Done Task
class BatchDoneTask2 extends TimerTask{
    final BatchSpeedTask task;
    BatchDoneTask2(BatchSpeedTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.activity.runOnUiThread(new BatchDoneRunnable(this));
    }
}
