/*
 * Handles the force-login dialog's cancel button by putting the login button label back. It leaves
 * AppController's logged-in flag false, as LoginResultRunnable set it.
 */
package com.daldalia.huohupubnet.activity;

import android.content.DialogInterface;

class CancelLoginClickListener implements DialogInterface.OnClickListener {
    final ForceLoginDialogRunnable dialogRunnable;

    CancelLoginClickListener(ForceLoginDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialogRunnable.resultRunnable.clickListener.activity.loginButton.setText("登  录");
    }
}
