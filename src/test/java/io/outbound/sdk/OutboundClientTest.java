/*
 * Robolectric tests that drive the Outbound SDK against a local HTTP stub and compare the exact
 * request lines it receives. Setup points the SDK at a port that is free at that moment and
 * empties the stub's shared queue. A test starts the stub on that port only once it wants sends to
 * succeed, and teardown stops it. Expected lines follow the stub's format "METHOD path key=...
 * body", and the push token comes from the same instance id singleton the SDK reads.
 */
package io.outbound.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.soldetix.scoot.scootandroidapp.JavaScriptInterface;
import com.soldetix.scoot.scootandroidapp.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import outboundapi.OutboundApiStub;

@RunWith(RobolectricTestRunner.class)
public class OutboundClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer api;
    private int port;

    @Before
    public void theClientPointsAtAFreeLocalPort() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Port 0 lets the system pick a free port; the socket closes at once so that
        // OutboundApiStub.start can bind the same port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Outbound.init(app, "outbound-api-key", "http://localhost:" + port + "/");
        // The queue is static and outlives each test, so clearing it keeps requests left over from
        // an earlier test from satisfying this one.
        OutboundApiStub.received.clear();
    }

    @After
    public void stopTheApi() {
        if (api != null) {
            api.stop(0);
        }
    }

    /**
     * Waits up to ten seconds and gives null on timeout, so a missing request fails the
     * assertEquals instead of blocking the test.
     */
    private static String received() throws InterruptedException {
        return OutboundApiStub.received.poll(10, TimeUnit.SECONDS);
    }

    /**
     * The token is read from the shared FirebaseInstanceId singleton, which makes one token per
     * run, so it matches the token the SDK sent.
     */
    private static String user7(String path) {
        return "POST " + path + " key=outbound-api-key {\"user_id\":\"7\",\"gcm_token\":\"" + FirebaseInstanceId.getInstance().getToken() + "\"}";
    }

    @Test
    public void theUserIdThatThePageSetsReachesTheApiWithThePushToken() throws Exception {
        api = OutboundApiStub.start(port);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((JavaScriptInterface) shadowOf(activity.mXWalkView).getJavascriptInterface("AndroidFunction")).setUserID(7);

        assertEquals(user7("/identify"), received());
    }

    @Test
    public void anIdentifyThatCannotBeSentGoesOnTheNextConnectivityChange() throws Exception {
        Outbound.identify(new User.Builder().setUserId("7").build());
        // Waits until the SDK writes a log line under its tag, taken as the sign that the first
        // attempt ran while nothing listened on the port.
        while (ShadowLog.getLogsForTag("io.outbound.sdk").isEmpty()) {
            Thread.sleep(10);
        }

        api = OutboundApiStub.start(port);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the connectivity broadcast reaches the SDK's receiver before the
        // test waits for the request.
        ShadowLooper.idleMainLooper();

        // This expected body has no gcm_token, unlike the lines built by user7.
        assertEquals("POST /identify key=outbound-api-key {\"user_id\":\"7\"}", received());
    }

    @Test
    public void aTokenRefreshIsReportedForTheIdentifiedUserAndNotAfterLogout() throws Exception {
        api = OutboundApiStub.start(port);
        User user = new User.Builder().setUserId("7").build();
        Outbound.identify(user);
        // Takes the identify request off the queue so the next received() sees the register
        // request.
        received();

        Robolectric.buildService(InstanceIdService.class).create().startCommand(0, 1);
        assertEquals(user7("/gcm/register"), received());
        Outbound.logout();
        assertEquals(user7("/gcm/disable"), received());
        Robolectric.buildService(InstanceIdService.class).create().startCommand(0, 2);
        // After logout, a second token refresh must send nothing within one second.
        assertNull(OutboundApiStub.received.poll(1, TimeUnit.SECONDS));
    }
}
