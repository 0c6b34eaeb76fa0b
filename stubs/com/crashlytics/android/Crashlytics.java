package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting service, which can't be had here: it takes the user
 * id and reports nothing.
 */
public class Crashlytics {
    public static void setUserIdentifier(String identifier) {
    }
}
