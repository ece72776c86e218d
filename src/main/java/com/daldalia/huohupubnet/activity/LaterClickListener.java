/*
 * Handles "later" on the optional update dialog by continuing the login with the credentials
 * captured at tap time. It logs in only if a config reply was loaded, because LoginRequestTask
 * builds its URL from the domain stored by that reply.
 */
package com.daldalia.huohupubnet.activity;

import android.content.DialogInterface;

class LaterClickListener implements DialogInterface.OnClickListener {
    final UpdateDialogRunnable dialogRunnable;

    LaterClickListener(UpdateDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialogRunnable.task.clickListener.activity.configLoaded) {
            dialogRunnable.task.clickListener.doLogin(dialogRunnable.task.username,
                    dialogRunnable.task.password);
        }
    }
}
