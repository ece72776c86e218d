/*
 * Configures the agreement WebView and starts the first load. It runs once from
 * AgreementActivity.onCreate and passes itself to both clients, so they can reach the activity and
 * the controller.
 */
package com.daldalia.huohupubnet.activity;

import android.webkit.WebSettings;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;

class AgreementWebSetup implements Runnable {

    final AgreementActivity activity;
    final AppController controller;

    AgreementWebSetup(AgreementActivity activity, AppController controller){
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
        activity.webView.setWebChromeClient(new AgreementProgressClient(this));
        activity.webView.setWebViewClient(new AgreementWebClient(this));
        // The address is the url_agreement resource with web_domainname replaced by the
        // controller's web domain.
        activity.webView.loadUrl(activity.getResources().getString(R.string.url_agreement)
                .replace("web_domainname", controller.getWebDomain()));
    }
}
