/*
 * Sends a computed result for a profile write only while a measurement started by stepOn is on. A
 * later FD 31 write ends it. The weights and impedance that stepOn stores are what the result is
 * built from.
 */
package com.dorlalin.bluetooth.stubs;

import java.util.UUID;

/**
 * Stand-in for a body-composition scale (a device is not rebuilt): it advertises service fff0,
 * notifies on fff4 and takes writes on fff3. A person stepping on makes it send live weights
 * (0x00), then the weight with the resistance (0xFC); the profile (FD 53) makes it compute the
 * body composition and send the full result (0xFF); FD 31 stops it. Weights are in units of
 * 100 g, the top two bits of the high byte left clear.
 */
public class ScaleStandIn extends PeripheralStandIn {
    public static final UUID SERVICE = uuid16(0xfff0);
    public static final UUID NOTIFY = uuid16(0xfff4);
    public static final UUID WRITE = uuid16(0xfff3);
    /** The heaviest weight it can measure, in units of 100 g. */
    static final int CAPACITY = 1800;

    /** The person standing on it: weight in units of 100 g and impedance in ohms, or none. */
    volatile int weight;
    volatile int impedance;
    volatile boolean measuring;

    public ScaleStandIn(String name, String mac) {
        super(name, mac);
        var s = addService(SERVICE);
        notifyCharacteristic(s, NOTIFY);
        writeCharacteristic(s, WRITE);
    }

    @Override
    protected byte[] advertisingBytes() {
        byte[] adv = super.advertisingBytes();
        byte[] out = java.util.Arrays.copyOf(adv, adv.length + 4);
        out[adv.length] = 3;    // complete list of 16-bit service UUIDs: fff0
        out[adv.length + 1] = 0x03;
        out[adv.length + 2] = (byte) 0xf0;
        out[adv.length + 3] = (byte) 0xff;
        return out;
    }

    /**
     * A person steps on: the weight settles over three live readings, then comes the weight with
     * the resistance, or FF FF when the feet make no contact (impedance 0). A weight beyond the
     * capacity is reported as not valid (0xFB).
     */
    public void stepOn(double kg, int ohms) {
        int units = (int) Math.round(kg * 10);
        if (units <= 0 || units > CAPACITY) {
            notify(NOTIFY, new byte[] {(byte) 0xFB, 0, 1});
            return;
        }
        weight = units;
        impedance = ohms;
        measuring = true;
        int[] settling = {units / 2, units * 9 / 10, units};
        for (int i = 0; i < settling.length; i++) {
            notify(NOTIFY, new byte[] {0, (byte) (settling[i] >> 8), (byte) settling[i]}, 200L * i);
        }
        byte high = ohms > 0 ? (byte) (ohms >> 8) : (byte) 0xFF;
        byte low = ohms > 0 ? (byte) ohms : (byte) 0xFF;
        notify(NOTIFY, new byte[] {(byte) 0xFC, (byte) (units >> 8), (byte) units, high, low}, 700);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] v) {
        if (v.length >= 7 && v[0] == (byte) 0xFD && v[1] == 0x53 && measuring) {
            notify(NOTIFY, result(v[5] & 0xFF, v[6] & 0xFF), 300);
        } else if (v.length >= 2 && v[0] == (byte) 0xFD && v[1] == 0x31) {
            measuring = false;
        }
    }

    /**
     * The full result for the profile's age byte (bit 7 set for a man) and height in cm. The
     * fat-free mass comes from the impedance index height^2 / impedance, the weight and the sex;
     * water, bone, muscle and the basal metabolism follow from it. Without an impedance the fat
     * nibble is F0: no body composition.
     */
    byte[] result(int ageByte, int height) {
        byte[] r = new byte[20];
        r[0] = (byte) 0xFF;
        r[1] = (byte) (weight >> 8);
        r[2] = (byte) weight;
        boolean male = (ageByte & 0x80) != 0;
        r[9] = (byte) ageByte; // the profile's gender and age byte, as received
        r[10] = (byte) height;
        if (impedance <= 0) {
            r[12] = (byte) 0xF0;
            return r;
        }
        double kg = weight / 10.0;
        double fatFree = 0.518 * height * height / impedance + 0.231 * kg + (male ? 4.229 : 0) - 4.104;
        double fat = Math.max(5, Math.min(75, (kg - fatFree) / kg * 100));
        fatFree = kg * (1 - fat / 100);
        double bone = fatFree * 0.05;
        int fat10 = (int) Math.round(fat * 10);
        int water10 = (int) Math.round(fatFree * 0.73 / kg * 1000);
        int muscle10 = (int) Math.round((fatFree - bone) / kg * 1000);
        int bmr = (int) Math.round(370 + 21.6 * fatFree);
        double bmi = kg / (height / 100.0 * height / 100.0);
        r[11] = (byte) fat10;
        r[12] = (byte) ((fat10 >> 8) << 4 | water10 >> 8);
        r[13] = (byte) water10;
        r[14] = (byte) (muscle10 >> 8);
        r[15] = (byte) muscle10;
        r[16] = (byte) Math.round(bone * 10);
        r[17] = (byte) Math.max(1, Math.round(bmi - 13));
        r[18] = (byte) (bmr >> 8);
        r[19] = (byte) bmr;
        return r;
    }
}
