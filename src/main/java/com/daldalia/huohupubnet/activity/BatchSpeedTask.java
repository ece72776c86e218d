/*
 * Pings every row of the fragment's current line list in parallel, one PingRowTask per row
 * carrying its index, and waits until all of them have finished. It then schedules
 * BatchDoneManyTask two seconds later. Row results reach the list through RowSpeedUpdater on the
 * UI thread.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Timer task class
class BatchSpeedTask extends TimerTask {

    final BatchSpeedManyClickListener listener;
    // 离开页面后 getActivity() 为空，测速线程用点击时的 Activity
    final Activity activity;

    BatchSpeedTask(BatchSpeedManyClickListener listener) {
        this.listener = listener;
        this.activity = listener.fragment.getActivity();
    }

    @Override
    public void run() {
        // A fixed pool of up to 500 threads, so with fewer rows each ping gets its own thread; for
        // example, 40 rows run 40 at once.
        final ExecutorService ex2 = Executors.newFixedThreadPool(500);
        // lineList is read when this runs, one second after the tap, so it is whatever list the
        // fragment shows then, and index j is the row that RowSpeedUpdater writes back to.
        for (int j=0;j<this.listener.fragment.lineList.size() ;j++) {
            String testIp = this.listener.fragment.lineList.get(j).getIp();
            ex2.execute(new PingRowTask(this, testIp, j));
        }
        // shutdown lets the queued pings finish, and the loop below ends only once isTerminated
        // reports that every one is done.
        ex2.shutdown();
        while (true) {
            if (ex2.isTerminated()) {
                break;
            }
        }

        TimerTask mTimerTask = new BatchDoneManyTask(this);
        Timer timer = new Timer();
        timer.schedule(mTimerTask, 2000);
    }
}
