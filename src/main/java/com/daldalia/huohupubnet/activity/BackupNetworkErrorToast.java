/*
 * Posted when the backup config server answers with an id other than "ok" or "error". It restores
 * the login button label and toasts a network-problem message.
 */
package com.daldalia.huohupubnet.activity;

import android.widget.Toast;

class BackupNetworkErrorToast implements Runnable {
    final UpdateCheckTask task;

    BackupNetworkErrorToast(UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.clickListener.activity.loginButton.setText("登  录");
        Toast.makeText(task.clickListener.activity, "网络问题，请稍后再试", Toast.LENGTH_SHORT)
                .show();
    }
}
