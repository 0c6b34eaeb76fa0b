/*
 * Hosts the app's web interface in a Crosswalk XWalkView and bridges it to native Bluetooth LE,
 * location, analytics and settings features. The page calls in through the object registered as
 * "AndroidFunction", and native code answers by loading "javascript:" URLs that call a page
 * function only if it is defined. For Bluetooth, a scooter id must be set first; a scan then looks
 * for a device named after that id, connects over GATT, finds the command characteristic and hands
 * it to the JavaScript interface, and parsed notification packets go back to the page as JSON.
 * Shared flags for connecting, scanning and explicit disconnects decide when touches, resumes and
 * dropped links start a new scan. A 45-second timer shows a retry dialog unless the page reports
 * that it is ready.
 */
package com.soldetix.scoot.scootandroidapp;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.segment.analytics.Analytics;

import io.fabric.sdk.android.Fabric;
import io.outbound.sdk.Outbound;
import io.outbound.sdk.User;

import java.util.List;
import java.util.UUID;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import timber.log.Timber;

/**
 * Most public methods here are called by the page through the JavaScript interface, so they post
 * any view work to the UI thread instead of assuming the caller's thread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate before the page loads; the GATT callbacks read its
     * bluetoothUnlockCommands list and pass it the characteristic, so it must exist before any
     * Bluetooth callback arrives.
     */
    public JavaScriptInterface myJavaScriptInterface;
    /**
     * Carries every native-to-page message through load("javascript:..."), and each such call is
     * posted to the UI thread.
     */
    public XWalkView mXWalkView;
    /**
     * Full-screen splash view, shown at startup and hidden when the page asks.
     */
    View _splashContainer;

    public BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Built once in onCreate; dismissing it reloads the page, while hide() only removes it from
     * the screen.
     */
    private AlertDialog networkErrorAlert;
    /**
     * Posted 45 seconds after each page load, and shows the dialog only if it is not already
     * visible.
     */
    private Runnable showNetworkErrorAlert;

    /**
     * Name of the private preferences file that holds the SERVER_BASE_URL override.
     */
    private final String PREFERENCE_FILE_KEY =  "com.scoot.scootapp.PREFERENCE_FILE_KEY";
    /**
     * Also used as the request code when the app-settings screen is opened from
     * goToPermissionsSettings.
     */
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 123;
    private final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 124;
    /**
     * Request code for the system dialog that asks the user to turn Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * The single GATT client owned by this activity; it is closed before any new connection and
     * set to null only by closeBLE.
     */
    public  BluetoothGatt       mBlueToothGatt;
    public  BluetoothGattService mScootBleService;
    public  BluetoothGattCharacteristic mScootCommandCharacteristic;
    /**
     * The device whose advertised name matched "Scoot <id>" during the last scan.
     */
    public  BluetoothDevice     ourDevice;

    /**
     * Holds only the scan timeout; scanLeDevice clears every pending callback before posting a new
     * one, so at most one timeout is pending.
     */
    private Handler             mHandler = new Handler();

    /**
     * Service UUID looked up by getService once discovery finishes.
     */
    private UUID                scootBleUUID = UUID.fromString("e6bf0e04-c261-4a6d-b5bc-8810cf6f7617");

    /**
     * UUID of the characteristic inside that service that carries commands and notifications.
     */
    private UUID                scootCommandCharacteristicUuid = UUID.fromString("c725b607-f5e8-4f82-97fd-2e8d5f3eee0d");
    private UUID[]              scootBleUUIDArray = new UUID[] { scootBleUUID };
    /**
     * 30,000 ms: a scan that finds nothing stops itself after this long.
     */
    private static final long   SCAN_PERIOD = 30*1000; // in milliseconds
    private final boolean       DEBUG_LOOK_FOR_SCOOT_XXXXXX = false;
    /**
     * -1 means no scooter is chosen; reconnectBLE and the automatic rescan after a dropped link
     * both require a real id, and the scan matches names such as "Scoot 42" for id 42.
     */
    public  int                 scooterPhysicalId = -1;
    public static final int     MINIMUM_ENCIPHERED_CODES_BEFORE_LOAD = 1;

    /**
     * These two flags together stop reconnectBLE from starting a second scan while one is running
     * or a link is up.
     */
    private boolean             isCurrentlyConnectedToBluetooth = false;
    private boolean             isCurrentlyScanningBluetooth = false; // set in scanLeDevice
    /**
     * Both denial flags track the outcome of the latest permission check.
     */
    private boolean             userDeniedLocationServices = false;
    private boolean             userDeniedLocationServicesWithDontAskAgain = false;
    /**
     * Switched on and off by the page through locationServicesRequired and
     * locationServicesNotRequired.
     */
    private boolean             locationServicesIsCurrentlyRequired = false;

    /**
     * Set just before disconnect() so that the resulting STATE_DISCONNECTED callback does not
     * start a new scan; cleared again on every successful connection.
     */
    private boolean             we_explicitly_called_disconnect = false;

    private boolean             userIsOnMap = true; // first map visted after app loads "counts" really

    /**
     * Stays 0 until the first pause, which keeps onResume from treating the first launch as a long
     * absence.
     */
    long                        onPauseTimeMillis = 0;

    /**
     * The listener and manager are created lazily by initLocationManager and then kept for the
     * activity's lifetime.
     */
    private ScootLocationListener locationListener;
    private LocationManager locationManager;

    /**
     * Runs the delayed network-error dialog; clearNetworkAlertTimer removes its pending callbacks.
     */
    private Handler alertDialogHandler = new Handler();

    /**
     * Connection runs on the main looper; any earlier GATT client is closed first so two clients
     * never hold the device, and autoConnect is false so it makes one direct attempt instead of
     * waiting in the background.
     */
    private void bleConnectToFoundDevice() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                if (ourDevice != null) {
                    if (mBlueToothGatt != null) {
                        mBlueToothGatt.close();
                    }
                    mBlueToothGatt = ourDevice.connectGatt(getApplicationContext(), false, gattCallback);
                }
            }
        });
    }

    /**
     * Scan results can arrive off the main thread, so the name check and the connect are moved
     * onto the UI thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String name = device.getName();
                    // With scooterPhysicalId 42, only a device advertising exactly "Scoot 42"
                    // matches; devices with no name are skipped.
                    String nameToLookFor = "Scoot " + scooterPhysicalId;
                    if (DEBUG_LOOK_FOR_SCOOT_XXXXXX && name != null && name.equals(nameToLookFor)) {
                        ourDevice = device;
                        scanLeDevice(false);
                        bleConnectToFoundDevice();
                    } else if (!DEBUG_LOOK_FOR_SCOOT_XXXXXX && name != null && name.equals(nameToLookFor)) {
                        ourDevice = device;
                        // Scanning stops before connecting, so later advertisements from the same
                        // device do not start more connection attempts.
                        scanLeDevice(false);
                        bleConnectToFoundDevice();
                    }
                }
            });
        }
    };
    /*
    BLE
    */
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    Timber.d("onConnectionStateChangeStatus" + status);
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            Timber.d("gattCallbackSTATE_CONNECTED");
                            isCurrentlyConnectedToBluetooth = true;
                            we_explicitly_called_disconnect = false;
                            // Service discovery completes later in onServicesDiscovered, where the
                            // command characteristic is found.
                            gatt.discoverServices();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mXWalkView.load("javascript:if (window.bluetoothIsConnected !== undefined) {bluetoothIsConnected();}", null);
                                }
                            });
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Timber.d("> gattCallbackSTATE_DISCONNECTED");
                            isCurrentlyConnectedToBluetooth = false;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mXWalkView.load("javascript:if (window.bluetoothIsDisconnected !== undefined) {bluetoothIsDisconnected();}", null);
                                }
                            });

                            // Rescans only when the link dropped without a call to disconnectBLE
                            // and a scooter is still chosen, such as when it goes out of range;
                            // the scan then runs for up to 30 seconds.
                            if ( (!we_explicitly_called_disconnect) && (scooterPhysicalId != -1) ) {
                                Timber.d("> about to scanLeDevice.7 :" + scooterPhysicalId);
                                scanLeDevice(true);
                            }
                            break;
                        default:
                            Timber.d("gattCallbackSTATE_OTHER");
                            break;
                    }

                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    List<BluetoothGattService> services;
                    services = gatt.getServices();
                    Timber.d("onServicesDiscovered" + services.toString());  //Prints out all available services
                    try {
                        // Reads the first characteristic of the second listed service, whose
                        // result is only logged in onCharacteristicRead; with fewer than two
                        // services, or none under index 1, it returns before the scooter service
                        // is even looked up.
                        gatt.readCharacteristic(services.get(1).getCharacteristics().get(
                                0));
                    } catch (IndexOutOfBoundsException iobe){
                        Log.d("BLE","ERROR - caught IndexOutOfBoundsException while trying to read services array");
                        return;
                    }

                    // Looked up by UUID rather than by position, so the order of the service list
                    // does not matter here.
                    mScootBleService = gatt.getService(scootBleUUID);

                    if (mScootBleService == null) {
                        Timber.d("> onServicesDiscovered but mScootBleService is null");
                        return;
                    }

                    mScootCommandCharacteristic = mScootBleService.getCharacteristic(scootCommandCharacteristicUuid);
                    if (mScootCommandCharacteristic == null) {
                        return;
                    }

                    int charaProp = mScootCommandCharacteristic.getProperties();
                    Timber.d("> characteristic properites: " + charaProp);

                    Timber.d("IT WORKED AND our service is "+ mScootBleService.toString()); //prints out class name info
                    Timber.d("our Gatt is: "+mBlueToothGatt.toString());
                    Timber.d("our scoot command characteristic: "+mScootCommandCharacteristic.toString());

                    // After this call, notifications from the characteristic arrive in
                    // onCharacteristicChanged.
                    myJavaScriptInterface.subscribeToPacketStreamFromCharacteristic(mBlueToothGatt, mScootCommandCharacteristic);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    Timber.d("onCharacteristicRead" + characteristic.toString());
                }


                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
                    Log.d("BLE","> onCharacteristicChanged cmds length:" + myJavaScriptInterface.bluetoothUnlockCommands.size());

                    byte[] the_packet_bytes = characteristic.getValue();
                    parseScootPacket(the_packet_bytes);

                }
            };

    /**
     * Latest packets of each kind; each new packet replaces the previous object.
     */
    ScootDataPacket_v1 m_DataPacket = null;
    ScootStatusPacket_v1 m_StatusPacket = null;

    /**
     * Packet layout as read here: byte 0 length, byte 1 command id, byte 2 state, byte 3 reason,
     * then little-endian 16-bit pairs for connection state (4-5), speed (6-7), battery (8-9) and
     * packet count (10-11).
     */
    private void parseScootPacket(byte [] bytes) {
        if (bytes == null || bytes.length < 2) {
            Timber.d("> ! Packet too short to read type");
            return;
        }
        // The command id decides the packet type; status packets are stored but not forwarded to
        // the page.
        switch(bytes[1]) { // ID
            case ScootDataPacket_v1.BLE_CMD_STATUSPKT:
                m_StatusPacket = new ScootStatusPacket_v1(bytes, 0);
                break;
            case ScootDataPacket_v1.BLE_CMD_DATAPKT:
                // Data packets under 13 bytes are logged and dropped, which also keeps the reads
                // below, up to index 11, in range.
                if (bytes.length < 13) {
                    Timber.d("> ! Data packet too short: " + bytes.length);
                    break;
                }
                m_DataPacket = new ScootDataPacket_v1(bytes, 0);

                // The decoded state name is only logged here; the page receives the raw state
                // number in the JSON below.
                if(m_DataPacket.stateToString().equals("Locked")) {
                    android.util.Log.d("BLE","> Locked");
                    //todo: MOVE STATE OUT OF UI THREAD
                }
                else if(m_DataPacket.stateToString().equals("Unlocked")) {
                    android.util.Log.d("BLE","> Unlocked");
                    //todo: MOVE STATE OUT OF UI THREAD
                    //TODO: in here somewhere we should do if(currentStateIsLocked) currentStateIsLocked=false; and update UI accordingly
                }else if(m_DataPacket.stateToString().equals("Unlocked pre-fwd-enb")) {
                    android.util.Log.d("BLE","> Unlocked pre-fwd-enb");
                }else if(m_DataPacket.stateToString().equals("Starting up")) {
                    android.util.Log.d("BLE","> Starting up");
                }else if(m_DataPacket.stateToString().equals("Shutting down")) {
                    android.util.Log.d("BLE","> Shutting down");
                }else if(m_DataPacket.stateToString().equals("Error")) {
                    android.util.Log.d("BLE","> Error");
                    android.util.Log.d("BLE","> reason: " + m_DataPacket.reasonToString());
                }

                // The low byte is masked to 0..255 while the high byte keeps its sign: bytes
                // 4=0x2C and 5=0x01 give 256+44=300, and 4=0x00 with 5=0xFF gives -256.
                int nConnectionState = (bytes[5]*256)+(bytes[4] & 0xFF);
                int nSpeed = (bytes[7]*256)+(bytes[6] & 0xFF);
                int nBattery = (bytes[9]*256)+(bytes[8] & 0xFF);
                int nPacketCount = (bytes[11]*256)+(bytes[10] & 0xFF);

                // Every field is a number, so no quoting is needed; with length 13, cmd 2, state
                // 1, reason 0 the string starts "{ "length":13, "cmd":2, "state":1, "reason":0,
                // ...".
                final String packetAsJSON = "{ "
                        +"\"length\":"+bytes[0]
                        +", \"cmd\":"+bytes[1]
                        +", \"state\":"+bytes[2]
                        +", \"reason\":"+bytes[3]
                        +", \"connection_state\":"+nConnectionState
                        +", \"speed\":"+nSpeed
                        +", \"battery\":"+nBattery
                        +", \"packet_count\":"+nPacketCount
                        +" }";
                // send to webview
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The JSON is passed inside single quotes as a string, so the page
                        // function receives text it must parse itself.
                        mXWalkView.load("javascript:if (window.nativeScooterStatusPacketReceived !== undefined) {nativeScooterStatusPacketReceived('"+packetAsJSON+"');}", null);
                    }
                });
                break;
            default:
                // Unknown command ids are logged along with the whole packet in hex for diagnosis.
                Timber.d("> ! Unknown packet type received: " + bytes[1]);
                Timber.d("> ! RAW: " + ScootAdV1.bytesToHex(bytes));

                break;
        }
    }

    /*
        OVERRIDDEN LIFECYCLE FUNCTIONS
    */
    @Override
    public void onPause() {
        // The pause time is taken first; onResume uses it to measure how long the app was away.
        onPauseTimeMillis = System.currentTimeMillis();

        super.onPause();

        Timber.d("=== onPause === " + scooterPhysicalId);

        // Stops the page's JavaScript timers and tells the view it is hidden while the activity is
        // in the background.
        mXWalkView.pauseTimers();
        mXWalkView.onHide();
    }
    
    @Override
    public void onResume() {
        // The permission check here also reports the result to the page; Bluetooth is set up again
        // only after a pause of more than 30 seconds with no GATT client.
        super.onResume();

        Timber.d("=== onResume === " + scooterPhysicalId);

        if (mXWalkView == null) {
            Timber.d("! mXWalkView is null !");
        }

        mXWalkView.resumeTimers();

        mXWalkView.onShow();

        Timber.d("LOCATIONS: onResume about to check permissions");
        if (hasPermissionLocation(true)) {
            Timber.d("LOCATIONS: onResume has permissions");
            if (locationServicesIsCurrentlyRequired) {
            }
            // Paused at t and resumed at t+45,000 ms gives 45,000 > 30,000, so initialization runs
            // when no GATT client exists.
            if (onPauseTimeMillis != 0 && System.currentTimeMillis() - onPauseTimeMillis > 30000) {
                if (mBlueToothGatt == null) {
                    initializeBluetooth(false); // todo: this isn't quite what is wanted. we actually want, if we are still connected, maybe NOTHING?
                }
            }
        }
    }
    
    /**
     * Each object is built once; GPS updates are registered only in the same pass that creates the
     * manager, and only if location permission is held at that moment.
     */
    public void initLocationManager() {
        Timber.d("LOCATIONS: initLocationManager");
        if (locationListener == null) {
            Timber.d("LOCATIONS: creating locationListener");
            locationListener = new ScootLocationListener(mXWalkView);
        }
        if (locationManager == null) {
            Timber.d("LOCATIONS: creating locationManager");
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (hasPermissionLocation(false)) {
                // A minimum time and distance of 0 pass every GPS fix to the listener, which holds
                // a reference to the web view.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
        }
    }

    private boolean getGPSStatus() {
        // Reads the list of allowed location providers and reports whether it names "gps"; a null
        // setting counts as an empty list and gives false.
        String provider = Settings.System.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // if gps is enabled
        if(provider == null) { provider = ""; }
        Timber.d("LOCATIONS: " + provider);
        return provider.contains("gps");
    }
    
    @Override
    public void onDestroy() {
        // Both calls post their GATT work to the main looper in this order, so disconnect() runs
        // before close().
        super.onDestroy();
        System.out.print("=== onDestroy ===");

        disconnectBLE();
        closeBLE();
    }

    @Override
    public void onStop() {
        // Cancels the pending error dialog so it does not appear while the activity is not
        // visible.
        super.onStop();
        Timber.d("=== onStop ===");
        clearNetworkAlertTimer();
    }

    // seperated from onCreate so we can load initial web view from multiple places now
    private void loadWebViewWithHandler() {
        // The 45-second timer is armed before the load starts; webPageIsReady, onStop or a load
        // error cancel it, and each call adds another pending runnable.
        alertDialogHandler.postDelayed(showNetworkErrorAlert, 45000);
        mXWalkView.load(((MainApp) this.getApplication()).getWebURLString(), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on while this activity is showing; the flag is added before the content
        // view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _splashContainer = findViewById(R.id.fullScreenSplash);

        showSplashScreen();

        // Load and present nice alert for no connection handling
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder
            .setTitle(R.string.bad_connection_title)
            .setMessage(R.string.bad_connection_body)
            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                // The button has no action of its own; pressing it closes the dialog, which fires
                // onDismiss and reloads the page.
                public void onClick(DialogInterface dialog, int id) {
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    loadWebViewWithHandler(); // try and load again
                }
            }).setCancelable(false);
        networkErrorAlert = builder.create();
        showNetworkErrorAlert = new Runnable() {
            public void run() {
                if (!networkErrorAlert.isShowing()) {
                    networkErrorAlert.show();
                }
            }
        };
        /*
            A server base url stored in the shared preferences (set from the admin page)
            overrides the default one.
        */
        String adminSettableServerURL = getSharedPreferences().getString("SERVER_BASE_URL", "");
        if (!adminSettableServerURL.equals("")) {
            Timber.d("=== got an admin settable server base url: " + adminSettableServerURL);
            ((MainApp) this.getApplication()).setWebURLString(adminSettableServerURL);
        }

        // new webview
        myJavaScriptInterface = new JavaScriptInterface(this);
        mXWalkView = findViewById(R.id.xwalkview);
        mXWalkView.setResourceClient(new MyResourceClient(mXWalkView));
        mXWalkView.setUIClient(new MyUIClient(mXWalkView));

        // connect javascript interface
        mXWalkView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");

        // A fresh start loads the URL and arms the error timer; a restored activity gets its saved
        // page state back with no new timer.
        if (savedInstanceState == null) {
            Timber.d("CrossWalk version: " + mXWalkView.getXWalkVersion());
            loadWebViewWithHandler();
        } else {
            mXWalkView.restoreState(savedInstanceState);
        }
    }

    /**
     * Shows the splash view; the change is posted to the UI thread, so any thread may call it.
     */
    public void showSplashScreen() {
        Timber.d("-- showSplashScreen --");
        runOnUiThread(new Runnable() {
            public void run() {
                _splashContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the splash view at once by posting the visibility change to the UI thread.
     */
    public void hideSplashScreen(final int delay) {
        Timber.d("----------------------------");
        Timber.d("-- hideSplashScreen --");
        Timber.d("----------------------------");

        runOnUiThread(new Runnable() {
            public void run() {
                _splashContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens this app's system details screen so the user can grant permissions by hand; it is kept
     * out of history and recents and starts in a new task.
     */
    public void goToPermissionsSettings() {
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(myAppSettings, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

    }

    /*
     returns true if we already have location permission,
     optionally telling the web layer the result
    */
    public boolean hasPermissionLocation(boolean notifyWeb) {

        int permissionLocation =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        Timber.d("PERMISSIONS: LOCATIONS: permissionLocation: " + permissionLocation);

        // valid values are PackageManager.PERMISSION_GRANTED (0: yes) or PackageManager.PERMISSION_DENIED (-1: no)
        if (permissionLocation != PackageManager.PERMISSION_DENIED) {

            if (notifyWeb) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mXWalkView.load("javascript:if (window.androidHasLocationPermission !== undefined) {androidHasLocationPermission(true);}", null);
                    }
                });
            }
            userDeniedLocationServices = false;

            return true;
        } else {

            if (notifyWeb) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mXWalkView.load("javascript:if (window.androidHasLocationPermission !== undefined) {androidHasLocationPermission(false);}", null);
                    }
                });
            }
            userDeniedLocationServices = true;
            return false;
        }
    }

    /**
     * The answer arrives in onRequestPermissionsResult under the location request code.
     */
    public void requestLocationPermission() {
        Timber.d("LOCATIONS: requestLocationPermission");
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }

    /**
     * One listener handles both buttons, so it must check the button argument to tell OK from
     * Cancel.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    /**
     * Tells the page whether the device supports Bluetooth LE, and only on supported devices goes
     * on to the permission and adapter checks.
     */
    public void initializeBluetooth(boolean forceRetry) {

        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ) {
            Timber.d("Device supports Bluetooth LE");

            runOnUiThread(new Runnable() {
                public void run() {
                    mXWalkView.load("javascript:if (window.nativeDeviceSupportsBLE !== undefined) {nativeDeviceSupportsBLE(true);}", null);
                }
            });

            keepCheckingForBluetoothPermissionsAllowedAndInitBluetooth(forceRetry);

        } else {
            Timber.d("Device DOES NOT support Bluetooth LE");

            runOnUiThread(new Runnable() {
                public void run() {
                    mXWalkView.load("javascript:if (window.nativeDeviceSupportsBLE !== undefined) {nativeDeviceSupportsBLE(false);}", null);
                }
            });
        }
    }

    /**
     * With BLUETOOTH granted, either asks the user to turn Bluetooth on or, if it is already on,
     * attempts a reconnect; without it, the permission is requested only when no rationale is due,
     * and nothing happens otherwise.
     */
    private void keepCheckingForBluetoothPermissionsAllowedAndInitBluetooth(boolean forceRetry) {

        Log.d("BLE","keepCheckingForBluetoothPermissionsAllowedAndInitBluetooth");
        int permissionBluetooth =
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.BLUETOOTH);

        int permissionBluetoothAdmin =
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.BLUETOOTH_ADMIN);

        Timber.d("PERMISSIONS: permissionBluetooth: " + permissionBluetooth);
        Timber.d("PERMISSIONS: permissionBluetoothAdmin: " + permissionBluetoothAdmin);

        // valid values are PackageManager.PERMISSION_GRANTED (0: yes) or PackageManager.PERMISSION_DENIED (-1: no)
        if (permissionBluetooth == PackageManager.PERMISSION_GRANTED) {

            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // Stored in the field that scanLeDevice and disconnectBLE use; a null adapter also
            // leads to the enable request.
            mBluetoothAdapter = mBluetoothManager.getAdapter();

            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else {
                    reconnectBLE();
            }

        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.BLUETOOTH)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.BLUETOOTH},
                    MY_PERMISSIONS_REQUEST_BLUETOOTH);
        }
    }

    /**
     * Does nothing without location permission; false stops any scan and clears the flag, and true
     * restarts the 30-second timeout and starts a scan when an adapter exists.
     */
    public void scanLeDevice(final boolean enable) {
        if (!hasPermissionLocation(false)) {
            Timber.d("!! tried to scanLeDevice without Location permission");
        } else {

            if (enable == false) { //disabled scanning

                Log.d("BLE", "scanLeDevice - disable scanning");
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
                isCurrentlyScanningBluetooth = false;
            } else {

                if (mBluetoothAdapter != null) {

                    if (enable) {
                        // Stops scanning after a pre-defined scan period.
                        mHandler.removeCallbacksAndMessages(null);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                isCurrentlyScanningBluetooth = false; // timed out
                            }
                        }, SCAN_PERIOD);

                        // The flag holds startLeScan's result, so a scan that fails to start
                        // leaves reconnectBLE free to try again.
                        isCurrentlyScanningBluetooth = mBluetoothAdapter.startLeScan(mLeScanCallback);
                    }
                    else {
                        disconnectBLE();
                    }
                }
            }
        }
    }

    /**
     * Runs on every touch, and the flags stop it from repeating: with id 42, not connected and not
     * scanning, one touch starts a scan and later touches do nothing until the scan ends.
     */
    public void reconnectBLE() {
        if (!isCurrentlyConnectedToBluetooth && !isCurrentlyScanningBluetooth && scooterPhysicalId != -1) {
        scanLeDevice(true);
        }
    }
    /**
     * The scan stops at once; the GATT disconnect is posted to the main looper, where the
     * explicit-disconnect flag is set before disconnect() so no automatic rescan follows.
     */
    public void disconnectBLE() {

        Log.d("BLE", "=== disconnectBLE ===");


        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        isCurrentlyScanningBluetooth = false;

        if (mBlueToothGatt == null) {
            // so just set flag we don't have any bluetooth connection
            isCurrentlyConnectedToBluetooth = false;
        }
        else {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    if (mBlueToothGatt != null) {
                        we_explicitly_called_disconnect = true;
                        mBlueToothGatt.disconnect();
                        isCurrentlyConnectedToBluetooth = false;
                    }
                }
            });
        }

    }
    /**
     * Releases the GATT client and clears the reference, which lets onResume set up again; the
     * page is told about the disconnect directly because a closed client reports no further state
     * changes.
     */
    public void closeBLE() {

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                if (mBlueToothGatt != null) {
                    mBlueToothGatt.close();
                    mBlueToothGatt = null;
                }
            }
        });
        isCurrentlyConnectedToBluetooth = false;
        runOnUiThread(new Runnable() {
            public void run() {
                mXWalkView.load("javascript:if (window.bluetoothIsDisconnected !== undefined) {bluetoothIsDisconnected();}", null);
            }
        });

    }

    /*
        LOCATION management
    */

    public Location getLocation() {

        LocationManager locationManager;
        locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);

        String provider = LocationManager.GPS_PROVIDER;

        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // somehow we're asking for location and we don't have permission
        }

        return locationManager.getLastKnownLocation(provider);
    }

    /**
     * Formats a fix such as 51.5, -0.12 as "Lat:51.5\nLong:-0.12", or returns "No Location" for
     * null.
     */
    public String updateWithNewLocation(Location location) {
        String latLongString = "";

        if (location != null) {

            double lat = location.getLatitude();
            double lng = location.getLongitude();

            latLongString = "Lat:" + lat + "\nLong:" + lng;
        } else {

            latLongString = "No Location";
        }

        return latLongString;
    }

    /*
        SAVING BUNDLE
    */

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the web view state into the bundle; onCreate restores it when the bundle is not
        // null.
        Timber.d("onSaveInstanceState");
        mXWalkView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        Timber.d("onRestoreInstanceState");
        super.onRestoreInstanceState(savedState);
    }

    // sets the scooter ID we're trying to unlock
    public void setScooterPhysicalID(int theScooterPhysicalID) {
        Timber.d("> setScooterPhysicalID: " + theScooterPhysicalID + " cmds: " + myJavaScriptInterface.bluetoothUnlockCommands.size());

        // if it's changing, then remember it
        if (scooterPhysicalId != theScooterPhysicalID) {
            scooterPhysicalId = theScooterPhysicalID;
            if (scooterPhysicalId != -1) {

                myJavaScriptInterface.checkLengthOfEncipheredCodes();
            }
        }
    }

    public int getScooterPhysicalID() {
        return scooterPhysicalId;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // attempt reconnect with bluetooth
        reconnectBLE();

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Timber.d("#: onRequestPermissionsResult " + requestCode);

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {

                if (grantResults.length == 0)
                    Timber.d("#: who knows? grantResults length was zero");
                else {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        Timber.d("#: LOCATIONS: permission granted");

                        if (locationServicesIsCurrentlyRequired) {
                        }
                    } else {
                        // permission denied.
                        Timber.d("#: LOCATIONS: permission denied :(");

                        if (locationServicesIsCurrentlyRequired) {
                            Timber.d("#: LOCATIONS: permission DENIED");
                        }

                    }
                }

                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }

        }

    }


    /**
     * Marks location as required and, without permission, asks the page to show its popup;
     * Build.VERSION.SDK is the API level as text, such as "23", placed unquoted so the page gets a
     * number.
     */
    public void locationServicesRequired() {
        Timber.d("LOCATIONS: locationServicesRequired");

        locationServicesIsCurrentlyRequired = true;

        if (!hasPermissionLocation(false)) {

            // have them grant location permission so that we can then enable GPS
            runOnUiThread(new Runnable() {
                public void run() {
                    mXWalkView.load("javascript:if (window.androidShowLocationRequiredPopup !== undefined) {androidShowLocationRequiredPopup(" + Build.VERSION.SDK + ");}", null);
                }
            });

        }
    }
    /**
     * Clears the flag only; it leaves listeners and permissions as they are.
     */
    public void locationServicesNotRequired() {
        Timber.d("LOCATIONS: locationServicesNotRequired");
        locationServicesIsCurrentlyRequired = false;
    }


    /*
        ANALYTICS
    */
    public void setUserID(int user_id ) {

        if (Fabric.isInitialized()) {
            Crashlytics.setUserIdentifier(String.valueOf(user_id));
        }

        Analytics.with(this).identify(String.valueOf(user_id));

        // tell outbound
        User user = new User.Builder()
                .setUserId(String.valueOf(user_id))
                .build();

        user.setGcmToken(FirebaseInstanceId.getInstance().getToken());
        Outbound.identify(user);
    }

    /**
     * Clears the identity in analytics and push messaging; Crashlytics keeps the id it was given.
     */
    public void userLoggedOut() {
        Analytics.with(this).reset();
        Outbound.logout();
        Log.d("Outbound", "user logged out");
    }
    /*
    we use shared preferences to allow setting server base url from admin page
    */
    public void setServerBaseURL(String baseURL) {
        Timber.d("setServerBaseURL: " + baseURL);
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("SERVER_BASE_URL", baseURL);
        editor.commit();

        // restart so the new base url is used
        finish();
        startActivity(getIntent());
    }

    /**
     * Shorthand for this app's private preferences file, named by PREFERENCE_FILE_KEY.
     */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
    }

    /*
        BACK BUTTON OVERRIDE
    */

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is swallowed, both press and release, when the page URL ends in "#map", so
        // back cannot leave the map screen; other pages use default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (mXWalkView != null && mXWalkView.getUrl() != null && mXWalkView.getUrl().endsWith("#map")) {

                return true;  // consumed

            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Records which screen the page says is showing.
     */
    public void userIsOnMap(boolean isOnMap) {
        userIsOnMap = isOnMap; // for h/w back key
    }

    /**
     * The page calls this once loaded: the error timer is cancelled first, then the app version
     * and AppsFlyer id are sent.
     */
    public void webPageIsReady() {
        clearNetworkAlertTimer();
        sendVersionNumberAndCode();
        sendAppsFlyerUniqueId();
        Log.d("webPageIsReady", "!!!!!!!!! webPageIsReady");
    }

    /**
     * Removes every pending error runnable and hides the dialog; hide() does not fire onDismiss,
     * so this never triggers a reload.
     */
    public void clearNetworkAlertTimer() {
        runOnUiThread(new Runnable() {
            public void run() {
                alertDialogHandler.removeCallbacks(showNetworkErrorAlert);
                networkErrorAlert.hide();
            }
        });
    }

    /**
     * The version name is passed quoted as a string and the version code as a number, as in
     * androidAppVersion("1.2",12); nothing is sent if the name is null.
     */
    public void sendVersionNumberAndCode() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {

                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    if (pInfo != null) {
                        String apkName = pInfo.versionName;
                        int apkCode = pInfo.versionCode;
                        if (apkName != null) {
                            mXWalkView.load("javascript:if (window.androidAppVersion !== undefined) {androidAppVersion(\"" + apkName + "\"," + apkCode + ");}", null);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                      e.printStackTrace();
                }
            }
        });
    }

    public void sendAppsFlyerUniqueId()
    {
        // The id is read on the calling thread and only the page call is posted to the UI thread.
        final String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(this);
        runOnUiThread(new Runnable() {
            public void run() {

                Log.d("AF", "appsFlyerId is: " + appsFlyerId);

                mXWalkView.load("javascript:if (window.sendAppsflyerUniqueIdToClient !== undefined) {sendAppsflyerUniqueIdToClient(\"" + appsFlyerId + "\");}", null);
            }
        });
    }

    public void openMapsApp() {
        // Opens directions in the maps app from the current location with no destination; the
        // class name targets that app directly, so startActivity fails with
        // ActivityNotFoundException if it is not installed.
        Uri gmmIntentUri = Uri.parse("https://maps.google.com/?saddr=My+location&daddr=&dirflg=dh");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(mapIntent);
    }

    public void openMapsApp(String destinationCoordString) {
        // The coordinate string goes into the URL as given, so "51.5,-0.12" becomes
        // daddr=51.5,-0.12; dirflg=dh selects the directions mode.
        Uri gmmIntentUri = Uri.parse("https://maps.google.com/?saddr=My+location&daddr="+destinationCoordString+"&dirflg=dh");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        startActivity(mapIntent);
    }

    /*
        XWALK STUFF
    */
    
    class MyResourceClient extends XWalkResourceClient {
        MyResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            Log.d("MyResourceClient: ", "shouldOverrideUrlLoading: " + url);
            // Any URL containing "open=scoot-external" opens outside the app; returning false
            // keeps every other URL in the web view.
            if (url.contains("open=scoot-external")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                return true;
            }

            return false;
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            clearNetworkAlertTimer();

            // only show something if we don't already have a dialog visible
            if (!networkErrorAlert.isShowing()) {
                networkErrorAlert.show();
            }
        }
    }

    /**
     * Page load and fullscreen events are received here but trigger no action.
     */
    class MyUIClient extends XWalkUIClient {
        MyUIClient(XWalkView view) {
            super(view);
        }

        void onFullscreenToggled(XWalkView view, String url) {
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
        }
    }
}
