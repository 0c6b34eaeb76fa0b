package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id, the push service's token source, which can't be had here:
 * one random token, made on first use.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        // Never null here, unlike Firebase's.
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
