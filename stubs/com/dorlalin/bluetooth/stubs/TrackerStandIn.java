/*
 * Simulates the tracker on top of PeripheralStandIn: each write is dispatched by its first byte,
 * and the answer is passed to notify on the notify characteristic, except 'C', which goes to
 * sendDay and may send many frames. The public walk and sleep methods fill the quarter-hour maps
 * that the 'D', 'L', 'S', 's' and 'C' commands later sum or scan. Each upper-case setter changes a
 * field that the matching lower-case query reads back. Every public entry point holds the object's
 * lock.
 */
package com.dorlalin.bluetooth.stubs;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for a fitness tracker (a device is not rebuilt): service fff0, write fff6, notify
 * fff7. It answers each command from its own state: a running clock, the wearer's details, its
 * settings, battery and vibrations, and the steps and sleep it records when its wearer walks or
 * sleeps. A reply starts with the command's byte and a status byte (0 done, 1 refused); 'C' is
 * answered by 96 quarter-hour frames, or [C, FF] for a day without steps.
 */
public class TrackerStandIn extends PeripheralStandIn {
    public static final UUID SERVICE = uuid16(0xfff0);
    public static final UUID WRITE = uuid16(0xfff6);
    public static final UUID NOTIFY = uuid16(0xfff7);
    static final int QUARTER_MINUTES = 15;

    /** The clock: the time it was set to, and when (on the phone's own clock). */
    LocalDateTime clockSetTo = LocalDateTime.of(2000, 1, 1, 0, 0);
    long clockSetAt = System.currentTimeMillis();
    boolean male = true;
    int age = 30, height = 170, weight = 70, stride = 0;
    int targetSteps = 10000, distanceUnit, timeFormat, mode;
    public int battery = 100;
    public int vibrations;
    String deviceName;
    final String version = "1.2.0";
    /** Steps and sleep restfulness, each by the quarter hour it was recorded in. */
    final TreeMap<LocalDateTime, Integer> steps = new TreeMap<>();
    final TreeMap<LocalDateTime, Integer> sleep = new TreeMap<>();

    public TrackerStandIn(String name, String mac) {
        super(name, mac);
        deviceName = name;
        var s = addService(SERVICE);
        writeCharacteristic(s, WRITE);
        notifyCharacteristic(s, NOTIFY);
    }

    static LocalDateTime quarter(LocalDateTime t) {
        return t.withSecond(0).withNano(0).withMinute(t.getMinute() / QUARTER_MINUTES * QUARTER_MINUTES);
    }

    /** The wearer walks: the steps count in the quarter hour of the given time. */
    public synchronized void walk(LocalDateTime at, int count) {
        steps.merge(quarter(at), count, Integer::sum);
    }

    /** The wearer sleeps from a time for some minutes, restfulness 0 (restless) to 100. */
    public synchronized void sleep(LocalDateTime from, int minutes, int restfulness) {
        for (LocalDateTime t = quarter(from); t.isBefore(from.plusMinutes(minutes)); t = t.plusMinutes(QUARTER_MINUTES)) {
            sleep.put(t, restfulness);
        }
    }

    public synchronized LocalDateTime now() {
        return clockSetTo.plus(Duration.ofMillis(System.currentTimeMillis() - clockSetAt));
    }

    /** Centimetres a step: the stored stride, or one estimated from the height. */
    int strideCm() {
        return stride > 0 ? stride : height * 415 / 1000;
    }

    int metres(int stepCount) {
        return stepCount * strideCm() / 100;
    }

    /** Tenths of a kilocalorie for the steps, from the wearer's weight. */
    int calories10(int stepCount) {
        return stepCount * weight * 57 / 10000;
    }

    static byte[] date(LocalDate d) {
        return new byte[] {(byte) (d.getYear() - 2000), (byte) d.getMonthValue(), (byte) d.getDayOfMonth()};
    }

    static LocalDate date(byte[] v, int at) {
        return LocalDate.of(2000 + v[at], v[at + 1], v[at + 2]);
    }

    /** A reply frame: command, status 0, then the data, each int written in the given width. */
    static byte[] reply(byte command, Object... data) {
        ByteBuffer b = ByteBuffer.allocate(64).put(command).put((byte) 0);
        for (Object o : data) {
            if (o instanceof byte[]) b.put((byte[]) o);
            else if (o instanceof Short) b.putShort((Short) o);
            else if (o instanceof Integer) b.putInt((Integer) o);
            else b.put((Byte) o);
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    @Override
    protected synchronized void onWrite(UUID characteristic, byte[] v) {
        if (v[0] == 'C') {
            sendDay(date(v, 1));
            return;
        }
        byte[] answer;
        try {
            answer = answer(v[0], v);
        } catch (RuntimeException e) { // a command or value it does not take: refused
            answer = new byte[] {v[0], 1};
        }
        notify(NOTIFY, answer);
    }

    private byte[] answer(byte command, byte[] v) {
        switch (command) {
            case 'T':
                clockSetTo = LocalDateTime.of(date(v, 1), java.time.LocalTime.of(v[4], v[5], v[6]));
                clockSetAt = System.currentTimeMillis();
                return reply(command);
            case 't': {
                LocalDateTime now = now();
                return reply(command, date(now.toLocalDate()), (byte) now.getHour(), (byte) now.getMinute(), (byte) now.getSecond());
            }
            case 'U':
                if (v.length < 6) throw new IllegalArgumentException();
                male = v[1] == 1;
                age = v[2] & 0xFF;
                height = v[3] & 0xFF;
                weight = v[4] & 0xFF;
                stride = v[5] & 0xFF;
                return reply(command);
            case 'u':
                return reply(command, (byte) (male ? 1 : 0), (byte) age, (byte) height, (byte) weight, (byte) stride);
            case 'D': {
                LocalDate day = date(v, 1);
                int total = 0;
                for (int n : of(steps, day).values()) {
                    total += n;
                }
                return reply(command, date(day), total, calories10(total), metres(total));
            }
            case 'L': {
                Map.Entry<LocalDateTime, Integer> last = steps.lastEntry();
                if (last == null) throw new IllegalStateException("nothing recorded");
                int n = last.getValue();
                return reply(command, date(last.getKey().toLocalDate()), (byte) last.getKey().getHour(),
                        (byte) last.getKey().getMinute(), (short) n, (short) calories10(n), (short) metres(n));
            }
            case 'G': {
                int target = ByteBuffer.wrap(v, 1, 4).getInt();
                if (target <= 0) throw new IllegalArgumentException();
                targetSteps = target;
                return reply(command);
            }
            case 'g':
                return reply(command, targetSteps);
            case 'K':
                distanceUnit = choice(v[1], 2);
                return reply(command);
            case 'k':
                return reply(command, (byte) distanceUnit);
            case 'B':
                return reply(command, (byte) battery);
            case 'V':
                return reply(command, version.getBytes(StandardCharsets.US_ASCII));
            case 'Z':
                if (v[1] <= 0) throw new IllegalArgumentException();
                vibrations += v[1];
                return reply(command);
            case 'H':
                timeFormat = choice(v[1], 2);
                return reply(command);
            case 'h':
                return reply(command, (byte) timeFormat);
            case 'N': {
                String text = new String(v, 1, v.length - 1, StandardCharsets.US_ASCII);
                if (text.isEmpty() || text.length() > 15) throw new IllegalArgumentException();
                deviceName = text;
                return reply(command);
            }
            case 'n':
                return reply(command, deviceName.getBytes(StandardCharsets.US_ASCII));
            case 'M':
                mode = choice(v[1], 2);
                return reply(command);
            case 'm':
                return reply(command, (byte) mode);
            case 'S': {
                LocalDate day = date(v, 1);
                int quarters = of(sleep, day).size(), restfulness = 0;
                for (int r : of(sleep, day).values()) {
                    restfulness += r;
                }
                return reply(command, date(day), (short) (quarters * QUARTER_MINUTES),
                        (byte) (quarters == 0 ? 0 : restfulness / quarters));
            }
            case 's': {
                if (sleep.isEmpty()) throw new IllegalStateException("no sleep recorded");
                // the last sleep: the unbroken run of quarter hours that ends with the latest one
                LocalDateTime start = sleep.lastKey();
                while (sleep.containsKey(start.minusMinutes(QUARTER_MINUTES))) {
                    start = start.minusMinutes(QUARTER_MINUTES);
                }
                byte[] quarters = new byte[sleep.tailMap(start).size()];
                int i = 0;
                for (int r : sleep.tailMap(start).values()) {
                    quarters[i++] = (byte) r;
                }
                return reply(command, date(start.toLocalDate()), (byte) start.getHour(), (byte) start.getMinute(), quarters);
            }
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }

    /** The quarter hours of one day in a record. */
    static SortedMap<LocalDateTime, Integer> of(TreeMap<LocalDateTime, Integer> record, LocalDate day) {
        return record.subMap(day.atStartOfDay(), day.plusDays(1).atStartOfDay());
    }

    static int choice(byte value, int count) {
        if (value < 0 || value >= count) throw new IllegalArgumentException();
        return value;
    }

    /** Answers 'C': one frame per quarter hour of the day, or [C, FF] when it has no steps. */
    private void sendDay(LocalDate day) {
        if (of(steps, day).isEmpty()) {
            notify(NOTIFY, new byte[] {'C', (byte) 0xFF});
            return;
        }
        for (int q = 0; q < 96; q++) {
            int n = steps.getOrDefault(day.atStartOfDay().plusMinutes(q * QUARTER_MINUTES), 0);
            notify(NOTIFY, ByteBuffer.allocate(8).put((byte) 'C').put((byte) q)
                    .putShort((short) n).putShort((short) calories10(n)).putShort((short) metres(n)).array());
        }
    }
}
