package com.daldalia.huohupubnet.activity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BatchPingTask extends TimerTask {

    final BatchSpeedClickListener clickListener;

    BatchPingTask(BatchSpeedClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        ExecutorService batchPing = Executors.newFixedThreadPool(500);
        for (int i = 0; i < clickListener.fragment.lineList.size(); i++) {
            String hostName = clickListener.fragment.lineList.get(i).getIp();
            batchPing.execute(new PingServerTask(this, hostName, i));
        }
        batchPing.shutdown();
        while (true) {
            if (batchPing.isShutdown()) {
                break;
            }
        }
        TimerTask task = new BatchDoneTask(this);
        Timer timer = new Timer();
        timer.schedule(task, 2000);
    }
}
