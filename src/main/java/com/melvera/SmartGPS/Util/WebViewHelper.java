package com.melvera.SmartGPS.Util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows HTML text in an activity's WebView, with a progress view shown until the page has loaded.
 */
public class WebViewHelper {

    private final Activity mActivity;
    private final WebView mWebView;
    private final View mProgressView;

    public WebViewHelper(Activity activity, int webViewId, int progressViewId) {
        mActivity = activity;
        mWebView = (WebView) activity.findViewById(webViewId);
        mProgressView = activity.findViewById(progressViewId);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressView.setVisibility(View.GONE);
            }
        });
    }

    public void enableJavaScript(boolean enabled) {
        mWebView.getSettings().setJavaScriptEnabled(enabled);
    }

    /**
     * @return the HTML of the string resource, with the app's version name as its format argument
     */
    public String parseContent(int htmlId) {
        String version;
        try {
            version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return mActivity.getString(htmlId, version);
    }

    public void loadContent(String html) {
        mProgressView.setVisibility(View.VISIBLE);
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
