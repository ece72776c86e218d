/*
 * Configures the about WebView and starts the first load. It runs once from AboutActivity.onCreate
 * and passes itself to both clients, so they can reach the activity and the controller.
 */
package com.daldalia.huohupubnet.activity;

import android.webkit.WebSettings;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;

class AboutWebSetup implements Runnable {
    final AboutActivity activity;
    final AppController controller;

    AboutWebSetup(AboutActivity activity, AppController controller) {
        this.activity = activity;
        this.controller = controller;
    }
    @Override
    public void run() {
        activity.webView.getSettings().setJavaScriptEnabled(true);
        activity.webView.getSettings().setUseWideViewPort(true);
        activity.webView.getSettings().setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE makes every visit fetch the page from the network.
        activity.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        activity.webView.setWebChromeClient(new AboutProgressClient(this));
        activity.webView.setWebViewClient(new AboutWebClient(this));
        // Both clients are set first, so this load already reports progress and errors. The
        // address is url_about with web_domainname replaced by the web domain.
        activity.webView.loadUrl(activity.getResources().getString(R.string.url_about)
                .replace("web_domainname", controller.getWebDomain()));
    }
}
