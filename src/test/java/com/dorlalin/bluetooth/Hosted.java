/*
 * Base for tests of the hosted plugin. Each test gets a new Host; call sends one action and waits
 * for its first reply, failing when none comes, and ok also fails when that reply is an error.
 */
package com.dorlalin.bluetooth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlalin.bluetooth.example.Host;
import com.dorlalin.bluetooth.stubs.TrackerStandIn;
import org.junit.Before;

/** CoachCareBluetooth as Cordova loads it, called the way cordova.js calls it. */
public abstract class Hosted {
    static final String TRACKER = "AA:BB:CC:00:00:01";
    Host host;

    @Before
    public void setUpHost() throws Exception {
        // A new Host for each test, so replies and callback ids start from empty.
        host = new Host();
    }

    /** Sends the action and returns its first reply. */
    Host.Reply call(String action, String args) {
        Host.Reply reply = host.await(host.exec(action, args));
        assertNotNull(action + " got no reply", reply);
        return reply;
    }

    /** Sends the action and returns the payload of its first reply, which must be a success. */
    String ok(String action, String args) {
        Host.Reply reply = call(action, args);
        assertTrue(action + ": " + reply, reply.ok);
        return reply.payload;
    }

    /** A tracker in range, connected. */
    TrackerStandIn connectTracker() {
        TrackerStandIn tracker = new TrackerStandIn("IP_T3", TRACKER);
        tracker.advertise(-50);
        // The tracker advertises before connect, so the scan behind connect can find it.
        ok("connect", "[\"" + TRACKER + "\"]");
        return tracker;
    }
}
