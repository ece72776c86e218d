/*
 * Handles the force-login dialog's positive button: it marks the session logged in, opens
 * SplashActivity and closes the login screen. This is the step that sets the flag to true, because
 * LoginResultRunnable set it to false right after showing the dialog.
 */
package com.daldalia.huohupubnet.activity;

import android.content.DialogInterface;
import android.content.Intent;

import com.daldalia.huohupubnet.AppController;

class ForceLoginClickListener implements DialogInterface.OnClickListener {
    final ForceLoginDialogRunnable dialogRunnable;

    ForceLoginClickListener(ForceLoginDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((AppController) dialogRunnable.resultRunnable.clickListener.activity.getApplicationContext()).setLoggedIn(true);
        Intent intent = new Intent(dialogRunnable.resultRunnable.clickListener.activity,
                SplashActivity.class);
        dialogRunnable.resultRunnable.clickListener.activity.startActivity(intent);
        // finish() removes the login screen from the back stack, so back navigation from the
        // splash does not return to the form.
        dialogRunnable.resultRunnable.clickListener.activity.finish();
    }
}
