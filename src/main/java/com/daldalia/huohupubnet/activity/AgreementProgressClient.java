/*
 * Drives the agreement page's loading ring from WebView progress callbacks. It hides the ring at
 * 100, and on the first lower value it shows the ring and starts the activity's counter thread.
 */
package com.daldalia.huohupubnet.activity;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class AgreementProgressClient extends WebChromeClient {
    final AgreementWebSetup setup;

    AgreementProgressClient(AgreementWebSetup setup) {
        super();
        this.setup = setup;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Values below 100 after the first leave the ring alone; the ring's figures come from the
        // counter thread, not from newProgress.
        if(newProgress == 100) {
            setup.activity.progressView.setVisibility(View.GONE);
        } else {
            if (!setup.activity.progressStarted) {
                setup.activity.progressView.setVisibility(View.VISIBLE);
                new Thread(setup.activity.new AgreementProgressRunnable()).start();
                setup.activity.progressStarted = true;
            }
        }
    }
}
