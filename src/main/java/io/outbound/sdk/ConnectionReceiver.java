/*
 * Broadcast receiver that logs each delivered intent and then asks the OutboundClient singleton to
 * recheck its connection status.
 */
package io.outbound.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

public class ConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        Log.i("io.outbound.sdk", "Connected status changed.");
        OutboundClient.getInstance().updateConnectionStatus();
    }
}
