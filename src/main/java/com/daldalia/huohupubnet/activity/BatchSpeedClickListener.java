/*
 * Starts a batch speed test on a tap. On the UI thread it swaps in the busy batspeed2 icon and
 * shows a toast; BatchPingTask is built here while the fragment is attached and runs one second
 * later on a Timer thread.
 */
package com.daldalia.huohupubnet.activity;

import android.view.View;
import android.widget.Toast;

import com.daldalia.huohupubnet.R;

import java.util.Timer;
import java.util.TimerTask;

class BatchSpeedClickListener implements View.OnClickListener {

    final ChooseLineFragment fragment;

    BatchSpeedClickListener(ChooseLineFragment fragment) {
        this.fragment= fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.batchSpeedButton.setImageDrawable(fragment.getResources().getDrawable(R.drawable.batspeed2));
        Toast.makeText(fragment.getContext(), "开始测速,大约需要3-10秒,请稍候", Toast.LENGTH_SHORT).show();

        TimerTask task = new BatchPingTask(this);
        Timer timer = new Timer();
        timer.schedule(task, 1000);
    }
}
