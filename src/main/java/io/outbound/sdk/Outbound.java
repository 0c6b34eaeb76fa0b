package io.outbound.sdk;

import android.app.Application;
import android.support.annotation.NonNull;

/**
 * The SDK's entry point: init once from the Application, then identify and log out users.
 */
public class Outbound {
    public static void init(@NonNull Application app, @NonNull String apiKey, @NonNull String apiUrl) {
        OutboundClient.init(app, apiKey, apiUrl);
    }

    /**
     * Before init, getInstance() is null, so identify and logout throw a NullPointerException.
     */
    public static void identify(@NonNull User user) {
        OutboundClient.getInstance().identify(user);
    }

    public static void logout() {
        OutboundClient.getInstance().logout();
    }
}
