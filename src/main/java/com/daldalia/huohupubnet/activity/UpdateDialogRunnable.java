/*
 * Shows the update prompt on the UI thread, with the server's latest version in the title and the
 * installed version in the message.
 */
package com.daldalia.huohupubnet.activity;

import androidx.appcompat.app.AlertDialog;

import com.daldalia.huohupubnet.R;

class UpdateDialogRunnable implements Runnable {
    final UpdateCheckTask task;

    UpdateDialogRunnable(UpdateCheckTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(task.clickListener.activity);
        AlertDialog alertDialog = builder.create();
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle("最新版: " + task.clickListener.appController.getLatestVersion());
        alertDialog.setMessage("当前版本: "
                + LoginActivity.getVersionName(task.clickListener.activity)
                + " 是否现在更新?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "立即更新", new InstallClickListener(this));
        // Only a forceupdate value of exactly "0" adds the "later" button. Any other value leaves
        // install as the only button, though pressing back still closes the dialog, which only
        // resets the label.
        if (task.clickListener.appController.getForceUpdate().equals("0")) {
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "下次再说", new LaterClickListener(this));
        }
        alertDialog.setOnDismissListener(new UpdateDialogDismissListener(this));
        alertDialog.show();
    }
}
