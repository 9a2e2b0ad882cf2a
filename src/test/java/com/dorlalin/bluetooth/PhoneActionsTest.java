/*
 * Checks the plugin actions that answer from the phone alone: Bluetooth state, the coarse location
 * permission, scanning and toasts. Each test changes Robolectric's shadowed adapter, application
 * or scanner, then reads the bridge reply or the shadow's recorded state. Host has already
 * switched Bluetooth on and granted the plugin.xml permissions, so every test starts from that.
 */
package com.dorlalin.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import com.dorlalin.bluetooth.example.Host;
import com.dorlalin.bluetooth.stubs.ScaleStandIn;
import com.dorlalin.bluetooth.stubs.TrackerStandIn;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneActionsTest extends Hosted {

    @Test
    public void isEnabledAnswersTrueOnlyWhileBluetoothIsOn() {
        assertEquals("true", ok("isEnabled", "[]"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, the reply is an error, yet its payload is still the text false.
        Host.Reply off = call("isEnabled", "[]");
        assertFalse(off.ok);
        assertEquals("false", off.payload);
    }

    @Test
    public void fetchCoarsePermissionTellsWhetherItIsGranted() {
        assertEquals("true", ok("fetchCoarsePermission", "[]"));
        // Revoking the permission leaves the call a success; only the payload changes.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("false", ok("fetchCoarsePermission", "[]"));
    }

    @Test
    public void grantCoarsePermissionAsksTheUserWhenNotGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The request goes through the host's activity, whose shadow records the last permissions
        // asked for.
        ok("grantCoarsePermission", "[]");
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void stopScanEndsEveryScanAndAnswers() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // a scale asked for and not in range: the scan for it goes on until stopScan
        host.exec("getDataFromScales", "[\"\", {\"gender\":\"male\",\"age\":35,\"height\":180,\"weight\":80,\"strideLength\":75}]");
        // Gives the scan time to start before stopScan runs.
        host.idle(300);
        assertEquals("OK", ok("stopScan", "[]"));
        assertTrue(scanner.getActiveScans().isEmpty());
        // a second tracker scan takes the place of the first
        host.exec("scan", "[\"tracker\"]");
        host.exec("scan", "[\"tracker\"]");
        // Both scan calls are processed during this idle, after which exactly one scan may be
        // active.
        host.idle(300);
        assertEquals(1, scanner.getActiveScans().size());
        assertEquals("OK", ok("stopScan", "[]"));
    }

    @Test
    public void scanAllReportsTrackersAndScalesToOneCallback() throws Exception {
        new TrackerStandIn("IP_T3", TRACKER).advertise(-50);
        new ScaleStandIn("IP_S3", "AA:BB:CC:00:00:10").advertise(-60);
        String id = host.exec("scanAll", "[]");
        // keep must be true on the tracker reply, so that the same callback id can still carry the
        // scale reply awaited next.
        assertTrue(host.await(r -> r.id.equals(id) && r.payload.contains("\"type\":\"tracker\"")).keep);
        Host.Reply scale = host.await(r -> r.id.equals(id) && r.payload.contains("\"type\":\"scales\""));
        // The scale reply's payload is a JSON array of devices, whose first entry is the scale
        // advertised above.
        assertEquals("IP_S3", new JSONArray(scale.payload).getJSONObject(0).getString("name"));
    }

    @Test
    public void showMessageShowsAToast() {
        ok("showMessage", "[\"Step on the scale\"]");
        assertEquals("Step on the scale", ShadowToast.getTextOfLatestToast());
        // an argument missing: the error comes back
        assertFalse(call("showMessage", "[]").ok);
    }
}
