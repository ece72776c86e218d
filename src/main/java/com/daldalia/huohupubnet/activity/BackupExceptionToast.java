/*
 * Runs on the UI thread when the backup config request throws. It restores the login button label
 * and toasts a network-failure message.
 */
package com.daldalia.huohupubnet.activity;

import android.widget.Toast;

class BackupExceptionToast implements Runnable {
    final UpdateCheckTask task;

    BackupExceptionToast(UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.clickListener.activity.loginButton.setText("登  录");
        Toast.makeText(task.clickListener.activity, "网络故障，请稍后再试.", Toast.LENGTH_SHORT)
                .show();
    }
}
