/*
 * Posted to the UI thread when any exception occurs in LoginRequestTask, from a connection failure
 * to a malformed reply. It restores the login label and toasts a network error.
 */
package com.daldalia.huohupubnet.activity;

import android.widget.Toast;

class LoginNetworkErrorToast implements Runnable {
    final LoginRequestTask task;

    LoginNetworkErrorToast(LoginRequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.clickListener.activity.loginButton.setText("登  录");
        Toast.makeText(task.clickListener.activity, "网络异常，请稍后再试", Toast.LENGTH_SHORT)
                .show();
    }
}
