package com.daldalia.huohupubnet.activity;

// Stores a ping result on its line and refreshes the list; runs on the UI thread.
class ApplyPingResultTask implements Runnable {

    final PingServerTask pingServerTask;
    final String result;

    ApplyPingResultTask(PingServerTask pingServerTask, String result) {
        this.pingServerTask = pingServerTask;
        this.result = result;
    }

    @Override
    public void run() {
        // The index was captured when the batch was queued, so this writes to whatever line now
        // sits at that position in lineList.
        pingServerTask.batchPingTask.clickListener.fragment.lineList.get(pingServerTask.index).setSpeed(result);
        pingServerTask.batchPingTask.clickListener.fragment.lineAdapter.notifyDataSetChanged();
    }
}
