package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Stand-in for the Crosswalk web runtime's view, which can't be had here: handed on to the
 * platform's android.webkit.WebView. A "javascript:" URL runs its script in the page instead of
 * navigating; page starts, finishes, load errors and links are handed on to the XWalk clients.
 */
public class XWalkView extends WebView {
    private XWalkResourceClient mResourceClient;
    private XWalkUIClient mUIClient;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return mResourceClient != null && mResourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mResourceClient != null) mResourceClient.onLoadStarted(XWalkView.this, url);
                if (mUIClient != null) mUIClient.onPageLoadStarted(XWalkView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mResourceClient != null) mResourceClient.onLoadFinished(XWalkView.this, url);
                if (mUIClient != null) mUIClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mResourceClient != null) mResourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
                if (mUIClient != null) mUIClient.onPageLoadStopped(XWalkView.this, failingUrl, XWalkUIClient.LoadStatus.FAILED);
            }
        });
    }

    /**
     * The content argument is ignored here, unlike Crosswalk, which loads a non-null content as
     * the page with url as its base.
     */
    public void load(String url, String content) {
        if (url.startsWith("javascript:")) {
            evaluateJavascript(url.substring("javascript:".length()), null);
        } else {
            loadUrl(url);
        }
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void onHide() {
        onPause();
    }

    public void onShow() {
        onResume();
    }

    /**
     * A fixed string here, unlike Crosswalk, which reports its runtime's version.
     */
    public String getXWalkVersion() {
        return "stand-in on android.webkit.WebView";
    }
}
