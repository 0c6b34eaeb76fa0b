/*
 * Launches MainActivity under Robolectric with the recording web view and checks the native side
 * of the page: the loaded URL, the bridge registered as "AndroidFunction", the 45-second load
 * watchdog and its bad-connection alert, server switching, location permission and fixes,
 * analytics identity, link and back-key handling, and pause and resume. Tests act as the page by
 * calling the bridge and read what the app told the page from the recorded scripts. Only INTERNET
 * is granted up front, so location tests grant ACCESS_FINE_LOCATION themselves before launching.
 */
package com.soldetix.scoot.scootandroidapp;

import static com.soldetix.scoot.scootandroidapp.RecordingWebView.launch;
import static com.soldetix.scoot.scootandroidapp.RecordingWebView.page;
import static com.soldetix.scoot.scootandroidapp.RecordingWebView.pageWasTold;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerLib;
import com.segment.analytics.Analytics;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installedPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    /**
     * The watchdog's alert is the only dialog these tests expect, so the latest dialog stands for
     * it.
     */
    private static boolean networkAlertShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void startLoadsThePageRegistersTheBridgeAndWaitsFortyFiveSecondsForIt() {
        MainActivity activity = launch();

        // The test resources point web_url at this local address.
        assertEquals("http://localhost:8080/", shadowOf(activity.mXWalkView).getLastLoadedUrl());
        assertSame(activity.myJavaScriptInterface, page(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullScreenSplash).getVisibility());
        // 44 s shows no alert and one more second does, so the watchdog fires at exactly 45 s.
        ShadowLooper.idleMainLooper(44, TimeUnit.SECONDS);
        assertFalse(networkAlertShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(networkAlertShowing());
    }

    @Test
    public void pageReadyStopsTheWatchdogAndGetsTheVersionAndAppsFlyerIdThenHidesTheSplash() {
        MainActivity activity = launch();

        page(activity).webPageIsReady();
        // A full 45 s after the ready call shows the watchdog was cancelled, not merely not yet
        // due.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);

        assertFalse(networkAlertShowing());
        // Version name "1.0" and code 1 are the test build's values.
        assertTrue(pageWasTold(activity, "androidAppVersion(\"1.0\",1)"));
        assertTrue(pageWasTold(activity, "sendAppsflyerUniqueIdToClient(\"" + AppsFlyerLib.getInstance().getAppsFlyerUID(app) + "\")"));
        page(activity).hideSplashScreen(0);
        assertEquals(View.GONE, activity.findViewById(R.id.fullScreenSplash).getVisibility());
    }

    @Test
    public void aLoadErrorShowsTheBadConnectionAlertWhoseRetryLoadsThePageAgain() {
        MainActivity activity = launch();
        // Loading another URL first proves the retry below loaded the page again rather than
        // leaving the old value.
        activity.mXWalkView.loadUrl("about:blank");

        shadowOf(activity.mXWalkView).getWebViewClient().onReceivedError(activity.mXWalkView,
                WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "http://localhost:8080/");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.bad_connection_title), shadowOf(alert).getTitle());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("http://localhost:8080/", shadowOf(activity.mXWalkView).getLastLoadedUrl());
    }

    @Test
    public void theAdminPageSavesAnotherServerAndTheActivityRestartsOnIt() {
        MainActivity activity = launch();

        page(activity).setServerBaseURL("http://localhost:9090/");

        // The new base is stored under SERVER_BASE_URL, and the restarted activity loads it rather
        // than web_url.
        assertEquals("http://localhost:9090/", activity.getSharedPreferences().getString("SERVER_BASE_URL", ""));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("http://localhost:9090/", shadowOf(restarted.mXWalkView).getLastLoadedUrl());
    }

    @Test
    public void withoutLocationPermissionThePageIsToldAndCanAskForIt() {
        MainActivity activity = launch();

        assertTrue(pageWasTold(activity, "androidHasLocationPermission(false)"));
        page(activity).locationServicesRequired();
        assertTrue(pageWasTold(activity, "androidShowLocationRequiredPopup("));
        page(activity).requestLocationPermission();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        page(activity).goToPermissionsSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.soldetix.scoot.scootandroidapp", settings.getDataString());
    }

    @Test
    public void withLocationPermissionGpsReachesTheListenerAndThePageReadsTheLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();
        assertTrue(pageWasTold(activity, "androidHasLocationPermission(true)"));
        // Before any fix the page gets the text "No Location".
        assertEquals("No Location", page(activity).getLocation());

        page(activity).initLocationManager();
        LocationManager manager = app.getSystemService(LocationManager.class);
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0) instanceof ScootLocationListener);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.1);
        shadowOf(manager).simulateLocation(fix);
        // A fix at 51.5, -0.1 reaches the page as "Lat:51.5\nLong:-0.1".
        assertEquals("Lat:51.5\nLong:-0.1", page(activity).getLocation());
    }

    @Test
    public void setUserIdIdentifiesTheUserToSegmentAndLogoutResetsIt() {
        MainActivity activity = launch();

        page(activity).setUserID(7);
        // The integer 7 reaches Segment as the string "7".
        assertEquals("7", Analytics.with(app).getAnalyticsContext().traits().userId());
        page(activity).userLoggedOut();
        assertNull(Analytics.with(app).getAnalyticsContext().traits().userId());
    }

    @Test
    public void externalLinksOpenInTheBrowserMapsOpenDirectionsAndBackIsEatenOnTheMap() {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(activity.mXWalkView).getWebViewClient();

        String external = "https://www.example.com/help?open=scoot-external";
        // A URL not on the app's server is handed to the browser with ACTION_VIEW, while one on
        // localhost:8080 stays in the page and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(activity.mXWalkView, external));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(external, browser.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(activity.mXWalkView, "http://localhost:8080/rides"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The argument becomes the daddr query of a Google Maps intent; with no argument daddr is
        // empty.
        page(activity).openMapsApp("51.5,-0.1");
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        assertEquals("51.5,-0.1", maps.getData().getQueryParameter("daddr"));
        page(activity).openMapsApp();
        assertEquals("", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("daddr"));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.mXWalkView.loadUrl("http://localhost:8080/#map");
        // On #map back is consumed; on #rides the down and up pair also return true, and the up
        // finishes the activity.
        assertTrue(activity.dispatchKeyEvent(back));
        activity.mXWalkView.loadUrl("http://localhost:8080/#rides");
        assertTrue(activity.dispatchKeyEvent(back));
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeThePageTimersRestartBluetoothAfterThirtySecondsAwayAndRestoreThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecordingWebView view = Shadow.extract(activity.mXWalkView);

        controller.pause();
        assertTrue(view.timersPaused);
        // 31000 ms is past the thirty seconds named in the test, so resume restarts Bluetooth.
        activity.onPauseTimeMillis -= 31000; // the app reads the wall clock
        assertFalse(pageWasTold(activity, "nativeDeviceSupportsBLE("));
        controller.resume();
        assertFalse(view.timersPaused);
        // False because this test never declares the BLE feature.
        assertTrue(pageWasTold(activity, "nativeDeviceSupportsBLE(false)"));

        MainActivity restored = controller.recreate().get();
        // The recreated activity loads no URL, so the page comes back from its saved state.
        assertNull(shadowOf(restored.mXWalkView).getLastLoadedUrl());
    }
}
