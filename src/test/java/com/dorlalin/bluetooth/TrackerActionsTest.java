/*
 * Exercises each tracker action through the host. Most tests connect a simulated tracker with
 * connectTracker and put data on it, such as walks, sleeps or a battery level. They then check the
 * JSON or plain payload the app answers with, or the writes and vibrations the tracker received. A
 * command sent while a multi-frame answer is still arriving is held back until that answer ends.
 * One test checks this by watching the tracker's writes.
 */
package com.dorlalin.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.dorlalin.bluetooth.example.Host;
import com.dorlalin.bluetooth.stubs.TrackerStandIn;
import java.time.LocalDate;
import java.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerActionsTest extends Hosted {

    @Test
    public void scanListsTrackersStrongestFirst() throws Exception {
        // The first tracker is already advertising when the scan starts, and the second appears
        // only after it. The await therefore waits for a reply listing both.
        new TrackerStandIn("IP_T3", TRACKER).advertise(-80);
        String id = host.exec("scan", "[\"tracker\"]");
        new TrackerStandIn("Dorlalin_T2", "AA:BB:CC:00:00:02").advertise(-45);
        Host.Reply both = host.await(r -> r.id.equals(id) && r.payload.contains(TRACKER) && r.payload.contains("00:02"));
        JSONArray list = new JSONArray(both.payload);
        // -45 is stronger than -80, so the tracker found later still comes first.
        assertEquals("Dorlalin_T2", list.getJSONObject(0).getString("name"));
        assertEquals(TRACKER, list.getJSONObject(1).getString("id"));
        assertTrue(both.keep);
    }

    @Test
    public void connectRejectsAnEmptyIdOrBluetoothOffThenConnectsByMac() {
        Host.Reply empty = call("connect", "[\"\"]");
        assertFalse(empty.ok);
        assertEquals("Undefined device id", empty.payload);
        // Turns the shadow adapter off so connect answers "false". It is switched back on before
        // connectTracker, or that connect would fail too.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host.Reply off = call("connect", "[\"" + TRACKER + "\"]");
        assertFalse(off.ok);
        assertEquals("false", off.payload);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        connectTracker();
    }

    @Test
    public void connectFailsWhenServiceDiscoveryFails() {
        TrackerStandIn tracker = new TrackerStandIn("IP_T3", TRACKER);
        // A discovery that ends in 133 instead of success makes connect fail even though the link
        // itself comes up.
        tracker.discoveryStatus = 133;
        tracker.advertise(-50);
        Host.Reply failed = call("connect", "[\"" + TRACKER + "\"]");
        assertFalse(failed.ok);
        assertEquals("false", failed.payload);
    }

    @Test
    public void disconnectDropsTheLink() {
        TrackerStandIn tracker = connectTracker();
        assertEquals("true", ok("disconnect", "[\"" + TRACKER + "\"]"));
        // Lets the disconnection callbacks arrive before isClosed is checked.
        host.idle(300);
        assertTrue(tracker.isClosed());
    }

    @Test
    public void disconnectAnswersAfterTheTrackerDroppedTheLink() {
        TrackerStandIn tracker = connectTracker();
        assertTrue(CoachCareBluetooth.tracker.btManager.isConnected());
        tracker.drop();
        // Gives the dropped link time to reach the app's manager. After that, disconnect still
        // answers "true" with no link left to close.
        host.idle(300);
        assertFalse(CoachCareBluetooth.tracker.btManager.isConnected());
        assertEquals("true", ok("disconnect", "[\"" + TRACKER + "\"]"));
    }

    @Test
    public void startSessionAnswersOnceServicesAreDiscovered() {
        connectTracker();
        assertEquals("OK", ok("startSession", "[]"));
    }

    @Test
    public void deviceTimeIsSetThenRunsOn() {
        connectTracker();
        assertEquals("true", ok("setDeviceTime", "[\"2026-12-16 07:30:00\"]"));
        // Waits just over a second so the tracker clock has moved on. The pattern allows 1 to 3 s
        // for the round trips of the two commands.
        host.idle(1100);
        assertTrue(ok("getDeviceTime", "[]").matches("2026-12-16 07:30:0[1-3]"));
    }

    @Test
    public void userPersonalInfoIsStoredOnTheTracker() throws Exception {
        connectTracker();
        String info = "{\"gender\":\"female\",\"age\":41,\"height\":165,\"weight\":62,\"strideLength\":68}";
        assertEquals("true", ok("setUserPersonalInfo", "[" + info + "]"));
        // Both sides are reparsed before comparing, so spacing does not matter, but value types
        // do: an age sent back as "41" instead of 41 would fail.
        assertEquals(new JSONObject(info).toString(), new JSONObject(ok("getUserPersonalInfo", "[]")).toString());
    }

    @Test
    public void detailedDayActivityHasOneRowPerQuarterHour() throws Exception {
        TrackerStandIn tracker = connectTracker();
        ok("setUserPersonalInfo", "[{\"gender\":\"male\",\"age\":35,\"height\":180,\"weight\":80,\"strideLength\":75}]");
        // 08:20 falls in the quarter starting 08:15, which is row 8*4 + 1 = 33. The distance is
        // 1000 steps of the 75 cm stride, 0.75.
        tracker.walk(LocalDateTime.parse("2026-12-15T08:20"), 1000);
        String day = host.exec("getDetailedDayActivity", "[{\"date\":\"2026-12-15\"}]");
        // Waits up to 3 s, in 20 ms steps, until the tracker has received a write whose first byte
        // is 'C'. The extra 100 ms lets frames of the answer start arriving.
        for (int waited = 0; waited < 3000 && tracker.writes.stream().noneMatch(w -> w[0] == 'C'); waited += 20) {
            host.idle(20);
        }
        host.idle(100);
        // asked while the 96 frames come: it goes out only once all of them have come
        String target = host.exec("getTargetSteps", "[]");
        host.idle(400);
        assertTrue(tracker.writes.stream().noneMatch(w -> w[0] == 'g'));
        JSONArray rows = new JSONArray(host.await(day).payload);
        // 96 rows is 24 hours times 4 quarters.
        assertEquals(96, rows.length());
        JSONObject walked = rows.getJSONObject(33);
        assertEquals("2026-12-15 08:15", walked.getString("time"));
        assertEquals(1000, walked.getInt("steps"));
        assertEquals(0.75, walked.getDouble("distance"), 1e-6);
        assertEquals(45.6, walked.getDouble("calories"), 1e-3);
        // No target was set in this test, so this is the tracker's stored value. It arrives only
        // after the day's frames.
        assertEquals("{\"steps\":\"10000\"}", host.await(target).payload);
    }

    @Test
    public void detailedDayActivityOfAnEmptyDayIsEmpty() {
        connectTracker();
        assertEquals("[]", ok("getDetailedDayActivity", "[{\"date\":\"2026-12-14\"}]"));
        // the [67, FF] frame ends the wait for 96 frames: the next command is answered
        assertEquals("100", ok("getDevicesBatteryStatus", "[]"));
    }

    @Test
    public void summaryDayActivityTotalsTheDayAndLeavesOutAnEmptyDay() throws Exception {
        TrackerStandIn tracker = connectTracker();
        tracker.walk(LocalDateTime.parse("2026-12-15T08:20"), 1000);
        tracker.walk(LocalDateTime.parse("2026-12-15T18:05"), 3000);
        // When deviceDate is given, the reply's date comes from it, not from date. The two walks
        // add up to 1000 + 3000 = 4000 steps.
        JSONObject day = new JSONArray(ok("getSummaryDayActivity", "[{\"date\":\"x\",\"deviceDate\":\"2026-12-15\"}]")).getJSONObject(0);
        assertEquals("2026-12-15", day.getString("date"));
        assertEquals("4000", day.getString("steps"));
        assertEquals("159.6", day.getString("calories"));
        assertEquals("2.8", day.getString("distance"));
        // A day with nothing walked gives an empty list, not a row of zeros.
        assertEquals("[]", ok("getSummaryDayActivity", "[{\"date\":\"x\",\"deviceDate\":\"2026-12-14\"}]"));
    }

    @Test
    public void lastActivityIsTheLatestQuarterWalked() throws Exception {
        TrackerStandIn tracker = connectTracker();
        // The walks are added latest first, so the answer depends on time, not on the order they
        // were added. 18:05 lies in the 18:00 quarter.
        tracker.walk(LocalDateTime.parse("2026-12-15T18:05"), 3000);
        tracker.walk(LocalDateTime.parse("2026-12-15T08:20"), 1000);
        JSONObject last = new JSONObject(ok("getLastActivity", "[]"));
        assertEquals("2026-12-15 18:00", last.getString("date"));
        assertEquals("3000", last.getString("steps"));
    }

    @Test
    public void targetStepsAreStored() {
        connectTracker();
        assertEquals("true", ok("setTargetSteps", "[70000]"));
        assertEquals("{\"steps\":\"70000\"}", ok("getTargetSteps", "[]"));
    }

    @Test
    public void distanceUnitIsStoredAndAnUnknownOneIsRefused() {
        connectTracker();
        assertEquals("true", ok("setDistanceUnit", "[\"mile\"]"));
        // An unknown unit is refused with "false" and leaves the stored "mile" in place.
        Host.Reply refused = call("setDistanceUnit", "[\"furlong\"]");
        assertFalse(refused.ok);
        assertEquals("false", refused.payload);
        assertEquals("mile", ok("getDistanceUnit", "[]"));
    }

    @Test
    public void batteryStatusIsTheTrackersLevel() {
        // The level is set on the tracker before the request, so the answer must come from the
        // device.
        connectTracker().battery = 64;
        assertEquals("64", ok("getDevicesBatteryStatus", "[]"));
    }

    @Test
    public void softwareVersionIsRead() {
        connectTracker();
        assertEquals("1.2.0", ok("getSoftwareVersion", "[]"));
    }

    @Test
    public void vibrationReachesTheTracker() {
        TrackerStandIn tracker = connectTracker();
        assertEquals("true", ok("activateVibration", "[3]"));
        assertEquals(3, tracker.vibrations);
    }

    @Test
    public void timeFormatIsStored() {
        connectTracker();
        assertEquals("true", ok("setTimeFormat", "[\"12h\"]"));
        assertEquals("12h", ok("getTimeFormat", "[]"));
    }

    @Test
    public void deviceNameIsStored() {
        connectTracker();
        assertEquals("true", ok("setDeviceName", "[\"Morning\"]"));
        assertEquals("Morning", ok("getDeviceName", "[]"));
    }

    @Test
    public void modeIsStored() {
        connectTracker();
        assertEquals("true", ok("setMode", "[\"sleep\"]"));
        assertEquals("sleep", ok("getMode", "[]"));
    }

    @Test
    public void summaryDaySleepTotalsTheNight() throws Exception {
        // A sleep starting at 01:00 lasting 300 minutes with quality 70.
        connectTracker().sleep(LocalDateTime.parse("2026-12-15T01:00"), 300, 70);
        JSONObject night = new JSONArray(ok("getSummaryDaySleep", "[{\"date\":\"x\",\"deviceDate\":\"2026-12-15\"}]")).getJSONObject(0);
        assertEquals(300, night.getInt("minutes"));
        assertEquals(70, night.getInt("quality"));
    }

    @Test
    public void summariesWithoutDeviceDateAreToday() throws Exception {
        TrackerStandIn tracker = connectTracker();
        // Uses the real current date because, without deviceDate, the summaries are meant to fall
        // on today.
        LocalDate today = LocalDate.now();
        tracker.walk(today.atTime(0, 5), 1000);
        tracker.sleep(today.atTime(1, 0), 120, 60);
        JSONObject day = new JSONArray(ok("getSummaryDayActivity", "[{\"date\":\"x\"}]")).getJSONObject(0);
        assertEquals(today.toString(), day.getString("date"));
        assertEquals("1000", day.getString("steps"));
        JSONObject night = new JSONArray(ok("getSummaryDaySleep", "[{\"date\":\"x\"}]")).getJSONObject(0);
        assertEquals(120, night.getInt("minutes"));
        // nor without date
        assertEquals("[" + day + "]", ok("getSummaryDayActivity", "[{}]"));
        assertEquals("[" + night + "]", ok("getSummaryDaySleep", "[{}]"));
    }

    @Test
    public void lastSleepActivityListsItsQuarterHours() throws Exception {
        TrackerStandIn tracker = connectTracker();
        tracker.sleep(LocalDateTime.parse("2026-12-14T23:00"), 60, 20);
        // Only the latest sleep is listed. It has 45 minutes from 23:30, in quarters at 23:30,
        // 23:45 and 00:00, and the last of these is already on the next day.
        tracker.sleep(LocalDateTime.parse("2026-12-15T23:30"), 45, 90);
        JSONArray quarters = new JSONArray(ok("getLastSleepActivity", "[]"));
        assertEquals(3, quarters.length());
        assertEquals("2026-12-16 00:00", quarters.getJSONObject(2).getString("time"));
        assertEquals("90", quarters.getJSONObject(2).getString("quality"));
    }

    @Test
    public void anUnreadableTrackerReplyFailsTheLastRequest() {
        TrackerStandIn tracker = connectTracker();
        String id = host.exec("getMode", "[]");
        // A notification starting with '?' fails the pending getMode with an empty payload instead
        // of leaving it unanswered.
        tracker.notify(TrackerStandIn.NOTIFY, new byte[] {'?', 0});
        Host.Reply error = host.await(r -> r.id.equals(id) && !r.ok);
        assertEquals("", error.payload);
    }
}
