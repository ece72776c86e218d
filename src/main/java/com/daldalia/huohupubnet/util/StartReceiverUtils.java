/*
 * Opens LoginActivity when the device finishes booting, but only if the auto-start setting is on.
 */
package com.daldalia.huohupubnet.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldalia.huohupubnet.activity.LoginActivity;

public class StartReceiverUtils extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppSettings.isAutoStartApp()){
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Intent myIntent = new Intent(context, LoginActivity.class);
                // Required because a receiver's context is not an Activity, and starting an
                // activity from it without a new task fails.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }
        }
    }
}
