/*
 * Handles the update dialog's install button: it restores the login label without logging in, then
 * opens the download progress dialog, which starts the APK download.
 */
package com.daldalia.huohupubnet.activity;

import android.content.DialogInterface;

class InstallClickListener implements DialogInterface.OnClickListener {
    final UpdateDialogRunnable dialogRunnable;

    InstallClickListener(UpdateDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialogRunnable.task.clickListener.activity.loginButton.setText("登  录");
        dialogRunnable.task.clickListener.activity.showDownloadProgress();
    }
}
