package com.soldetix.scoot.scootandroidapp;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import org.xwalk.core.XWalkView;

public class ScootLocationListener implements LocationListener{

    private XWalkView mXWalkView;

    /**
     * Keeps the view passed in; the listener does not create it.
     */
    public ScootLocationListener(XWalkView wv) {
        mXWalkView = wv;
    }

    @Override
    public void onLocationChanged(Location locFromGps) {
        // called when the listener is notified with a location update from the GPS
        stringForLocation(locFromGps);
        // Logs the full Location on every update. A null location would throw here.
        System.out.println("LOCATIONS: onLocationChanged:\n" + locFromGps.toString());

    }

    @Override
    public void onProviderDisabled(String provider) {
        // called when the GPS provider is turned off (user turning off the GPS on the phone)
        System.out.println("LOCATIONS: onProviderDisabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // called when the GPS provider is turned on (user turning on the GPS on the phone)
        System.out.println("LOCATIONS: onProviderEnabled");

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // called when the status of the GPS provider changes
        System.out.println("LOCATIONS: onStatusChanged");

    }

    /**
     * Returns "No Location" for null, otherwise latitude and longitude on two lines, e.g.
     * "Lat:1.5\nLong:2.0".
     */
    public String stringForLocation(Location location) {
        String latLongString = "No Location";
        if (location != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            latLongString = "Lat:" + lat + "\nLong:" + lng;
        }
        return latLongString;
    }

}
