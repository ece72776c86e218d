package com.daldalia.huohupubnet.activity;

import java.util.TimerTask;

// Batch Done Task
class BatchDoneTask extends TimerTask{
    final BatchSpeedTask task;
    BatchDoneTask(BatchSpeedTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.listener.fragment.f().runOnUiThread(new BatchDoneRunnable(this));
    }
}
