/*
 * Configures the recharge history WebView, attaches the progress and navigation clients and loads
 * the page. It runs once from BuylogActivity.onCreate.
 */
package com.daldalia.huohupubnet.activity;

import android.webkit.WebSettings;

import com.daldalia.huohupubnet.AppController;

class BuylogWebSetup implements Runnable {
    final BuylogActivity activity;
    final AppController controller;

    BuylogWebSetup(BuylogActivity activity, AppController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public void run() {

        activity.webView.getSettings().setJavaScriptEnabled(true);
        activity.webView.getSettings().setUseWideViewPort(true);
        activity.webView.getSettings().setLoadWithOverviewMode(true);
        activity.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//禁用缓存
        // Both clients are attached before loadUrl, so the very first load already reports
        // progress and errors.
        activity.webView.setWebChromeClient(new BuylogProgressClient(this));
        activity.webView.setWebViewClient(new BuylogWebClient(this));
        // Loads the address that BuylogActivity.onCreate built before posting this runnable, so
        // the user name and check string are already part of it.
        activity.webView.loadUrl(activity.url);
    }
}
