package com.daldalia.huohupubnet.activity;

// updates the latency (speed) of one server row
class RowRateUpdater implements Runnable {

    final PingRowTask pingRowTask;
    final String rate;

    RowRateUpdater(PingRowTask pingRowTask, String rate) {
        this.pingRowTask = pingRowTask;
        this.rate = rate;
    }

    @Override
    public void run() {
        this.pingRowTask.task.listener.fragment.lineList.get(this.pingRowTask.index).setSpeed(this.rate);
        this.pingRowTask.task.listener.fragment.lineAdapter.notifyDataSetChanged();
    }
}
