/*
 * Resets the login button label whenever the force-login dialog closes. That includes closing
 * after either button, because button clicks dismiss the dialog.
 */
package com.daldalia.huohupubnet.activity;

import android.content.DialogInterface;

class ForceLoginDismissListener implements DialogInterface.OnDismissListener {
    final ForceLoginDialogRunnable dialogRunnable;

    ForceLoginDismissListener(ForceLoginDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dialogRunnable.resultRunnable.clickListener.activity.loginButton.setText("登  录");
    }
}
