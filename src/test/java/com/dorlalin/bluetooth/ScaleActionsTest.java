/*
 * Drives the scale actions end to end through the host. Each measuring test puts a simulated scale
 * in range with sync, has a person step on it, and then checks two things: the replies collected
 * under the one callback id, and the bytes the app wrote back to the scale. The scale field is
 * built on the first sync of a test and reused by any later one, so a second request reconnects to
 * the same device.
 */
package com.dorlalin.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlalin.bluetooth.example.Host;
import com.dorlalin.bluetooth.stubs.ScaleStandIn;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleActionsTest extends Hosted {
    static final String SCALE = "AA:BB:CC:00:00:10";
    ScaleStandIn scale;

    /** A scale in range and getDataFromScales sent with the profile; returns its callback id. */
    String sync(String profile) {
        // The scale is built only on the first call in a test, so a later call reuses it. Its
        // advertising keeps running, so the app finds the same device again.
        if (scale == null) {
            scale = new ScaleStandIn("IP_S3", SCALE);
            scale.advertise(-60);
        }
        String id = host.exec("getDataFromScales", "[\"\", " + profile + "]");
        // Polls in 20 ms steps for up to 10 s. The radio clears subscribed when the link drops, so
        // after a drop this waits for the new connection to switch notifications on. If that never
        // happens, the id is still returned and the later await is what fails.
        for (int waited = 0; waited < 10_000 && !scale.subscribed; waited += 20) {
            host.idle(20); // found, connected, notifications on
        }
        return id;
    }

    /**
     * Takes ints so that bytes such as 0xFD need no cast. It is true if any single write equals
     * them exactly, wherever that write came in the order.
     */
    boolean wrote(int... bytes) {
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            expected[i] = (byte) bytes[i];
        }
        return scale.writes.stream().anyMatch(w -> java.util.Arrays.equals(w, expected));
    }

    @Test
    public void scanFindsTheScale() throws Exception {
        new ScaleStandIn("Dorlalin_Scale_V2", SCALE).advertise(-60);
        Host.Reply found = call("scan", "[\"scales\"]");
        JSONObject scale = new JSONArray(found.payload).getJSONObject(0);
        assertEquals(SCALE, scale.getString("id"));
        assertEquals("scales", scale.getString("type"));
        assertTrue(found.keep);
    }

    @Test
    public void getDataFromScalesReportsWeightResistanceThenBodyComposition() throws Exception {
        String id = sync("{\"gender\":\"male\",\"age\":35,\"height\":180,\"weight\":80,\"strideLength\":75}");
        // 80.4 kg is 804 units of 100 g, and the resistance reply carries it as 80400.0.
        scale.stepOn(80.4, 500);
        Host.Reply last = host.await(r -> r.id.equals(id) && r.payload.contains("final"));
        List<String> replies = host.replies.stream().filter(r -> r.id.equals(id)).map(r -> r.payload)
                .collect(Collectors.toList());
        assertEquals("weight", new JSONObject(replies.get(0)).getString("stage"));
        JSONObject resistor = new JSONObject(replies.stream().filter(r -> r.contains("resistor")).findFirst().get());
        assertEquals("500.0", resistor.getJSONObject("data").getString("resistor"));
        assertEquals("80400.0", resistor.getJSONObject("data").getString("weight"));
        JSONObject body = new JSONObject(last.payload).getJSONObject("data");
        assertEquals("male", body.getString("gender"));
        assertEquals("35", body.getString("age"));
        // With 180 cm and 500 ohm, ScaleStandIn's fat-free mass is 0.518*180^2/500 + 0.231*80.4 +
        // 4.229 - 4.104 = 52.26 kg, so fat is (80.4 - 52.26)/80.4 = 35.0 %. Water 47.5, muscle
        // 61.8, bone 2.6 and cal 1499 all follow from 52.26 kg. Viscera is round(24.8 BMI - 13) =
        // 12.
        assertEquals("35.0", body.getString("bodyFatPercent"));
        assertEquals("47.5", body.getString("waterPercent"));
        assertEquals("61.8", body.getString("musclePercent"));
        assertEquals("2.6", body.getString("boneWeight"));
        assertEquals("12.0", body.getString("viscera"));
        assertEquals("1499.0", body.getString("cal"));
        // the profile with the male bit (128 + 35), then the stop; then the link is closed
        assertTrue(wrote(0xFD, 0x53, 0, 0, 0xFF, 0xA3, 180));
        // Gives the app time to send the stop and close its client after the final reply.
        host.idle(500);
        assertTrue(wrote(0xFD, 0x31));
        assertTrue(scale.isClosed());
    }

    @Test
    public void theProfileIsClampedAndAWomanHasNoGenderBit() throws Exception {
        String id = sync("{\"gender\":\"female\",\"age\":5,\"height\":250,\"weight\":150,\"strideLength\":60}");
        // At 218 cm and 900 ohm the fat-free mass is 57.9 kg, so fat is (150 - 57.9)/150 = 61.4 %,
        // sent as 614 tenths.
        scale.stepOn(150, 900);
        Host.Reply last = host.await(r -> r.id.equals(id) && r.payload.contains("final"));
        // Age 5 goes out as 10 and height 250 as 218, and without the male bit the age byte is a
        // plain 10.
        assertArrayEquals(new byte[] {(byte) 0xFD, 0x53, 0, 0, (byte) 0xFF, 10, (byte) 218},
                scale.writes.stream().filter(w -> w[1] == 0x53).findFirst().get());
        JSONObject body = new JSONObject(last.payload).getJSONObject("data");
        assertEquals("female", body.getString("gender"));
        assertEquals("10", body.getString("age"));
        // over 51.1 %: the fat nibble is 2
        assertEquals("61.4", body.getString("bodyFatPercent"));
    }

    @Test
    public void afterTheScaleDroppedTheLinkASecondRequestMeasuresAndLeavesNoClientOpen() {
        String profile = "{\"gender\":\"male\",\"age\":35,\"height\":180,\"weight\":80,\"strideLength\":75}";
        sync(profile);
        // Ends the first link from the device side. The idle lets the disconnection reach the app
        // before the second request goes out.
        scale.drop();
        host.idle(300);
        String id = sync(profile);
        scale.stepOn(80.4, 500);
        host.await(r -> r.id.equals(id) && r.payload.contains("final"));
        host.idle(500);
        // isClosed needs every client the app opened to be closed, including the first one that
        // was dropped.
        assertTrue(scale.isClosed());
    }

    @Test
    public void anInvalidWeightIsAnError() {
        String id = sync("{\"gender\":\"male\",\"age\":35,\"height\":180,\"weight\":80,\"strideLength\":75}");
        // 250 kg is 2500 units, over the 1800 capacity, so the scale sends only the not-valid
        // frame and no live weights.
        scale.stepOn(250, 500);
        Host.Reply error = host.await(id);
        assertFalse(error.ok);
        assertEquals("false", error.payload);
    }

    @Test
    public void withoutBodyCompositionTheMeasurementEndsInAnErrorAndTheScaleStops() {
        String id = sync("{\"gender\":\"male\",\"age\":35,\"height\":180,\"weight\":80,\"strideLength\":75}");
        scale.stepOn(80, 0); // no contact: no resistance, and a result whose fat nibble is F0
        assertFalse(host.await(r -> r.id.equals(id) && !r.ok).ok);
        // Leaves time for the app, after its error reply, to send the stop and close the link.
        host.idle(2000);
        assertTrue(wrote(0xFD, 0x31));
        assertTrue(scale.isClosed());
    }
}
