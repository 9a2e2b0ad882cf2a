/*
 * Manages a Bluetooth LE link to a tracker with RxAndroidBle: it scans, connects, finds one
 * service, listens for notifications on one characteristic and writes queued commands to another,
 * reporting every event through CommunicationCallback. scanDevices either lists matching devices
 * (scanTracker) or scans for one MAC address and connects when it appears (scanAndConnect, then
 * onConnectDiscoveryResult); onConnectDevice connects by MAC without scanning. Each connect path
 * stores the connection in mBluetoothGatt, starts notifications with trackerReadConnection and
 * keeps the write characteristic in writeConnection. writeData, send and the notification handler
 * share commandQueue, commandCount and isSending, so each queued command goes out only after the
 * notifications the previous one expects have arrived. The callback must be set before scanning or
 * connecting, because these paths call it directly.
 */
package com.dorlalin.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import rx.Subscription;

public class BluetoothCore {
    private static final UUID MY_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    boolean isConnect = false;
    private Activity context;
    private Handler mHandler;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private BluetoothGattCharacteristic readConnection;
    /**
     * The live connection, set when establishConnection emits and cleared on DISCONNECTED or by
     * disconnectGatt; send, discoverServices and trackerReadConnection all work through it.
     */
    RxBleConnection mBluetoothGatt;
    // for preventing multiple sending
    int commandCount = 0;

    int activityFrameCount = 0;
    /**
     * Static, so it is shared by every instance, but the constructor replaces both lists, which
     * makes a new instance start from empty results.
     */
    private static ArrayList<RxBleDevice> trackerDevices;
    /**
     * Each ScanResult accepted by scanTracker, kept so the device list can be re-sorted by signal
     * strength whenever a new match arrives.
     */
    private static ArrayList<ScanResult> scanResults;
    /**
     * The MAC address that scanAndConnect waits for, compared ignoring case; only scanDevices sets
     * it, and only when given a non-empty id.
     */
    String targetId = "";
    /**
     * True while a written command still waits for its notifications; writeData sends at once only
     * when this is false.
     */
    boolean isSending = false;
    RxBleClient rxBleClient;
    private static final long SCAN_PERIOD = 30000;

    boolean isScale = false;
    boolean needCloseGatt = false;

    /**
     * The characteristic whose UUID string contains "fff6", found while connecting; send does
     * nothing while it is null.
     */
    BluetoothGattCharacteristic writeConnection;
    /**
     * First-in, first-out: writeData appends at the end and send removes index 0.
     */
    ArrayList<byte[]> commandQueue;

    private boolean connected = false;

    /**
     * Called from the scan, connect and write paths without a null check, so it has to be set
     * before any of them start.
     */
    CommunicationCallback communicationCallback = null;
    private DiscoveryCallback discoveryCallback = null;

    private String ipScales = "IP_S3 , Dorlalin_Scale_V2";

    /**
     * Subscription of the listing scan; scanTracker replaces it and stopScan ends it.
     */
    Subscription scanSubscription;
    /**
     * Subscription that holds the connection open; unsubscribing it ends the connection, and
     * doOnUnsubscribe then nulls this field.
     */
    Subscription gattConnection;
    Subscription scanScaleSubscription;
    /**
     * Subscription of the scan that waits for targetId; it is ended once the target is found.
     */
    Subscription scanConnectSubscription;
    /**
     * Watches connection state; a new connect attempt unsubscribes the old watcher first so only
     * one reacts to DISCONNECTED.
     */
    Subscription connectionStateSubscription;

    /**
     * Diagnostic fields filled in along the way; generateLog turns them into the text passed to
     * sendLog.
     */
    Logging logging;

    /**
     * Produces the form "Android SDK: <SDK_INT> (<RELEASE>)".
     */
    public static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return "Android SDK: " + sdkVersion + " (" + release + ")";
    }

    /**
     * Sends the diagnostics gathered so far without waiting for an error.
     */
    public void testLog() {
        communicationCallback.sendLog(logging.generateLog());
    }

    /**
     * This will return the device name
     * @return
     */
    public static String getDeviceName() {
        // The startsWith test is case-sensitive: a model "maker Phone 5" from manufacturer "maker"
        // gives "Maker Phone 5" with no repeat, while model "Phone 5" gives "Maker Phone 5" from
        // the prefixed form.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * This will capitalize the first letter of every word
     * @param s
     * @return
     */
    private static String capitalize(String s) {
        // An empty string is returned unchanged. Only the first letter after whitespace is raised
        // and others are kept as given, and a leading non-letter does not reset the flag, so "3rd
        // day" becomes "3Rd Day".
        if (!s.isEmpty()) {
            char[] chars = s.toCharArray();
            boolean capitalizeNext = true;
            StringBuilder phrase = new StringBuilder();
            for (char c : chars) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                } else {
                    if (Character.isWhitespace(c)) {
                        capitalizeNext = true;
                    }
                    phrase.append(c);
                }
            }
            s = phrase.toString();
        }
        return s;
    }

    /**
     * This will initialize the bluetooth.
     * @param activity
     */
    public BluetoothCore(Activity activity) {
        context = activity;
        // This is null on hardware without Bluetooth; enableBluetooth and disableBluetooth check
        // for that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        rxBleClient = RxBleClient.create(context);
        logging = new Logging();
        logging.phone = getDeviceName();
        logging.androidVersion = getAndroidVersion();
        trackerDevices = new ArrayList<>();
        scanResults = new ArrayList<>();
        // new Handler() binds to the calling thread's Looper, so the constructor has to run on a
        // thread that has one, such as the main thread.
        mHandler = new Handler();
        commandQueue = new ArrayList<>();
    }

    /**
     * This will enable the bluetooth
     */
    public void enableBluetooth() {
        // Only asks the adapter to change state when it is not already in the requested one.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * This will stop the scan
     */
    public void stopScan() {
        // Ends only the scanTracker scan, so scanTracker must have run before this is called.
        scanSubscription.unsubscribe();
    }

    /**
     * This will disable the Bluetooth
     */
    public void disableBluetooth() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    /**
     * This will look up the device using MacAddress
     * @param MacAddress
     */
    public void connectToAddress(String MacAddress) {
        bluetoothAdapter.getRemoteDevice(MacAddress);
    }

    /**
     * This will connect to the device using device name
     * @param deviceName
     */
    public void connectToName(String deviceName) {
        // Searches bonded devices only, comparing names exactly and case-sensitively, and stops at
        // the first match.
        for (BluetoothDevice blueDevice : bluetoothAdapter.getBondedDevices()) {
            if (deviceName.equals(blueDevice.getName())) {
                connectToAddress(blueDevice.getAddress());
                return;
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * This will get the devices that has been paired with the phone.
     * @return
     */
    public List<BluetoothDevice> getPairedDevices() {
        List<BluetoothDevice> pairedDevices = new ArrayList<>();
        // Copies the adapter's bonded set into a new list that belongs to the caller.
        pairedDevices.addAll(bluetoothAdapter.getBondedDevices());
        return pairedDevices;
    }

    /**
     * This will get the devices that has been found
     * @return
     */
    public List<RxBleDevice> getFoundedDevices() {
        // Returns the live static list, which the next scan clears and rebuilds in place.
        return trackerDevices;
    }

    public BluetoothDevice getDevice() {
        return null;
    }

    /**
     * This will scan the list of visible devices
     */
    public void scanTracker() {
        // A DISCONNECTED event sets the client to null, so the next scan creates it again here.
        if (rxBleClient == null) {
            rxBleClient = RxBleClient.create(context);
        }

        // Both lists are emptied and any earlier scan is ended, so results come from this scan
        // only.
        scanResults.clear();
        trackerDevices.clear();
        if (scanSubscription != null) scanSubscription.unsubscribe();
        scanSubscription = rxBleClient.scanBleDevices(
                new ScanSettings.Builder()
                        .build())
                .subscribe(scanResult -> {
                    try {
                        RxBleDevice device = scanResult.getBleDevice();
                        // Advertisements without a name are skipped.
                        if (device.getName() != null) {
                            Log.wtf("DEVICE: ", scanResult.getBleDevice().getName() + "");
                            logging.deviceName = device.getName();
                            Log.wtf("DEVICE VALUE: ", scanResult.getBleDevice() + "");

                            // Accepts names containing any of six substrings, case-insensitively.
                            // A device already in trackerDevices is ignored, so its RSSI stays the
                            // value from its first report.
                            if ((device.getName().toLowerCase().contains("dorlalin") ||
                                    device.getName().toLowerCase().contains("ip_t3")
                                    || device.getName().toLowerCase().contains("alex")
                                    || device.getName().toLowerCase().contains("coachcare")
                                    || device.getName().toLowerCase().contains("tester")
                                    || device.getName().toLowerCase().contains("ip_t2")) && !trackerDevices.contains(scanResult.getBleDevice())) {
                                scanResults.add(scanResult);
                                // Sorts by RSSI ascending; readings of -45, -80 and -60 become
                                // -80, -60, -45, and the reverse below gives -45, -60, -80,
                                // strongest signal first.
                                Collections.sort(scanResults, new Comparator<ScanResult>() {
                                    @Override
                                    public int compare(ScanResult bd1, ScanResult bd2) {
                                        return Integer.compare(bd1.getRssi(), bd2.getRssi());
                                    }
                                });
                                // Rebuilt from the sorted results on every match; the contains
                                // check keeps each device once.
                                trackerDevices.clear();
                                for (int i = 0; i < scanResults.size(); i++) {
                                    if (!trackerDevices.contains(scanResults.get(i).getBleDevice())) {
                                        trackerDevices.add(scanResults.get(i).getBleDevice());
                                    }
                                }
                                Collections.reverse(trackerDevices);
                                // Reports the whole list on every new match, not once at the end;
                                // the scan goes on until stopScan or another scan replaces it.
                                communicationCallback.onScanFinish(trackerDevices, false);
                                Log.wtf("RSSI: ", scanResult.getRssi() + "");
                            }
                        }
                    } catch (Exception e) {
                        // Catching here keeps the scan subscription alive; the failure is only
                        // reported through sendLog.
                        logging.errorMessage = e.getMessage();
                        communicationCallback.sendLog(logging.generateLog());
                    }
                }, throwable -> {
                    // An error ends the scan observable, and only its message is passed on.
                    Log.wtf("Scan", "Error");
                    communicationCallback.onError(throwable.getMessage());
                });
    }

    public void scanAndConnect() {
        Log.wtf("scanAndConnect", "scanAndConnect");
        scanResults.clear();
        if (rxBleClient == null) {
            rxBleClient = RxBleClient.create(context);
        }
        // A fresh Logging for each attempt, so services and characteristics from earlier
        // connections are not carried over.
        logging = new Logging();
        logging.phone = getDeviceName();
        logging.androidVersion = getAndroidVersion();
        Log.wtf("phone", logging.phone);
        Log.wtf("android version", logging.androidVersion);
        if (scanConnectSubscription != null) scanConnectSubscription.unsubscribe();
        // Any scan error is reported as onConnect(null), the same signal used for a failed
        // connection.
        scanConnectSubscription = rxBleClient.scanBleDevices(
                new ScanSettings.Builder()
                        .build())
                .subscribe(scanResult -> {
                    RxBleDevice device = scanResult.getBleDevice();
                    Log.wtf("scanAndConnect", targetId);
                    // On the first match onConnectDiscoveryResult unsubscribes this scan, so later
                    // reports of the same device do not connect again.
                    if (device.getMacAddress().equalsIgnoreCase(targetId)) {
                        Log.wtf("scanAndConnect", "if");
                        onConnectDiscoveryResult(device, false);
                    } else {
                        Log.wtf("scanAndConnect", "else");
                    }
                }, throwable -> communicationCallback.onConnect(null));
    }

    /**
     * Connects straight to a MAC address without scanning, so the device does not need to be seen
     * by a scan first.
     */
    void onConnectDevice(String mac_address, boolean isScale) {
        RxBleDevice device = rxBleClient.getBleDevice(mac_address);
        Log.wtf("onConnectDiscoveryResult - mac address", mac_address);
        Log.wtf("onConnectDiscoveryResult mac address", device.getName());
        Log.wtf("onConnectDiscoveryResult mac address", "unsubscribe");
        Log.wtf("onConnectDiscoveryResult mac address", "arraylist");
        logging.deviceType = "tracker";
        if (connectionStateSubscription != null) connectionStateSubscription.unsubscribe();
        // Only DISCONNECTED is acted on: it reports onConnect(null) and then onDisconnect, and
        // nulls the client, the connection and the connected flag. Other states are just stored in
        // logging.
        connectionStateSubscription = device.observeConnectionStateChanges()
                .subscribe(connectionState -> {
                    Log.wtf("STATE mac address", connectionState.toString());
                    logging.connectionState = connectionState.toString();
                    switch (connectionState) {
                        case DISCONNECTED:
                            communicationCallback.onConnect(null);
                            communicationCallback.onDisconnect(null, "true");
                            rxBleClient = null;
                            mBluetoothGatt = null;
                            connected = false;
                            break;
                        default:
                            break;
                    }
                }, throwable -> {
                    Log.wtf("onConnectDiscoveryResult mac address", "throwable");
                });
        Log.wtf("device", device.getName());
        logging.deviceName = device.getName();
        // establishConnection(true) uses the library's autoConnect mode, waiting for the device
        // instead of failing fast; unsubscribing gattConnection runs clearSubscription.
        gattConnection = device.establishConnection(true)
                .doOnUnsubscribe(() -> clearSubscription())
                .subscribe(rxBleConnection -> {
                    Log.wtf("onConnectDiscoveryResult mac address", "rxBleConnection");
                    // Stored before discovery because trackerReadConnection, called from inside
                    // discovery, writes through mBluetoothGatt.
                    mBluetoothGatt = rxBleConnection;
                    connected = true;
                    rxBleConnection.discoverServices()
                            .subscribe(discoveryResult -> {
                                Log.wtf("onConnectDiscoveryResult mac address", "discoveryResult");
                                // Every service and characteristic UUID is recorded in logging for
                                // diagnostics before the one service is picked.
                                List<BluetoothGattService> gattServices = discoveryResult.getBluetoothGattServices();
                                for (int i = 0; i < gattServices.size(); i++) {
                                    logging.services.add(gattServices.get(i).getUuid().toString());
                                    Log.wtf("SERVICES mac address", gattServices.get(i).getUuid().toString());
                                    List<BluetoothGattCharacteristic> gattCharacteristics = gattServices.get(i).getCharacteristics();
                                    for (int j = 0; j < gattCharacteristics.size(); j++) {
                                        logging.characteristics.add(gattCharacteristics.get(j).getUuid().toString());

                                    }
                                }
                                try {
                                    Log.wtf("onConnectDiscoveryResult mac address", "try");
                                    // Within the service found by this fixed UUID, characteristics
                                    // are matched by a substring of their UUID string.
                                    discoveryResult.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                                            .subscribe(gattService -> {
                                                Log.wtf("onConnectDiscoveryResult mac address", "gattService");
                                                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                                                for (int i = 0; i < gattCharacteristics.size(); i++) {
                                                    // Each match starts its own notification
                                                    // subscription at once; if several match,
                                                    // readConnection ends up holding the last one.
                                                    if (gattCharacteristics.get(i).getUuid().toString().contains("fff7")) {
                                                        Log.wtf("onConnectDiscoveryResult mac address", "fff7");
                                                        Log.wtf("characteristics mac address", gattCharacteristics.get(i).getUuid().toString());
                                                        readConnection = gattCharacteristics.get(i);
                                                        trackerReadConnection();
                                                    }
                                                    if (gattCharacteristics.get(i).getUuid().toString().contains("fff6")) {
                                                        Log.wtf("onConnectDiscoveryResult mac address", "fff6");
                                                        Log.wtf("characteristics mac address", gattCharacteristics.get(i).getUuid().toString());
                                                        writeConnection = gattCharacteristics.get(i);
                                                    }
                                                }
                                                Log.wtf("onConnectDiscoveryResult onConnect", "onConnect");
                                                // Sent only after every characteristic has been
                                                // checked; if none contained "fff6", writeConnection
                                                // stays as before and send may do nothing.
                                                communicationCallback.onConnect(device);
                                            });
                                } catch (Exception e) {
                                    Log.wtf("on connect exception mac address", e.getMessage());
                                    logging.errorMessage = e.getMessage();
                                    communicationCallback.sendLog(logging.generateLog());
                                    communicationCallback.onConnect(null);
                                }
                            }, throwable -> communicationCallback.onConnect(null));
                }, throwable -> {
                    Log.wtf("onConnectDiscoveryResult: throw error", throwable);
                });
    }

    /**
     * This will connect to the device
     *
     * @param device
     */
    void onConnectDiscoveryResult(RxBleDevice device, boolean isScale) {

        Log.wtf("onConnectDiscoveryResult", "here - RxBleDevice");
        // Ends the target scan first so further advertisements cannot start a second connection;
        // this relies on scanAndConnect having set the subscription.
        scanConnectSubscription.unsubscribe();
        logging.deviceType = "tracker";
        if (connectionStateSubscription != null) connectionStateSubscription.unsubscribe();
        connectionStateSubscription = device.observeConnectionStateChanges()
                .subscribe(connectionState -> {
                    Log.wtf("STATE RxBleDevice", connectionState.toString());
                    logging.connectionState = connectionState.toString();
                    switch (connectionState) {
                        case DISCONNECTED:
                            communicationCallback.onConnect(null);
                            communicationCallback.onDisconnect(null, "true");
                            rxBleClient = null;
                            mBluetoothGatt = null;
                            connected = false;
                            break;
                        default:
                            break;
                    }
                }, throwable -> {
                });
        Log.wtf("device", device.getName());
        logging.deviceName = device.getName();
        // Direct connection (autoConnect off), unlike onConnectDevice, since the device was just
        // seen by the scan.
        gattConnection = device.establishConnection(false)
                .doOnUnsubscribe(() -> clearSubscription())
                .subscribe(rxBleConnection -> {
                    Log.wtf("onConnectDiscoveryResult RxBleDevice", "rxBleConnection");
                    mBluetoothGatt = rxBleConnection;
                    connected = true;
                    rxBleConnection.discoverServices()
                            .subscribe(discoveryResult -> {
                                Log.wtf("onConnectDiscoveryResult RxBleDevice", "discoveryResult");
                                List<BluetoothGattService> gattServices = discoveryResult.getBluetoothGattServices();
                                for (int i = 0; i < gattServices.size(); i++) {
                                    logging.services.add(gattServices.get(i).getUuid().toString());
                                    Log.wtf("SERVICES", gattServices.get(i).getUuid().toString());
                                    List<BluetoothGattCharacteristic> gattCharacteristics = gattServices.get(i).getCharacteristics();
                                    for (int j = 0; j < gattCharacteristics.size(); j++) {
                                        logging.characteristics.add(gattCharacteristics.get(j).getUuid().toString());

                                    }
                                }
                                try {
                                    Log.wtf("onConnectDiscoveryResult RxBleDevice", "try");
                                    discoveryResult.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))
                                            .subscribe(gattService -> {
                                                Log.wtf("onConnectDiscoveryResult RxBleDevice", "gattService");
                                                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                                                for (int i = 0; i < gattCharacteristics.size(); i++) {
                                                    if (gattCharacteristics.get(i).getUuid().toString().contains("fff7")) {
                                                        Log.wtf("onConnectDiscoveryResult RxBleDevice", "fff7");
                                                        Log.wtf("characteristics RxBleDevice", gattCharacteristics.get(i).getUuid().toString());
                                                        readConnection = gattCharacteristics.get(i);
                                                        trackerReadConnection();
                                                    }
                                                    if (gattCharacteristics.get(i).getUuid().toString().contains("fff6")) {
                                                        Log.wtf("onConnectDiscoveryResult RxBleDevice", "fff6");
                                                        Log.wtf("characteristics RxBleDevice", gattCharacteristics.get(i).getUuid().toString());
                                                        writeConnection = gattCharacteristics.get(i);
                                                    }
                                                }
                                                communicationCallback.onConnect(device);
                                                // Checked again because the scan may still be
                                                // running if this point is reached while the earlier
                                                // unsubscribe has not finished.
                                                if (!scanConnectSubscription.isUnsubscribed()) {
                                                    Log.wtf("onConnectDiscoveryResult RxBleDevice", "unsubscribe");
                                                    scanConnectSubscription.unsubscribe();
                                                }
                                            });

                                } catch (Exception e) {
                                    Log.wtf("on connect exception RxBleDevice", e.getMessage());
                                    logging.errorMessage = e.getMessage();
                                    communicationCallback.sendLog(logging.generateLog());
                                    communicationCallback.onConnect(null);
                                }
                            }, throwable -> communicationCallback.onConnect(null));
                }, throwable -> {
                });
    }


    /**
     * Runs through doOnUnsubscribe when the connection subscription ends, so gattConnection is
     * null after a disconnect.
     */
    final void clearSubscription() {
        Log.wtf("onConnectDiscoveryResult", "clearSubscription");
        gattConnection = null;
    }

    //notifications are gotten here and sent to client
    private void trackerReadConnection() {
        try {
            // setupNotification emits one Observable of notifications; flatMap flattens it into a
            // stream of byte arrays.
            mBluetoothGatt.setupNotification(readConnection.getUuid()).doOnNext(notificationObservable -> {
            }).flatMap(notificationObservable -> notificationObservable)
                    .subscribe(notificationBytes -> {
                        // A frame starting with TrackerAPI.DAY_ACTIVITY followed by -1 (0xFF as a
                        // signed byte) cuts the counter by 95 before the usual decrement: 96
                        // becomes 1 and then 0, and 10 becomes -85 and is clamped to 0 below.
                        if (notificationBytes[0] == TrackerAPI.DAY_ACTIVITY && notificationBytes[1] == -1) {
                            //byte cmd, then ff
                            commandCount = commandCount - 95;
                        }
                        logging.lastCommandState = notificationBytes[0]+" received";
                        // The client receives every frame before the queue moves on.
                        communicationCallback.onMessage(notificationBytes);
                        // Clamped so the counter never stays below zero.
                        commandCount = commandCount > 0 ? commandCount - 1 : 0;
                        // The next command goes out only when nothing else is pending and commands
                        // are waiting.
                        if (commandQueue.size() > 0 && commandCount == 0) {
                            send();
                        }
                        // Cleared once every notification the command waits for has come, so a
                        // writeData call meanwhile only queues its command.
                        isSending = commandCount > 0;
                    }, throwable -> {
                    });
        } catch (Exception e) {
            // Setup failures, such as a missing connection or read characteristic, are only logged
            // and reported.
            logging.errorMessage = e.getMessage();
            Log.wtf("Exception(tracker read)", e.getMessage());
            communicationCallback.sendLog(logging.generateLog());
        }
    }


    /**
     * This will scan for bluetooth devices
     * @param targetId
     */
    public void scanDevices(String targetId) {
        // An empty id lists devices; any other id is treated as the MAC address to connect to once
        // found.
        scanResults.clear();
        if (targetId.equalsIgnoreCase("")) {
            scanTracker();
        } else {
            this.targetId = targetId;
            trackerDevices.clear();
            scanAndConnect();
        }

    }

    /**
     * This method will write to the characteristics
     * @param bytes
     */
    public void writeData(byte[] bytes) {
        // Always queued first; sending starts here only when no command is in flight, otherwise
        // the notification handler sends it later.
        commandQueue.add(bytes);
        if (!isSending) {
            send();
        }
    }


    /**
     * This will handle the writing of commands.
     * It pulls in the next command, changes the value of the writeConnection, then calls writeCharacteristic
     */
    public void send() {
        // Without a connection or a write characteristic nothing happens and the command stays
        // queued.
        if (mBluetoothGatt != null) {
            if (writeConnection != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                // Runs on the main looper after 50 ms, whichever thread called send.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // On an empty queue this throws and is caught below; the removed
                            // command is gone even if the write that follows fails.
                            byte[] nextCommandBytes = commandQueue.remove(0);
                            // The number of notifications to wait for: TrackerAPI.QUARTERS after a
                            // DAY_ACTIVITY command, one otherwise. An empty byte array throws here
                            // and is logged, and that command is dropped.
                            commandCount = nextCommandBytes[0] == TrackerAPI.DAY_ACTIVITY ? TrackerAPI.QUARTERS : 1;
                            logging.lastCommand = nextCommandBytes[0]+"";
                            writeConnection.setValue(nextCommandBytes);
                            mBluetoothGatt.writeCharacteristic(writeConnection);
                            mBluetoothGatt.writeCharacteristic(writeConnection.getUuid(), nextCommandBytes).subscribe(characteristicValue -> {
                               logging.lastCommandState = nextCommandBytes[0]+" sent";
                                Log.wtf(nextCommandBytes[0]+"", "Sent");
                            }, throwable -> {
                                logging.errorMessage = throwable.getMessage();
                                Log.wtf("Exception", throwable.getMessage());
                                communicationCallback.sendLog(logging.generateLog());
                            });
                            // Set after the write is issued; the notification handler clears it
                            // once commandCount reaches zero.
                            isSending = true;
                        } catch(Exception e) {
                            logging.errorMessage = e.getMessage();
                            Log.wtf("Exception(tracker write)", e.getLocalizedMessage());
                            communicationCallback.sendLog(logging.generateLog());
                        }
                    }
                },50);
            }
        }
    }

    /**
     * Sets the communication callback to broadcast events.
     * @param callback
     */
    public void setCommunicationCallback(CommunicationCallback callback) {
        communicationCallback = callback;
    }

    /**
     * Removes the communication callback
     */
    public void removeCommunicationCallback() {
        communicationCallback = null;
    }

    /**
     * This will discover the services of the connected device
     */
    public void discoverServices() {
        // Answered by onStartSession on the main thread, which has the Looper the client needs.
        mBluetoothGatt.discoverServices().subscribe(services -> new Handler(Looper.getMainLooper())
                .post(() -> communicationCallback.onStartSession()), throwable -> {
            // On failure onStartSession is not called; the error goes out through sendLog.
            logging.errorMessage = throwable.getMessage();
            communicationCallback.sendLog(logging.generateLog());
        });
    }

    /**
     * Unsubscribing gattConnection ends the connection, and mBluetoothGatt is cleared at once.
     * needCloseGatt is only stored. With no connection held, onDisconnect is reported right away.
     */
    public void disconnectGatt(boolean needCloseGatt) {
        if (mBluetoothGatt != null) {
            this.needCloseGatt = needCloseGatt;
            // gattConnection must be non-null here; clearSubscription nulls it once the connection
            // subscription ends.
            if (!gattConnection.isUnsubscribed()) {
                gattConnection.unsubscribe();
            }
            mBluetoothGatt = null;
        }else {
            communicationCallback.onDisconnect(null,"true");
        }
    }

    /**
     * Does nothing unless a connection is held; otherwise it disconnects with needCloseGatt set to
     * true.
     */
    public void closeGatt() {
        if (mBluetoothGatt != null) {
            disconnectGatt(true);
        }
    }

    private void onDeviceDisconnected(RxBleDevice device) {
        Log.d("onDeviceDisconnected", "onDeviceDisconnected");
    }

    /**
     * This will broadcast the state of the devices
     */
    public interface CommunicationCallback {
        /**
         * Called on the main thread after discoverServices succeeds.
         */
        void onStartSession();

        /**
         * Receives the device once the write and read characteristics have been looked up; null
         * marks a disconnect or a failed scan or connection.
         */
        void onConnect(RxBleDevice device);

        /**
         * This class always passes a null device and the message "true".
         */
        void onDisconnect(BluetoothDevice device, String message);

        /**
         * Raw bytes of each notification, delivered before the command queue moves on.
         */
        void onMessage(byte[] message);

        /**
         * Raised only when the scanTracker scan fails.
         */
        void onError(String error);

        void onConnectError(BluetoothDevice device, String error);

        /**
         * Given the live list on each new match, strongest signal first, with isScales always
         * false here.
         */
        void onScanFinish(ArrayList<RxBleDevice> list, boolean isScales);

        /**
         * Receives the text from generateLog after caught failures and from testLog.
         */
        void sendLog(String log);
    }

    /**
     * This returns the devices found and errors with scanning
     */
    public interface DiscoveryCallback {
        void onFinish(BluetoothDevice device);

        void onError(String error);
    }
}
