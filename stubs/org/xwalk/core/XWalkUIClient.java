package org.xwalk.core;

/**
 * Stand-in for Crosswalk's UI client: XWalkView tells it when a page starts and stops loading.
 */
public class XWalkUIClient {
    public enum LoadStatus { FINISHED, FAILED, CANCELLED }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
