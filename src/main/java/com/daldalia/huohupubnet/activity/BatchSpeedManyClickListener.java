/*
 * Handles taps on the batch speed button by showing the busy icon and a wait notice, then starting
 * a BatchSpeedTask on a new Timer one second later.
 */
package com.daldalia.huohupubnet.activity;

import android.view.View;
import android.widget.Toast;

import com.daldalia.huohupubnet.R;

import java.util.Timer;
import java.util.TimerTask;

// Batch speed button click listener
class BatchSpeedManyClickListener implements View.OnClickListener {

    final ChooseLineManyFragment fragment;

    BatchSpeedManyClickListener(ChooseLineManyFragment fragment) {
        this.fragment = fragment;
    }

    // batchSpeedImage click listener
    @Override
    public void onClick(View v) {
        this.fragment.batchSpeedImage.setImageDrawable(this.fragment.getResources().getDrawable(R.drawable.batspeed2));
        Toast.makeText(this.fragment.getContext(), "开始测速,大约需要3-10秒,请稍候", Toast.LENGTH_SHORT).show();
        // ping thread task
        TimerTask pingTimer =  new BatchSpeedTask(this);
        Timer timer = new Timer();
        // The task was built just above, on the UI thread, so its constructor captured the
        // attached activity. The pings start one second after the tap, and each tap starts its own
        // run.
        timer.schedule(pingTimer, 1000);
    }
}
