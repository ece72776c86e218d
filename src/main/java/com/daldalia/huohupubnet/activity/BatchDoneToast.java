/*
 * Runs on the UI thread at the end of a batch ping. It shows a done toast through the click-time
 * activity and swaps the batch button from its busy batspeed2 icon back to batspeed.
 */
package com.daldalia.huohupubnet.activity;

import android.widget.Toast;

import com.daldalia.huohupubnet.R;

class BatchDoneToast implements Runnable {

    final BatchDoneTask batchDoneTask;

    BatchDoneToast(BatchDoneTask batchDoneTask) {
        this.batchDoneTask = batchDoneTask;
    }

    @Override
    public void run() {
        Toast.makeText(batchDoneTask.batchPingTask.activity, "已完成批量测速", Toast.LENGTH_SHORT).show();
        batchDoneTask.batchPingTask.clickListener.fragment.batchSpeedButton.setImageDrawable(batchDoneTask
                .batchPingTask.activity.getResources().getDrawable(R.drawable.batspeed));
    }
}
