/*
 * Shows the user agreement page in a WebView under a toolbar titled with the app name, plus a ring
 * progress view while the page loads. onCreate finds the views and runs AgreementWebSetup to
 * configure and load the WebView. AgreementProgressClient later starts AgreementProgressRunnable,
 * which advances the progress fields shared with this activity.
 */
package com.daldalia.huohupubnet.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;

public class AgreementActivity extends BaseActivity {
    WebView webView;
    private Toolbar toolbar6;
    CompletedView progressView;
    /**
     * The runnable counts from 0 to 200 in steps of one every 90 ms, about 18 seconds in total.
     */
    private int maxProgress = 200;
    private int progress = 0;
    /**
     * Set once the counter thread has started, so later progress callbacks do not start another
     * thread.
     */
    boolean progressStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        toolbar6 = (Toolbar) findViewById(R.id.preferenceToolbaragreenment);
        toolbar6.setTitle(getString(R.string.app_name) + " 用户使用协议");
        toolbar6.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.webView6);
        progressView = (CompletedView) findViewById(R.id.tasks_view5);
        AppController ctrl = (AppController) getApplicationContext();
        // Already on the UI thread here, so the setup runs immediately, after both views have been
        // found.
        runOnUiThread(new AgreementWebSetup(this, ctrl));
    }

    //协议页从注册页打开，此时尚未登录，不显示帐户菜单
    @Override
    protected boolean shouldShowOptionsMenu() {
        return false;
    }

    @Override
    public void finish() {
        // Loads a blank page before finishing so the WebView stops showing and loading the remote
        // page.
        webView.loadUrl("about:blank");
        super.finish();
    }

    class AgreementProgressRunnable implements Runnable {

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
