package io.fabric.sdk.android;

/**
 * Stand-in for Fabric, the crash-reporting service's kit host, which can't be had here. Nothing in
 * the app starts it, so it is never initialized.
 */
public class Fabric {
    public static boolean isInitialized() {
        return false;
    }
}
