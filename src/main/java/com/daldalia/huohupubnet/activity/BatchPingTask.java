/*
 * Pings every row of the fragment's lineList in parallel off the UI thread, then schedules the
 * completion toast. Each PingServerTask carries its row index, so its latency comes back to that
 * row. BatchDoneTask is scheduled 2 s after the last task ends; up to 500 pings run at once and
 * any further rows wait in the queue.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BatchPingTask extends TimerTask {

    final BatchSpeedClickListener clickListener;
    // 离开页面后 getActivity() 为空，测速线程用点击时的 Activity
    final Activity activity;

    BatchPingTask(BatchSpeedClickListener clickListener) {
        this.clickListener = clickListener;
        this.activity = clickListener.fragment.getActivity();
    }

    @Override
    public void run() {
        ExecutorService batchPing = Executors.newFixedThreadPool(500);
        for (int i = 0; i < clickListener.fragment.lineList.size(); i++) {
            String hostName = clickListener.fragment.lineList.get(i).getIp();
            batchPing.execute(new PingServerTask(this, hostName, i));
        }
        batchPing.shutdown();
        // Spins until every ping task has returned, so the done timer starts only after each
        // latency has been posted to the UI thread.
        while (true) {
            if (batchPing.isTerminated()) {
                break;
            }
        }
        TimerTask task = new BatchDoneTask(this);
        Timer timer = new Timer();
        timer.schedule(task, 2000);
    }
}
