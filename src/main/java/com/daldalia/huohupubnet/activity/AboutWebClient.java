/*
 * Handles navigation and errors for the about WebView. A failure of the main frame blanks the page
 * and shows a toast. http and https links load in place with a Referer header, while any other
 * scheme is handed to an outside app through an ACTION_VIEW intent.
 */
package com.daldalia.huohupubnet.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.daldalia.huohupubnet.R;

import java.util.HashMap;
import java.util.Map;

class AboutWebClient extends WebViewClient {
    final AboutWebSetup setup;
    String referer;

    AboutWebClient(AboutWebSetup setup) {
        super();
        this.setup = setup;
        // The first Referer is the url_web_domainname resource with its web_domainname placeholder
        // replaced by the controller's web domain.
        referer = setup.activity.getResources().getString(R.string.url_web_domainname)
                .replace("web_domainname",setup.controller.getWebDomain());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of subresources such as images are ignored, so a single broken asset does not
        // wipe the page.
        if (request.isForMainFrame()) {
            view.loadUrl("about:blank");
            Toast.makeText(setup.activity, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try{

            //http(s)链接在本页内加载并带上来源页，其他协议交给外部应用处理
            if (url.startsWith("http:") || url.startsWith("https:")) {
                Map<String, String> refererMap = new HashMap<>();
                refererMap.put("Referer", referer);
                view.loadUrl(url, refererMap);
                // Each followed link becomes the Referer for the next one, so the header always
                // names the last page reached by a click.
                referer = url;
            }
            else {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                setup.activity.startActivity(it);
            }
            // Returning true tells the WebView that this client has already dealt with the url.
            return true;
        }
        catch(Exception e) {
            // Returning false lets the WebView load the url itself, for instance when
            // startActivity throws because no app handles the scheme.
            return false;
        }
    }

}
