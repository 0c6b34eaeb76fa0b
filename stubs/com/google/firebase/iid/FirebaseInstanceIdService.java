package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's token-refresh service, which can't be had here: the push service starts
 * it with com.google.firebase.INSTANCE_ID_EVENT when the token changes, and it calls onTokenRefresh.
 */
public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
