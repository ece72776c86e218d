/*
 * Runs on the UI thread after a batch ping run ends, tells the user, and restores the batch
 * button's idle icon.
 */
package com.daldalia.huohupubnet.activity;

import android.widget.Toast;

import com.daldalia.huohupubnet.R;

// batch done, update the ui thread
class BatchDoneRunnable implements Runnable {

    final BatchDoneManyTask doneTask;

    BatchDoneRunnable(BatchDoneManyTask doneTask) {
        this.doneTask = doneTask;
    }

    @Override
    public void run() {
        Toast.makeText(this.doneTask.task.activity, "已完成批量测速", Toast.LENGTH_SHORT).show();
        // The click handler set batspeed2 when the run started, and batspeed here marks the button
        // idle again.
        this.doneTask.task.listener.fragment.batchSpeedImage.setImageDrawable(this.doneTask.task.activity.getResources().getDrawable(R.drawable.batspeed));
    }
}
