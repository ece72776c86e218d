/*
 * Runs on the UI thread, storing one latency into the fragment's current lineList at its row index
 * and redrawing; rows must keep their order until every update lands.
 */
package com.daldalia.huohupubnet.activity;

// updates the latency (speed) of one server row
class RowSpeedUpdater implements Runnable {

    final PingRowTask pingRowTask;
    final String latency;

    RowSpeedUpdater(PingRowTask pingRowTask, String latency) {
        this.pingRowTask = pingRowTask;
        this.latency = latency;
    }

    @Override
    public void run() {
        this.pingRowTask.task.listener.fragment.lineList.get(this.pingRowTask.index).setSpeed(this.latency);
        this.pingRowTask.task.listener.fragment.lineAdapter.notifyDataSetChanged();
    }
}
