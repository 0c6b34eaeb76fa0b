/*
 * Shadows WebView under Robolectric so tests can see what the app tells the page and whether its
 * timers are paused. The static helpers launch an activity, fetch the bridge as the page would,
 * and search the recorded scripts for a call.
 */
package com.soldetix.scoot.scootandroidapp;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow of the page's view that keeps every script the app runs in the page, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<String>();
    boolean timersPaused;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Recording comes first, then the base shadow keeps its own behaviour.
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void pauseTimers() {
        // Only flags are kept, so tests can check the pause and resume order.
        timersPaused = true;
    }

    @Implementation
    protected void resumeTimers() {
        timersPaused = false;
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The bridge as the page sees it: the object registered as "AndroidFunction". */
    static JavaScriptInterface page(MainActivity activity) {
        return (JavaScriptInterface) shadowOf(activity.mXWalkView).getJavascriptInterface("AndroidFunction");
    }

    /**
     * A substring test over every script since launch, so a prefix like "nativeDeviceSupportsBLE("
     * matches any argument.
     */
    static boolean pageWasTold(MainActivity activity, String call) {
        for (String script : ((RecordingWebView) Shadow.extract(activity.mXWalkView)).scripts) {
            if (script.contains(call)) {
                return true;
            }
        }
        return false;
    }
}
