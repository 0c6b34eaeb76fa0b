/*
 * Drives MainActivity's Bluetooth unlock path end to end under Robolectric: the page's bridge
 * calls set the scooter and hand over a code, a scan result is delivered by hand, the GATT shadow
 * connects and discovers two services, and notifications are fired into the activity's callback.
 * Each test checks what reached the scooter and what the page was told through the recorded
 * scripts. The setup grants permissions and switches Bluetooth on before the activity is built, so
 * the scan can start as soon as both the scooter ID and a code are known.
 */
package com.soldetix.scoot.scootandroidapp;

import static com.soldetix.scoot.scootandroidapp.RecordingWebView.page;
import static com.soldetix.scoot.scootandroidapp.RecordingWebView.pageWasTold;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BluetoothUnlockTest {
    /**
     * 32 hex characters, so addEncipheredCode makes one 16-byte block, 0x00 through 0xff.
     */
    private static final String CODE = "00112233445566778899aabbccddeeff";
    /**
     * The address both the scan result and the connection notice use, so they meet on one device.
     */
    private static final String SCOOTER = "00:11:22:33:44:55";
    /**
     * The standard Client Characteristic Configuration descriptor, whose value turns notifications
     * on.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before every test, so each gets a fresh activity built through create, start and resume
     * with BLE present and the adapter on.
     */
    @Before
    public void aPhoneWithBluetoothOnAndThePermissionsGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Hands one result to the activity's scan callback, then idles the main looper so the work it
     * posted, such as connecting, runs before returning.
     */
    private BluetoothDevice scanFinds(String name) {
        BluetoothDevice device = adapter.getRemoteDevice(SCOOTER);
        shadowOf(device).setName(name);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        return device;
    }

    /**
     * Every characteristic gets the configuration descriptor so subscribing has something to write
     * to.
     */
    private static BluetoothGattService service(String uuid, String characteristicUuid, int properties) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(characteristicUuid), properties, 0);
        characteristic.setValue(new byte[] { 1 });
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return service;
    }

    private BluetoothGatt connectToScooter42() {
        return connectToScooter42(0);
    }

    /** The page asks for scooter 42 with one code; "Scoot 42" is found, connects and shows its services. */
    private BluetoothGatt connectToScooter42(int alsoReadable) {
        page(activity).setScooterPhysicalID(42);
        page(activity).addEncipheredCode(CODE);
        scanFinds("Scoot 42");
        BluetoothGatt gatt = activity.mBlueToothGatt;
        shadowOf(gatt).addDiscoverableService(service("00001801-0000-1000-8000-00805f9b34fb",
                "00002a05-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE | alsoReadable));
        shadowOf(gatt).addDiscoverableService(service("e6bf0e04-c261-4a6d-b5bc-8810cf6f7617",
                "c725b607-f5e8-4f82-97fd-2e8d5f3eee0d",
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | alsoReadable));
        shadowOf(gatt).notifyConnection(SCOOTER);
        return gatt;
    }

    /**
     * Puts the packet on the activity's command characteristic and fires the callback a
     * notification would.
     */
    private void scooterSends(BluetoothGatt gatt, byte... packet) {
        activity.mScootCommandCharacteristic.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, activity.mScootCommandCharacteristic);
    }

    @Test
    public void thePageUnlocksScooter42WithItsCodeAndGetsItsDataPackets() {
        BluetoothGatt gatt = connectToScooter42();

        assertTrue(pageWasTold(activity, "nativeDeviceSupportsBLE(true)"));
        assertTrue(pageWasTold(activity, "bluetoothIsConnected()"));
        // Subscribing wrote the oldest code, removed from the queue, which is why the list is
        // empty below.
        assertArrayEquals(new byte[] { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
                (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff }, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, activity.mScootCommandCharacteristic
                .getDescriptor(CLIENT_CONFIG).getValue());
        assertTrue(activity.myJavaScriptInterface.bluetoothUnlockCommands.isEmpty());

        // unlocked, by phone, connection 1, speed 0, battery 0x12C0 cV, packet 0x0201, scooter 42
        scooterSends(gatt, (byte) 20, (byte) 1, (byte) 3, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0xC0, (byte) 0x12,
                (byte) 0x01, (byte) 0x02, (byte) 42, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        // Battery bytes 0xC0, 0x12 read low byte first give 0x12C0 = 4800, and 0x01, 0x02 give
        // 0x0201 = 513 packets.
        assertTrue(pageWasTold(activity, "nativeScooterStatusPacketReceived('{ \"length\":20, \"cmd\":1, \"state\":3, \"reason\":1,"
                + " \"connection_state\":1, \"speed\":0, \"battery\":4800, \"packet_count\":513 }')"));
    }

    @Test
    public void theLinkStaysUpAfterDiscoveryAndWhenTheScooterDropsItANewClientReplacesTheClosedOne() {
        // With READ added, discovery must not end the link and the scan must have stopped.
        BluetoothGatt gatt = connectToScooter42(BluetoothGattCharacteristic.PROPERTY_READ);
        assertFalse(pageWasTold(activity, "bluetoothIsDisconnected()"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // The drop is followed by a new scan result; the old client must be closed and replaced,
        // not reused.
        shadowOf(gatt).notifyDisconnection(SCOOTER);
        scanFinds("Scoot 42");
        assertTrue(shadowOf(gatt).isClosed());
        assertNotSame(gatt, activity.mBlueToothGatt);
    }

    /**
     * A full-length packet of command 15, a 1-byte, a 12-byte and a 4-byte command 9 packet: none
     * may produce a status call to the page.
     */
    @Test
    public void statusShortAndUnknownPacketsSendNothingToThePage() {
        BluetoothGatt gatt = connectToScooter42();

        byte[] status = new byte[20];
        status[0] = 20;
        status[1] = 15;
        scooterSends(gatt, status);
        scooterSends(gatt, (byte) 1);
        scooterSends(gatt, (byte) 12, (byte) 1, (byte) 3, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        scooterSends(gatt, (byte) 4, (byte) 9, (byte) 0, (byte) 0);
        assertFalse(pageWasTold(activity, "nativeScooterStatusPacketReceived("));
    }

    @Test
    public void withoutACodeOrTheScooterNameNothingConnects() {
        // An ID alone starts no scan, and with a code the name must still match the ID: "Scoot 41"
        // gives no GATT client.
        page(activity).setScooterPhysicalID(42);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        page(activity).addEncipheredCode(CODE);
        scanFinds("Scoot 41");
        assertNull(activity.mBlueToothGatt);
    }

    @Test
    public void aPhoneWithoutBleIsToldSo() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);

        page(activity).setScooterPhysicalID(42);
        page(activity).addEncipheredCode(CODE);

        assertTrue(pageWasTold(activity, "nativeDeviceSupportsBLE(false)"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aTouchAfterTheScanTimesOutScansAgain() {
        page(activity).setScooterPhysicalID(42);
        page(activity).addEncipheredCode(CODE);
        // Thirty seconds on the main looper let the scan time out and unregister its callback.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void destroyDisconnectsAndClosesWithoutLookingForTheScooterAgain() {
        BluetoothGatt gatt = connectToScooter42();

        // Destroy must close the link and tell the page, yet the disconnection must not start a
        // new scan.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(pageWasTold(activity, "bluetoothIsDisconnected()"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
