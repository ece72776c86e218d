/*
 * Shows the logged-in user's recharge history page in a WebView with a back arrow in the action
 * bar. onCreate builds the page address from the wap domain, the user name and a check string
 * derived from that name. It then runs BuylogWebSetup, which loads that address.
 * BuylogProgressClient later starts BuylogProgressRunnable, which drives the shared ring progress
 * fields.
 */
package com.daldalia.huohupubnet.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;

public class BuylogActivity extends BaseActivity {
    WebView webView;
    CompletedView progressView;
    String url;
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
        setContentView(R.layout.activity_buylog);
        webView = (WebView) findViewById(R.id.webView3);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarr);
        toolbar.setTitle(getString(R.string.app_name) + " 充值记录");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar cannot be null here because setSupportActionBar has just installed
        // the toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        // SRC_ATOP keeps the arrow's shape but paints every visible pixel white.
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);
        AppController ctrl = (AppController) getApplicationContext();
        // Relies on the controller already holding the user name, since both the query string and
        // the check string are built from it.
        final String uin = ctrl.getUserName();
        //校验串：对用户名两次摘要后截取
        final String secstr = md5(md5(uin).substring(6, 12)).substring(8, 14);
        // The query string goes after the resource address once wap_domainname has been replaced.
        // BuylogWebSetup reads this field, so it must be set before the setup runs.
        url = getResources().getString(R.string.url_wap_buylog)
                .replace("wap_domainname", ctrl.getWapDomain()) + "?" + "UserName=" + uin + "&secstr=" + secstr;
        progressView = (CompletedView) findViewById(R.id.tasks_view2);
        final BuylogActivity activity = this;
        runOnUiThread(new BuylogWebSetup(activity, ctrl));
    }

    @Override
    public void finish() {
        // Loads a blank page before finishing so the WebView stops showing and loading the remote
        // page.
        webView.loadUrl("about:blank");
        super.finish();
    }

    class BuylogProgressRunnable implements Runnable {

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
