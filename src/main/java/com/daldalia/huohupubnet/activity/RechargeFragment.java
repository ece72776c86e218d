/*
 * Shows the recharge site in a WebView built in code, with JavaScript on and the URL taken from a
 * string resource.
 */
package com.daldalia.huohupubnet.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;

/**
 * 主界面第 1 页：充值，打开 wap 站点。
 */
public class RechargeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppController appController = (AppController) getActivity().getApplicationContext();
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The literal wap_domainname in the resource URL is replaced by the domain AppController
        // holds; the plain WebViewClient set above keeps page loads inside this view.
        webView.loadUrl(getString(R.string.url_wap_domainname).replace("wap_domainname", appController.getWapDomain()));
        return webView;
    }
}
