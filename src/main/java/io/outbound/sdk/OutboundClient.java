/*
 * Sends the identified user, and later its push token, to the Outbound API as JSON POSTs on one
 * background thread. identify, logout and refreshFCMToken serialize the user into the pending
 * queue and schedule sendPending, which drains the queue in order. A request that fails with an
 * IOException stays at the head until a later drain, which updateConnectionStatus starts when a
 * connected network is reported. init must run before getInstance returns anything but null, and
 * identify sets and logout clears the shared current user.
 */
package io.outbound.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reports users and their push tokens to the Outbound API, one JSON POST each, off the main thread.
 * A request that can't be sent stays pending until the phone is connected again.
 */
public class OutboundClient {
    private static final String TAG = "io.outbound.sdk";
    private static OutboundClient instance;

    private final Context context;
    private final String apiKey;
    private final String apiUrl;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * One worker keeps requests in queue order and never runs two drains at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Each pending request is its path and its JSON body.
    private final Queue<String[]> pending = new ConcurrentLinkedQueue<String[]>();
    /**
     * One shared task: scheduling it several times only adds drains, and those after the first
     * find the queue empty.
     */
    private final Runnable sendPending = new Runnable() {
        public void run() {
            sendPending();
        }
    };
    @Nullable
    private User user;

    private OutboundClient(Context context, String apiKey, String apiUrl) {
        this.context = context;
        this.apiKey = apiKey;
        this.apiUrl = apiUrl;
    }

    static synchronized void init(@NonNull Context context, @NonNull String apiKey, @NonNull String apiUrl) {
        // The application context is kept so no Activity is held; a second init replaces the
        // instance and its queue.
        instance = new OutboundClient(context.getApplicationContext(), apiKey, apiUrl);
    }

    public static synchronized OutboundClient getInstance() {
        return instance;
    }

    void identify(@NonNull User user) {
        this.user = user;
        send("identify", user);
    }

    void logout() {
        if (user != null) {
            // Sent with the registered user before it is forgotten; with nobody identified logout
            // does nothing.
            send("gcm/disable", user);
            user = null;
        }
    }

    public void refreshFCMToken() {
        if (user != null) {
            user.setGcmToken(FirebaseInstanceId.getInstance().getToken());
            send("gcm/register", user);
        }
    }

    public void updateConnectionStatus() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            executor.execute(sendPending);
        }
    }

    private void send(String path, User user) {
        // The body is fixed here, so a later setGcmToken doesn't change requests already queued.
        pending.add(new String[] { path, gson.toJson(user) });
        executor.execute(sendPending);
    }

    private void sendPending() {
        String[] request;
        // peek, not poll: a request leaves the queue only after a response, so a failed one is
        // first in line next time.
        while ((request = pending.peek()) != null) {
            try {
                // The path is appended as is, so apiUrl must end with its own separator.
                HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + request[0]).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-Outbound-Key", apiKey);
                OutputStream body = connection.getOutputStream();
                body.write(request[1].getBytes(StandardCharsets.UTF_8));
                body.close();
                int status = connection.getResponseCode();
                connection.disconnect();
                // 200 or 204 give 2 and pass; 404 gives 4, is logged, and is still removed below,
                // never retried.
                if (status / 100 != 2) {
                    Log.w(TAG, "Outbound API answered " + status + " to " + request[0]);
                }
                pending.remove();
            } catch (IOException e) {
                Log.i(TAG, "Not sent, kept until connected: " + request[0] + ": " + e.getMessage());
                // Ends the drain so later requests wait behind the failed one and keep their
                // order.
                return;
            }
        }
    }
}
