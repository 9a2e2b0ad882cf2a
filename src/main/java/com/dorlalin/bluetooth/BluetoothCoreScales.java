/*
 * Wraps Android Bluetooth LE for a scale or tracker: it scans for advertising devices whose names
 * match fixed patterns, opens a GATT client to one of them and exchanges byte commands over the
 * 0000fff0 service. Scans fill the static lists scalesDevices or scanResults and report through
 * CommunicationCallback; connectGatt, or a scan given a target address, then opens mBluetoothGatt.
 * Once connected, services are discovered, the fff3 and fff4 characteristics are picked up a
 * second later and notifications are enabled, and only after that can queued or scale writes go
 * out. Outgoing commands wait in commandQueue and are released one at a time as notifications come
 * back, with isSending and commandCount keeping that order.
 */
package com.dorlalin.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothCoreScales {

    // Unique UUID for this application
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    // Member fields
    private BluetoothAdapter bluetoothAdapter;
    private boolean connected = false;

    /**
     * Static, so shared by every instance and replaced on each constructor call; scanScales and
     * scanScalesAndConnect clear it, while scanAndConnect adds to it without clearing.
     */
    private static ArrayList<BluetoothDevice> scalesDevices;
    /**
     * Static like scalesDevices; filled only by scanTrackerCallback and cleared by scan().
     */
    private static ArrayList<ScanResult> scanResults;
    private static final long SCAN_PERIOD = 30000;

    /**
     * Must be set through setCommunicationCallback before scale scans or connections, since the
     * callbacks call it without a null check.
     */
    private CommunicationCallback communicationCallback = null;
    private DiscoveryCallback discoveryCallback = null;

    /**
     * Set in onServicesDiscovered from the fff0 service: fff4 becomes scalesReadConnection and
     * fff3 both writeConnection and scalesWriteConnection. readConnection is compared in
     * onCharacteristicChanged and preferred for notifications when set.
     */
    private BluetoothGattCharacteristic readConnection, writeConnection, scalesWriteConnection, scalesReadConnection;

    private BluetoothLeScanner bluetoothLeScanner;

    private Activity activity;
    private BluetoothDevice device, devicePair;

    boolean isConnect = false;
    /**
     * Number of notifications still owed for the command last sent from the queue; the next queued
     * command goes out only when it reaches 0.
     */
    int commandCount = 0;
    int activityFrameCount = 0;
    /**
     * Device address set by scanDevices; matched case-insensitively in scanAndConnectCallback and
     * passed to connectToAddress after a status 133.
     */
    String targetId = "";
    private Handler mHandler;
    /**
     * True from a write until a notification arrives or services are discovered again; while it is
     * set, writeData only queues.
     */
    boolean isSending = false;

    /**
     * Scale names are matched with ipScales.contains(name), a substring test on this whole string,
     * so "IP_S3", "Dorlalin_Scale_V2" and also any fragment such as "Scale" all match.
     */
    private String ipScales = "IP_S3 , Dorlalin_Scale_V2";

    /**
     * Set by scanScalesAndConnectCallback so the next onServicesDiscovered reports onStartSession
     * instead of onConnect.
     */
    boolean isScale = false;
    /**
     * Creates the helper for the given activity and sets up the BLE scanner and handler.
     *
     * @param activity
     */
    public BluetoothCoreScales(Activity activity) {
        this.activity = activity;
        // The lists are static, so each new instance replaces them for all instances; a list
        // already handed out by getFoundedScales keeps its old contents.
        scalesDevices = new ArrayList<>();
        scanResults = new ArrayList<>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // new Handler() binds to the current thread's looper, so the constructor must run on a
        // thread that has one.
        mHandler = new Handler();
        // writeData appends and send removes from the front, so commands go out in FIFO order.
        commandQueue = new ArrayList<>();
    }

    /**
     * Enables bluetooth if it is off.
     */
    public void enableBluetooth() {
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // enable() returns before the adapter is actually on, so a scan started right after
            // may not run yet.
            bluetoothAdapter.enable();
        }
    }

    public void stopScan() {
        // Stops only the scan started by scan(); scale scans use other callbacks and are stopped
        // by stopScalesScan.
        bluetoothLeScanner.stopScan(scanTrackerCallback);
    }

    /**
     * Disables bluetooth
     */
    public void disableBluetooth() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    /**
     * Looks up the remote device for the given address.
     */
    public void connectToAddress(String address) {
        bluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * Looks up a bonded device by name and passes its address to connectToAddress.
     */
    public void connectToName(String name) {
        // Compares exact names with equals, unlike the substring test of the scale scans; the
        // first bonded match wins.
        for (BluetoothDevice blueDevice : bluetoothAdapter.getBondedDevices()) {
            if (name.equals(blueDevice.getName())) {
                connectToAddress(blueDevice.getAddress());
                break;
            }
        }
    }


    /**
     * Return whether the connection has been established
     *
     * @return
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Get set of paired devices
     *
     * @return
     */
    public List<BluetoothDevice> getPairedDevices() {
        // Copies the bonded set into a new list, so the caller gets a list of its own.
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        devices.addAll(pairedDevices);
        return devices;
    }

    public List<BluetoothDevice> getFoundedScales() {
        // Returns the live static list, so later scale scans clear and refill what the caller
        // holds.
        return scalesDevices;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Scanning
     */

    public void scan() {
        // Drops earlier tracker results first; the empty ScanFilter lets every advertisement
        // through, and the name test happens in scanTrackerCallback.
        scanResults.clear();
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        bluetoothLeScanner.startScan(Collections.singletonList(scanFilter), scanSettings, scanTrackerCallback);
    }

    public void scanAndConnect() {
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        bluetoothLeScanner.startScan(Collections.singletonList(scanFilter), scanSettings, scanAndConnectCallback);
    }

    public void scanDevices(String id){
        // An empty id means list devices only; any other value is taken as the address of a device
        // to connect to when found.
        if (id.equalsIgnoreCase("")) {
            scan();
        } else {
            targetId = id;
            scanAndConnect();
        }
    }

    public void scanScales() {
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        // Cleared before the scan so onScanFinish reports only devices seen in this scan.
        scalesDevices.clear();
        bluetoothLeScanner.startScan(Collections.singletonList(scanFilter), scanSettings, scanScalesCallback);
    }

    public void scanScalesAndConnect() {
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        scalesDevices.clear();
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        bluetoothLeScanner.startScan(Collections.singletonList(scanFilter), scanSettings, scanScalesAndConnectCallback);
    }

    void stopScalesScan() {
        // Both callbacks are stopped, since either kind of scale scan may be running.
        if (scanScalesCallback != null) bluetoothLeScanner.stopScan(scanScalesCallback);
        if (scanScalesAndConnectCallback != null) bluetoothLeScanner.stopScan(scanScalesAndConnectCallback);
    }

    // Collects tracker scan results, kept sorted by RSSI.
    ScanCallback scanTrackerCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (result.getDevice().getName() != null) {
                Log.wtf("NAME", result.getDevice().getName());
                // Lower-cases the name and keeps it if it contains any of the three fragments, so
                // a name such as "IP_T2-01" matches through "ip_t2".
                if (result.getDevice().getName().toLowerCase().contains("dorlalin") || result.getDevice().getName().toLowerCase().contains("ip_t3") || result.getDevice().getName().toLowerCase().contains("ip_t2")) {
                    // Deduplication relies on ScanResult.equals; a result equal to a stored one
                    // returns early, before the sort and logging.
                    if (!scanResults.contains(result)) {
                        scanResults.add(result);
                    } else {
                        return;
                    }
                    // Sorts ascending by RSSI, so the weakest signal comes first: -80 sorts before
                    // -50.
                    Collections.sort(scanResults, new Comparator<ScanResult>() {
                        @Override
                        public int compare(ScanResult o1, ScanResult o2) {
                            return Integer.compare(o1.getRssi(), o2.getRssi());
                        }
                    });
                    Log.wtf("RSSI: ", String.valueOf(result.getRssi()));
                    Log.wtf("FOUNDED DEVICE", device.getName());
                }
            }
        }
    };


    ScanCallback scanScalesCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // A result counts only when the device has a name and its advertisement lists service
            // UUIDs; a device advertising none is ignored even if its name matches.
            if (device != null && device.getName() != null && result.getScanRecord().getServiceUuids() != null) {
                if (ipScales.contains(device.getName())) {
                    Log.wtf("=======SCALEs=======", device.getName() + " " + result.getRssi());
                    // Both branches report the list with isScalesConnect false and stop the scan,
                    // so it ends on the first matching result whether or not the device was
                    // already listed.
                    if (!scalesDevices.contains(device)) {
                        scalesDevices.add(device);
                        communicationCallback.onScanFinish(scalesDevices,false);
                        bluetoothLeScanner.stopScan(scanScalesCallback);
                    } else {
                        Log.wtf("debug:=======SCALEs=======", device.getName() + " " + result.getRssi());
                        communicationCallback.onScanFinish(scalesDevices,false);
                        bluetoothLeScanner.stopScan(scanScalesCallback);
                    }
                }
            }
        }
    };


    ScanCallback scanScalesAndConnectCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device != null && device.getName() != null && result.getScanRecord().getServiceUuids() != null) {
                // Same filter as scanScalesCallback; here true is passed and isScale is set, and
                // connecting is left to the receiver of onScanFinish, for example through
                // connectGatt with the device address.
                if (ipScales.contains(device.getName())) {
                     if (!scalesDevices.contains(device)) {
                         scalesDevices.add(device);
                         isScale = true;

                         communicationCallback.onScanFinish(scalesDevices,true);
                         bluetoothLeScanner.stopScan(scanScalesAndConnectCallback);
                     } else {

                         isScale = true;
                         communicationCallback.onScanFinish(scalesDevices,true);
                         bluetoothLeScanner.stopScan(scanScalesAndConnectCallback);
                     }
                }
            }
        }
    };

    ScanCallback scanAndConnectCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device != null && device.getName() != null) {
                if (result.getDevice().getName() != null && ipScales.contains(device.getName())) {
                    // Only a device not yet in scalesDevices is checked against targetId;
                    // scanAndConnect does not clear the list first.
                    if (!scalesDevices.contains(device)) {
                        scalesDevices.add(device);
                        // The address comparison ignores case; a non-matching scale stays in
                        // scalesDevices and the scan keeps running.
                        if (device.getAddress().equalsIgnoreCase(targetId)) {
                            Log.d("=======DEVICE=======", device.getName() + " " + result.getRssi());
                            // autoConnect is true here, unlike connectGatt(String), which connects
                            // directly with false. An earlier GATT client is closed first.
                            closeGatt();
                            mBluetoothGatt = device.connectGatt(activity.getApplicationContext(), true, bluetoothGattCallback);
                            bluetoothLeScanner.stopScan(scanAndConnectCallback);
                        }
                    }
                }
            }
        }
    };

    /** Communication **/


    boolean needCloseGatt = false;

    /**
     * The single open GATT client; the connect paths close it before replacing it, and closeGatt
     * sets it back to null.
     */
    BluetoothGatt mBluetoothGatt;
    ArrayList<byte[]> commandQueue;

    public void writeData(byte[] message) {
        // Sent at once only when no write is outstanding; otherwise a later notification releases
        // it through send.
        commandQueue.add(message);
        if (!isSending) {
            send();
        }
    }

    public void send() {
        try {
            // Without an open client and a write characteristic nothing happens and the message
            // stays queued for a later send.
            if (mBluetoothGatt != null && writeConnection != null) {
                // The write runs on the main looper 50 ms later, so the front of the queue is
                // taken then, not when send is called.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] currentCommand = commandQueue.remove(0);
                        // A 'C' command is answered by 96 frames, any other by one
                        commandCount = (currentCommand[0] == 'C') ? TrackerAPI.QUARTERS : 1;
                        // Example: a command starting with 'A' sets commandCount to 1, so the
                        // first notification on readConnection brings it to 0 and lets the next
                        // queued command go.
                        writeConnection.setValue(currentCommand);
                        mBluetoothGatt.writeCharacteristic(writeConnection);
                        isSending = true;
                    }
                }, 50);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Scales logics
     **/

    public void sendToScale(byte[] message) {
        // Writes straight to the scale characteristic, bypassing commandQueue, so it does not wait
        // behind queued commands.
        if (mBluetoothGatt != null && scalesWriteConnection != null) {
            scalesWriteConnection.setValue(message);
            mBluetoothGatt.writeCharacteristic(scalesWriteConnection);
            isSending = true;
        }
    }

    public void setCommunicationCallback(CommunicationCallback communicationCallback) {
        this.communicationCallback = communicationCallback;
    }

    public void removeCommunicationCallback() {
        this.communicationCallback = null;
    }

    public boolean connectGatt(String id) {
        // Cleared so that a drop of this new link leaves the client open unless disconnectGatt
        // later asks to close it.
        needCloseGatt = false;
        // Looks only in scalesDevices, so the address must come from an earlier scale scan;
        // returns false when no listed device matches, case ignored.
        for (int i = 0; i < scalesDevices.size(); i++) {
            if (scalesDevices.get(i).getAddress().equalsIgnoreCase(id)) {

                BluetoothDevice device = scalesDevices.get(i);
                // An earlier GATT client, still open after a drop or a status 133, is closed first.
                closeGatt();
                // autoConnect false asks for a direct connection; the outcome arrives later in
                // onConnectionStateChange, not in the return value.
                mBluetoothGatt = device.connectGatt(activity.getApplicationContext(), false, bluetoothGattCallback);

                return true;
            }
        }
        return false;
    }

    public void discoverServices() {
        // Needs an open client, since mBluetoothGatt is used without a check.
        mBluetoothGatt.discoverServices();
    }

    public void disconnectGatt(boolean closeGatt) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            // disconnect() returns before the link drops; the flag is read when STATE_DISCONNECTED
            // arrives, and the client is closed then if closeGatt was true.
            needCloseGatt = closeGatt;
        } else {
            // With no client open the disconnect is reported at once, with message "true" and the
            // device field.
            communicationCallback.onDisconnect(device, "true");
        }
    }

    public void closeGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Nulling the field keeps send, sendToScale and disconnectGatt from using the closed
            // client.
            mBluetoothGatt = null;
        }
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Status 133 skips the state handling below: no service discovery and no close, only a
            // call to connectToAddress with targetId 300 ms later on the main looper.
            if (status == 133) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        connectToAddress(targetId);
                    }
                }, 300);
            } else {
                if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                    // Services are discovered on every new connection; the characteristics are
                    // picked up in onServicesDiscovered.
                    gatt.discoverServices();
                } else if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                    // Closed only when disconnectGatt asked for it; otherwise the client stays
                    // open and the next connect call closes it first.
                    if (needCloseGatt) closeGatt();
                }
            }
            Log.wtf("STATE: ", String.valueOf(newState));
            Log.wtf("STATUS", String.valueOf(status));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Clearing isSending lets the first writeData after a connection send right away.
            isSending = false;
            Handler handler = new Handler(Looper.getMainLooper());
            // The lookup waits 1000 ms on the main looper; the discovery status is not checked.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<BluetoothGattService> services = gatt.getServices();
                    for (int i = 0; i < services.size(); i++) {
                        Log.wtf("=SERVICES=", services.get(i).getUuid().toString());
                        services.get(i).getCharacteristics();
                    }
                    try {
                        // getService returns null when the fff0 service is missing; the resulting
                        // exception is caught below and reported as onError("false").
                        List<BluetoothGattCharacteristic> characteristics =
                                gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).getCharacteristics();
                        for (int i = 0; i < characteristics.size(); i++) {
                            Log.wtf("=characteristics=", characteristics.get(i).getUuid().toString());
                            // Matching uses contains on the full UUID string, so a later
                            // characteristic whose UUID holds fff4 overwrites an earlier one.
                            if (characteristics.get(i).getUuid().toString().contains("fff4")) {
                                scalesReadConnection = characteristics.get(i);
                                // Notifications are switched on by writing
                                // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor
                                // (2902) of fff4, the only one that takes it.
                                for (BluetoothGattDescriptor desc : scalesReadConnection.getDescriptors()) {
                                    if (desc.getUuid().toString().startsWith("00002902")) {
                                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        gatt.writeDescriptor(desc);
                                    }
                                }
                            }
                            if (characteristics.get(i).getUuid().toString().contains("fff3")) {
                                // writeData's queue writes to the scale's write characteristic too.
                                writeConnection = scalesWriteConnection = characteristics.get(i);
                            }
                        }
                        // readConnection wins when set; otherwise notifications for fff4 are
                        // turned on locally.
                        if (readConnection != null) {
                            gatt.setCharacteristicNotification(readConnection, true);
                        } else if (scalesReadConnection != null) {
                            gatt.setCharacteristicNotification(scalesReadConnection, true);
                        }
                        // isScale is set only by scanScalesAndConnectCallback and cleared here, so
                        // only the connection that follows such a scan reports onStartSession.
                        if(isScale){
                            isScale = false;
                            communicationCallback.onStartSession();
                        } else {
                            communicationCallback.onConnect(gatt.getDevice());
                        }

                    } catch (Exception e) {
                            // A failure anywhere in the lookup ends here, and onConnect or
                            // onStartSession is not reached when the failure comes before them.
                            communicationCallback.onError("false");
                    }
                }
            }, 1000);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Tracker path: counts down the frames owed for the last queued command and sends the
            // next one once none are owed.
            if (characteristic.equals(readConnection)) {
                byte[] response = readConnection.getValue();
                // 0xFF is the marker that lets a 'C' burst end before all 96 frames arrive.
                if (response[0] == 'C' && response[1] == (byte) 0xFF) {
                    // Worked numbers: from 96, a marker frame gives 96 - 95 = 1 and the decrement
                    // below makes 0; from 10 it gives -85, which the clamp below turns into 0.
                    commandCount -= 95;
                }
                communicationCallback.onMessage(response);
                commandCount = commandCount > 0 ? commandCount - 1 : 0;
                // send() is called before isSending is cleared; its write happens 50 ms later on
                // the main looper, which sets isSending again.
                if (commandQueue.size() > 0 && commandCount == 0) {
                    send();
                }
                isSending = false;
            }
            // Scale path: each notification releases the next queued command, with no frame count.
            if (characteristic.equals(scalesReadConnection)) {
                byte[] response = scalesReadConnection.getValue();
                if (commandQueue.size() > 0) {
                    send();
                }
                communicationCallback.onMessage(response);
                isSending = false;
            }
            if (characteristic.equals(scalesWriteConnection)) {

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }
    };


    /**
     * Callback class to receive responses into activity.
     */
    public interface CommunicationCallback {
        /**
         * Called from onServicesDiscovered after the characteristics are set, unless isScale was
         * set.
         */
        public void onConnect(BluetoothDevice device);
        public void onConnectError(BluetoothDevice device, String message);
        /**
         * Called here only by disconnectGatt, when no client is open.
         */
        public void onDisconnect(BluetoothDevice device, String message);
        /**
         * Receives the raw value of each notification on readConnection or scalesReadConnection.
         */
        public void onMessage(byte[] data);
        /**
         * isScalesConnect is true when the result comes from scanScalesAndConnect and false from scanScales.
         */
        public void onScanFinish(ArrayList<BluetoothDevice> scales, boolean isScalesConnect);
        public void sendLog(String message);
        /**
         * Called with "false" when the characteristic lookup after service discovery throws.
         */
        public void onError(String message);
        /**
         * Called instead of onConnect for the connection that follows a scanScalesAndConnect
         * result.
         */
        public void onStartSession();
    }

    public interface DiscoveryCallback {
        public void onFinish(BluetoothDevice device);

        public void onError(String message);
    }

}
