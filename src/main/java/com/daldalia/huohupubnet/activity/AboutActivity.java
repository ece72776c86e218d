/*
 * Shows an about page in a WebView under a toolbar titled with the app name, plus a ring progress
 * view while the page loads. onCreate finds the views and then runs AboutWebSetup to configure and
 * load the WebView. AboutProgressClient later starts AboutProgressRunnable, which advances the
 * progress fields shared with this activity.
 */
package com.daldalia.huohupubnet.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;

public class AboutActivity extends BaseActivity {
    WebView webView;
    private Toolbar toolbar5;
    CompletedView progressView;
    /**
     * The runnable counts from 0 to 200 in steps of one every 90 ms, about 18 seconds in total.
     */
    private int maxProgress = 200;
    private int progress = 0;
    /**
     * Set by AboutProgressClient once the counter thread has started, so later progress callbacks
     * do not start a second thread.
     */
    boolean progressStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar5 = (Toolbar) findViewById(R.id.preferenceToolbarabout);
        toolbar5.setTitle(getString(R.string.app_name) + " 关于我们");
        toolbar5.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webViewabout);
        progressView = (CompletedView) findViewById(R.id.tasks_viewabout);
        final AboutActivity activity = this;
        final AppController ctrl = (AppController) getApplicationContext();
        // onCreate already runs on the UI thread, so runOnUiThread runs AboutWebSetup right away,
        // after the views above have been found.
        this.runOnUiThread(new AboutWebSetup(activity, ctrl));
    }

    @Override
    public void finish() {
        // Loads a blank page before finishing so the WebView stops showing and loading the remote
        // page.
        webView.loadUrl("about:blank");
        super.finish();
    }

    class AboutProgressRunnable implements Runnable {

        @Override
        public void run() {
            // Runs on a background thread; setProgress only posts a redraw, so the ring repaints
            // on the UI thread.
            while (progress < maxProgress) {
                progress++;
                progressView.setProgress(progress);
                try {
                    Thread.sleep(90);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
