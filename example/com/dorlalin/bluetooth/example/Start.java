/*
 * Replays a text script against a Host, one line at a time. Each line sends a plugin action
 * through the bridge, makes a TrackerStandIn or ScaleStandIn advertise, acts on one of them, or
 * lets time pass. main starts JUnit on this class only so that the Robolectric runner sets up the
 * Android environment before run executes. Devices declared on earlier lines are kept by MAC for
 * later walk, sleep and stepon lines.
 */
package com.dorlalin.bluetooth.example;

import com.dorlalin.bluetooth.stubs.PeripheralStandIn;
import com.dorlalin.bluetooth.stubs.ScaleStandIn;
import com.dorlalin.bluetooth.stubs.TrackerStandIn;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: hosts CoachCareBluetooth as Cordova loads it (Host) under Robolectric and runs a
 * script, one line at a time, printing every reply as it comes:
 *   ACTION JSON-ARGS                     e.g. scan ["tracker"]: sent through the bridge; the next
 *                                        line waits for its first reply (three seconds at most)
 *   tracker NAME MAC RSSI                a stand-in tracker comes in range
 *   scale NAME MAC RSSI                  a stand-in scale comes in range
 *   walk MAC yyyy-MM-ddTHH:mm STEPS      the tracker's wearer walks
 *   sleep MAC yyyy-MM-ddTHH:mm MINUTES RESTFULNESS   ... or sleeps (restfulness 0 to 100)
 *   stepon MAC KG OHMS                   a person steps on the scale
 *   wait SECONDS
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // run takes no arguments, so the script path reaches it through this property.
        System.setProperty("script", args[0]);
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exits with status 1 when the run failed, after printing each failure's trace.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (System.getenv("LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        Host host = new Host();
        host.out = System.out;
        Map<String, PeripheralStandIn> devices = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // Only the first word is split off, so an action's JSON arguments keep their spaces.
            String[] w = line.trim().split("\\s+", 2);
            if (w[0].isEmpty() || w[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            // The words after the first, split on whitespace, for the device lines; a line with
            // nothing after its first word gives an empty array.
            String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
            switch (w[0]) {
                case "tracker":
                case "scale": {
                    PeripheralStandIn d = w[0].equals("tracker") ? new TrackerStandIn(a[0], a[1]) : new ScaleStandIn(a[0], a[1]);
                    // Keyed by the MAC, the second argument; a later line with the same MAC
                    // replaces the earlier device.
                    devices.put(a[1], d);
                    d.advertise(Integer.parseInt(a[2]));
                    break;
                }
                // The MAC must come from an earlier tracker line, because the map lookup is cast
                // to TrackerStandIn.
                case "walk":
                    ((TrackerStandIn) devices.get(a[0])).walk(LocalDateTime.parse(a[1]), Integer.parseInt(a[2]));
                    break;
                case "sleep":
                    ((TrackerStandIn) devices.get(a[0])).sleep(LocalDateTime.parse(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                    break;
                case "stepon":
                    ((ScaleStandIn) devices.get(a[0])).stepOn(Double.parseDouble(a[1]), Integer.parseInt(a[2]));
                    break;
                case "wait":
                    // Fractional seconds are allowed: 0.5 idles for 500 ms.
                    host.idle((long) (Double.parseDouble(a[0]) * 1000));
                    break;
                default:
                    // A line with no arguments sends the empty array [].
                    String id = host.exec(w[0], w.length > 1 ? w[1] : "[]");
                    long end = System.currentTimeMillis() + 3000;
                    // Stops at the first reply with this id or after three seconds, whichever
                    // comes first; later replies still print the next time time passes.
                    while (System.currentTimeMillis() < end && host.replies.stream().noneMatch(r -> r.id.equals(id))) {
                        host.idle(20);
                    }
            }
        }
        // Gives replies still under way one more second to arrive and print before the test ends.
        host.idle(1000);
    }
}
