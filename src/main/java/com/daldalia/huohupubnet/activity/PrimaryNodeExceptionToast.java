package com.daldalia.huohupubnet.activity;

import android.widget.Toast;

/**
 * The primary request threw. The label is left as is because the backup node is asked next.
 */
class PrimaryNodeExceptionToast implements Runnable {
    final UpdateCheckTask task;

    PrimaryNodeExceptionToast(UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.clickListener.activity,
                "网络节点故障，正在登录其它节点...", Toast.LENGTH_SHORT)
                .show();
    }
}
