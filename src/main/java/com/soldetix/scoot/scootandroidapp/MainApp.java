package com.soldetix.scoot.scootandroidapp;

import android.app.Application;

import io.outbound.sdk.Outbound;

public class MainApp extends Application {

    private String webURLString;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the default page address. setWebURLString changes it only in memory and never
        // saves it.
        webURLString = getString(R.string.web_url);
        // This has to run before any Outbound call, because getInstance() returns null until init.
        Outbound.init(this, getString(R.string.outbound_api_key), getString(R.string.outbound_api_url));
    }

    // the page MainActivity loads; the admin page can point it at another server
    public String getWebURLString() {
        return webURLString;
    }

    public void setWebURLString(String theWebURLString) {
        webURLString = theWebURLString;
    }
}
