/*
 * Posted when the primary config server answers id "error". It resets the login label and toasts
 * that the illegal connection was recorded, even though the backup request may still follow.
 */
package com.daldalia.huohupubnet.activity;

import android.widget.Toast;

class IllegalConnectionToast implements Runnable {
    final UpdateCheckTask task;

    IllegalConnectionToast(UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.clickListener.activity.loginButton.setText("登  录");
        Toast.makeText(task.clickListener.activity, "非法连接已经记录", Toast.LENGTH_SHORT)
                .show();
    }
}
