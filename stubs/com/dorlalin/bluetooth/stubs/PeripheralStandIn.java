/*
 * Lets tests run the app's Bluetooth LE code against a simulated device. The constructor hooks
 * GATT connections on the shadow device, and onNewGattConnection swaps the app's callback for
 * Radio. Radio's connected and subscribed flags, together with the nextSlot pacing, then decide
 * whether and when notify delivers a value.
 */
package com.dorlalin.bluetooth.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a Bluetooth LE peripheral (a device is not rebuilt), on Robolectric's Bluetooth
 * shadows. It advertises into the shadow LE scanner, takes every connectGatt to its device, shows
 * its GATT services, sees each write the app makes and sends notifications, all app-bound
 * callbacks arriving on its own "radio" thread, as binder callbacks do on a phone.
 */
public abstract class PeripheralStandIn {
    public static final UUID CCCD = uuid16(0x2902);

    public final String name;
    public final String mac;
    public final BluetoothDevice device;
    protected final List<BluetoothGattService> services = new ArrayList<>();
    /** Every value the app wrote, in order. */
    public final List<byte[]> writes = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-radio");
        t.setDaemon(true);
        return t;
    });
    private volatile BluetoothGatt gatt;
    /** Every GATT client the app opened to it. */
    private final List<BluetoothGatt> gatts = new CopyOnWriteArrayList<>();
    private volatile BluetoothGattCallback app;
    private volatile boolean connected;
    /** Whether the app has switched notifications on (written the client configuration). */
    public volatile boolean subscribed;
    /** The status its service discovery ends with: GATT_SUCCESS, or a failure such as 133. */
    public volatile int discoveryStatus = BluetoothGatt.GATT_SUCCESS;
    static final long CONNECTION_INTERVAL_MILLIS = 15;
    static final long ADVERTISING_INTERVAL_MILLIS = 100;
    private long nextSlot;

    protected PeripheralStandIn(String name, String mac) {
        this.name = name;
        this.mac = mac;
        // The adapter hands out one device per address, so the app sees this name and hook.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public static UUID uuid16(int uuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", uuid));
    }

    protected BluetoothGattService addService(UUID uuid) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(s);
        return s;
    }

    protected static void writeCharacteristic(BluetoothGattService s, UUID uuid) {
        s.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    protected static void notifyCharacteristic(BluetoothGattService s, UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(c);
    }

    /** Advertising payload: flags and the complete local name. */
    protected byte[] advertisingBytes() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        b.write(2);
        b.write(0x01);
        b.write(0x06);
        b.write(n.length + 1);
        b.write(0x09);
        b.write(n, 0, n.length);
        return b.toByteArray();
    }

    /**
     * Comes in range: advertises once an advertising interval to the scans running, as long as
     * the phone that saw it come is the one running.
     */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingBytes()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        Application phone = RuntimeEnvironment.getApplication();
        radio.scheduleAtFixedRate(() -> {
            if (RuntimeEnvironment.getApplication() != phone) {
                throw new IllegalStateException("out of range"); // ends the advertising
            }
            try {
                for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(scanner.getActiveScans())) {
                    if (p.scanCallback() != null && (p.scanFilters().isEmpty()
                            || p.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                        p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            } catch (ConcurrentModificationException e) {
                // a scan started or stopped meanwhile: the next advertisement reaches it
            }
        }, ADVERTISING_INTERVAL_MILLIS, ADVERTISING_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt sg = shadowOf(newGatt);
        for (BluetoothGattService s : services) {
            sg.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    sg.allowCharacteristicNotification(c);
                }
            }
        }
        gatt = newGatt;
        gatts.add(newGatt);
        app = sg.getGattCallback();
        sg.setGattCallback(new Radio());
        radio.execute(() -> sg.notifyConnection(mac));
    }

    /** What the device does with a value the app wrote. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /**
     * Sends a notification after delayMillis, if the app is connected and subscribed then. The link
     * carries one notification a connection interval, the earliest one interval from now, so an
     * answer never comes before the write that asked for it has ended and a burst goes out at that
     * pace.
     */
    public synchronized void notify(UUID characteristic, byte[] value, long delayMillis) {
        long now = System.currentTimeMillis();
        long at = Math.max(now + Math.max(delayMillis, CONNECTION_INTERVAL_MILLIS), nextSlot);
        nextSlot = at + CONNECTION_INTERVAL_MILLIS;
        radio.schedule(() -> {
            if (!connected || !subscribed) {
                return;
            }
            BluetoothGattCharacteristic c = null;
            for (BluetoothGattService s : gatt.getServices()) {
                c = c != null ? c : s.getCharacteristic(characteristic);
            }
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        }, at - now, TimeUnit.MILLISECONDS);
    }

    public void notify(UUID characteristic, byte[] value) {
        notify(characteristic, value, 0);
    }

    /** Whether the app has closed every GATT client it opened to it. */
    public boolean isClosed() {
        return !gatts.isEmpty() && gatts.stream().allMatch(g -> shadowOf(g).isClosed());
    }

    /** Goes out of range: the link drops without the app asking. */
    public void drop() {
        radio.execute(() -> shadowOf(gatt).notifyDisconnection(mac));
    }

    /** Hands each callback on to the app's own, on the radio thread, in order. */
    private final class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            subscribed = subscribed && connected;
            // BluetoothManager's view of the link, which RxAndroidBle asks before it disconnects
            if (connected) {
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                        .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            } else {
                List<?> l = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
                synchronized (l) {
                    l.removeIf(e -> device.equals(ReflectionHelpers.callInstanceMethod(e, "device")));
                }
            }
            radio.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The status argument is ignored and the app always gets discoveryStatus, whereas on a
            // phone the callback reports the status the discovery ended with.
            radio.execute(() -> app.onServicesDiscovered(g, discoveryStatus));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            subscribed = subscribed || java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            radio.execute(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            writes.add(value);
            radio.execute(() -> app.onCharacteristicWrite(g, c, status));
            radio.execute(() -> onWrite(c.getUuid(), value));
        }
    }
}
