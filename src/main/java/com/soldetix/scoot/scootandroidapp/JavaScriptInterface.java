package com.soldetix.scoot.scootandroidapp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.xwalk.core.JavascriptInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/*
    The page's bridge, registered with the web view as "AndroidFunction": the page's calls are
    handed on to MainActivity, and the page hands over the unlock codes that the server enciphered.
*/
public class JavaScriptInterface {

    /**
     * The standard Bluetooth descriptor that a client writes to switch notifications on for a
     * characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final MainActivity mActivity;

    // enciphered unlock commands, one AES block each, oldest first; each is written once
    public final List<byte[]> bluetoothUnlockCommands = Collections.synchronizedList(new ArrayList<byte[]>());

    JavaScriptInterface(MainActivity activity) {
        mActivity = activity;
    }

    // the page hands over one enciphered unlock code as hex text
    @JavascriptInterface
    public void addEncipheredCode(String hexCode) {
        // Each byte takes two hex characters, so 32 characters give one 16-byte block. A trailing
        // odd character is dropped, and a non-hex pair throws back into the page's call.
        byte[] code = new byte[hexCode.length() / 2];
        for (int i = 0; i < code.length; i++) {
            code[i] = (byte) Integer.parseInt(hexCode.substring(2 * i, 2 * i + 2), 16);
        }
        // The code is added before the check so that it counts toward the minimum.
        bluetoothUnlockCommands.add(code);
        checkLengthOfEncipheredCodes();
    }

    // once the scooter is known and enough codes are held, look for it over Bluetooth
    public void checkLengthOfEncipheredCodes() {
        Timber.d("> checkLengthOfEncipheredCodes: " + bluetoothUnlockCommands.size());
        // -1 means no scooter has been chosen yet. Every code added after the minimum is reached
        // calls initializeBluetooth(false) again.
        if (mActivity.getScooterPhysicalID() != -1
                && bluetoothUnlockCommands.size() >= MainActivity.MINIMUM_ENCIPHERED_CODES_BEFORE_LOAD) {
            mActivity.initializeBluetooth(false);
        }
    }

    // listen to the scooter's packets, then send it the oldest unlock code
    public void subscribeToPacketStreamFromCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Turning notification on locally only routes the packets to the callback. The descriptor
        // write is what asks the scooter to send them.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // Without the descriptor, notification is enabled on the phone's side only.
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        // remove(0) takes the oldest code, so no code is written twice. An empty list writes
        // nothing.
        if (!bluetoothUnlockCommands.isEmpty()) {
            characteristic.setValue(bluetoothUnlockCommands.remove(0));
            gatt.writeCharacteristic(characteristic);
        }
    }

    @JavascriptInterface
    public void setScooterPhysicalID(int theScooterPhysicalID) {
        mActivity.setScooterPhysicalID(theScooterPhysicalID);
    }

    @JavascriptInterface
    public int getScooterPhysicalID() {
        return mActivity.getScooterPhysicalID();
    }

    @JavascriptInterface
    public void webPageIsReady() {
        mActivity.webPageIsReady();
    }

    @JavascriptInterface
    public void hideSplashScreen(int delay) {
        mActivity.hideSplashScreen(delay);
    }

    @JavascriptInterface
    public void setServerBaseURL(String baseURL) {
        mActivity.setServerBaseURL(baseURL);
    }

    @JavascriptInterface
    public void setUserID(int user_id) {
        mActivity.setUserID(user_id);
    }

    @JavascriptInterface
    public void userLoggedOut() {
        mActivity.userLoggedOut();
    }

    @JavascriptInterface
    public void userIsOnMap(boolean isOnMap) {
        mActivity.userIsOnMap(isOnMap);
    }

    @JavascriptInterface
    public void openMapsApp() {
        mActivity.openMapsApp();
    }

    @JavascriptInterface
    public void openMapsApp(String destinationCoordString) {
        mActivity.openMapsApp(destinationCoordString);
    }

    @JavascriptInterface
    public void requestLocationPermission() {
        mActivity.requestLocationPermission();
    }

    @JavascriptInterface
    public void goToPermissionsSettings() {
        mActivity.goToPermissionsSettings();
    }

    @JavascriptInterface
    public void locationServicesRequired() {
        mActivity.locationServicesRequired();
    }

    @JavascriptInterface
    public void locationServicesNotRequired() {
        mActivity.locationServicesNotRequired();
    }

    @JavascriptInterface
    public void initLocationManager() {
        mActivity.initLocationManager();
    }

    // a Location can't cross to the page: it gets the text
    @JavascriptInterface
    public String getLocation() {
        return mActivity.updateWithNewLocation(mActivity.getLocation());
    }
}
