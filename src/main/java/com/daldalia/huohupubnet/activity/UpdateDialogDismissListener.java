/*
 * Resets the login label whenever the update dialog closes, including after its buttons. So after
 * "later", the label is reset while the login request is still running.
 */
package com.daldalia.huohupubnet.activity;

import android.content.DialogInterface;

class UpdateDialogDismissListener implements DialogInterface.OnDismissListener {
    final UpdateDialogRunnable dialogRunnable;

    UpdateDialogDismissListener(UpdateDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dialogRunnable.task.clickListener.activity.loginButton.setText("登  录");
    }
}
