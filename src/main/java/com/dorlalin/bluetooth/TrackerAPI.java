/*
 * Turns plugin requests into tracker command frames, and tracker notifications back into typed
 * callbacks. Each request method encodes its arguments, mostly through send, and hands the frame
 * to BluetoothCore.writeData. BluetoothCore's notifications reach onMessage through the adapter
 * registered in the constructor, which reads the command byte and calls one TrackerAPICallback
 * method. The only state kept between frames is the DAY_ACTIVITY accumulator, since that answer
 * arrives as many frames. setTrackerAPICallback must be called before any event arrives, because
 * no path checks the callback for null.
 */
package com.dorlalin.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble.RxBleDevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tracker's command protocol over BluetoothCore. A command is one frame whose first byte names
 * it; the tracker answers with one frame that starts with the same byte, then a status byte (0
 * done, anything else failed), then the data. Numbers are unsigned and big-endian, a date is
 * [year - 2000, month, day] and a time [hour, minute] or [hour, minute, second].
 * 'C' (67) is the exception: it is answered by 96 frames [67, quarter, steps(2), calories x10(2),
 * metres(2)], one per 15 minutes of the day asked for, or by [67, 0xFF] when that day holds
 * nothing. A reply that names no command, or is too short to read, goes to onError.
 */
public class TrackerAPI {
    //                                          request data               reply data
    static final byte SET_TIME = 'T';        // date, time with seconds
    static final byte GET_TIME = 't';        //                            date, time with seconds
    static final byte SET_USER = 'U';        // male 1 or 0, age, height cm, weight kg, stride cm
    static final byte GET_USER = 'u';        //                            as SET_USER sends it
    static final byte DAY_ACTIVITY = 'C';    // date                       96 frames, see above
    static final byte DAY_SUMMARY = 'D';     // date                       date, steps(4), calories x10(4), metres(4)
    static final byte LATEST_ACTIVITY = 'L'; //                            date, time, steps(2), calories x10(2), metres(2)
    static final byte SET_TARGET = 'G';      // steps(4)
    static final byte GET_TARGET = 'g';      //                            steps(4)
    static final byte SET_UNIT = 'K';        // index in DISTANCE_UNITS
    static final byte GET_UNIT = 'k';        //                            index in DISTANCE_UNITS
    static final byte BATTERY = 'B';         //                            percent
    static final byte VERSION = 'V';         //                            ASCII text
    static final byte VIBRATE = 'Z';         // times
    static final byte SET_TIME_FORMAT = 'H'; // index in TIME_FORMATS
    static final byte GET_TIME_FORMAT = 'h'; //                            index in TIME_FORMATS
    static final byte SET_NAME = 'N';        // ASCII text
    static final byte GET_NAME = 'n';        //                            ASCII text
    static final byte SET_MODE = 'M';        // index in MODES
    static final byte GET_MODE = 'm';        //                            index in MODES
    static final byte SLEEP_SUMMARY = 'S';   // date                       date, minutes(2), restfulness
    static final byte LAST_SLEEP = 's';      //                            date, time, one restfulness per quarter hour
    static final List<String> DISTANCE_UNITS = Arrays.asList("km", "mile");
    static final List<String> TIME_FORMATS = Arrays.asList("24h", "12h");
    static final List<String> MODES = Arrays.asList("activity", "sleep");
    static final int QUARTERS = 96;

    /**
     * Created in the constructor from the activity and never replaced.
     */
    BluetoothCore btManager;
    TrackerAPICallback trackerAPICallback;

    /** The day the last getDayActivity asked for, and its frames received so far. */
    String activityDate;
    /**
     * Cleared when a request starts and after each full day is delivered; entries are added one at
     * a time, so it never holds more than QUARTERS entries.
     */
    ArrayList<ActivityData> activityFrames = new ArrayList<>();

    public TrackerAPI(Activity activity) {
        btManager = new BluetoothCore(activity);
        // Registered at once, so every notification after construction reaches onMessage.
        setCommunicationCallback();
    }

    public void setTrackerAPICallback(TrackerAPICallback callback) {
        this.trackerAPICallback = callback;
    }

    public void scanDevices() {
        btManager.scanDevices("");
    }

    public void stopScan() {
        // Calls stopScan only while a scan subscription exists; otherwise nothing happens.
        if (btManager.scanSubscription != null) {
            btManager.stopScan();
        }
    }

    public void connectToTracker(String id) {
        // Connecting goes through the same scan call, given the device id instead of an empty
        // string.
        btManager.scanDevices(id);
    }

    public void disconnect(String id) {
        btManager.disconnectGatt(true);
    }

    public void startSession() {
        btManager.discoverServices();
    }

    /** time is yyyy-MM-dd HH:mm:ss. */
    public void setDateTime(String time) {
        // Splits on '-', ':' and the space into six numbers; the year goes as its offset from 2000
        // so that it fits in one byte.
        String[] parts = time.split("[-: ]");
        send(SET_TIME, Integer.parseInt(parts[0]) - 2000, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
    }

    public void getCurrentTime() {
        send(GET_TIME);
    }

    public void setUserPersonalInfo(String gender, int age, int height, int weight, int strideLength) {
        // Any gender other than male, in any case, is sent as 0. Numbers above 255 keep only their
        // low byte, so a height of 300 arrives as 44.
        send(SET_USER, gender.equalsIgnoreCase("male") ? 1 : 0, age, height, weight, strideLength);
    }

    public void getUsetPersonalInfo() {
        send(GET_USER);
    }

    public void getDayActivity(String date) {
        // Set before sending so that the frames answering this request are labelled with this day;
        // clearing drops frames left over from an earlier, unfinished request.
        activityDate = date;
        activityFrames.clear();
        send(DAY_ACTIVITY, date(date));
    }

    public void getDaySummary(String date) {
        send(DAY_SUMMARY, date(date));
    }

    public void getLatestActivity() {
        send(LATEST_ACTIVITY);
    }

    public void setTargetSteps(int steps) {
        // Big-endian over four bytes, each cast keeping the low 8 bits: 10000 is 0x2710 and is
        // sent as 0, 0, 39, 16.
        send(SET_TARGET, steps >> 24, steps >> 16, steps >> 8, steps);
    }

    public void getTargetSteps() {
        send(GET_TARGET);
    }

    public void setDistanceUnit(String unit) {
        // Sends the unit's index in DISTANCE_UNITS; an unknown unit gives -1, which send writes as
        // the byte 0xFF.
        send(SET_UNIT, DISTANCE_UNITS.indexOf(unit.toLowerCase()));
    }

    public void getDistanceUnit() {
        send(GET_UNIT);
    }

    public void getBatteryStatus() {
        send(BATTERY);
    }

    public void getSoftVersion() {
        send(VERSION);
    }

    public void vibrate(int times) {
        send(VIBRATE, times);
    }

    public void setTimeFormat(String format) {
        // Encoded the same way as the distance unit, against TIME_FORMATS.
        send(SET_TIME_FORMAT, TIME_FORMATS.indexOf(format.toLowerCase()));
    }

    public void getTimeFormat() {
        send(GET_TIME_FORMAT);
    }

    public void setDeviceName(String name) {
        // The text bytes are copied whole, so send's one-int-per-byte form is not used; getBytes
        // turns characters outside ASCII into '?'.
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[text.length + 1];
        frame[0] = SET_NAME;
        System.arraycopy(text, 0, frame, 1, text.length);
        btManager.writeData(frame);
    }

    public void getDeviceName() {
        send(GET_NAME);
    }

    public void switchTOActivityOrSleepMode(String mode) {
        // Encoded the same way as the distance unit, against MODES.
        send(SET_MODE, MODES.indexOf(mode.toLowerCase()));
    }

    public void getActivityOrSleepMode() {
        send(GET_MODE);
    }

    public void getSleepSummary(String date) {
        send(SLEEP_SUMMARY, date(date));
    }

    public void getSleepData() {
        send(LAST_SLEEP);
    }

    /** yyyy-MM-dd as the three date bytes. */
    static int[] date(String date) {
        String[] parts = date.split("-");
        // Nothing is checked: a string without three dash-separated numbers throws to the caller
        // before anything is sent.
        return new int[] {Integer.parseInt(parts[0]) - 2000, Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    void send(byte command, int... data) {
        // The command byte followed by one byte per value; vibrate(3), for example, gives ['Z',
        // 3].
        byte[] frame = new byte[data.length + 1];
        frame[0] = command;
        for (int i = 0; i < data.length; i++) {
            frame[i + 1] = (byte) data[i];
        }
        btManager.writeData(frame);
    }

    static String readDate(ByteBuffer data) {
        // Consumes three bytes from the buffer's position, each read signed, and adds the year
        // offset back.
        return String.format(Locale.US, "%04d-%02d-%02d", 2000 + data.get(), data.get(), data.get());
    }

    static String readTime(ByteBuffer data) {
        return String.format(Locale.US, "%02d:%02d", data.get(), data.get());
    }

    static String readText(ByteBuffer data) {
        // Takes every byte from the position to the end without moving the position.
        return new String(data.array(), data.position(), data.remaining(), StandardCharsets.US_ASCII);
    }

    /** Turns one notification into the matching callback. */
    void onMessage(byte[] frame) {
        try {
            // True when the status byte is 0; DAY_ACTIVITY frames carry their quarter in this
            // position instead, so their ok value is not used.
            boolean ok = frame[1] == 0;
            ByteBuffer data = ByteBuffer.wrap(frame);
            // All readers below start after the command and status bytes.
            data.position(2);
            switch (frame[0]) {
                // Handled separately because a day arrives as many frames that must be gathered
                // first.
                case DAY_ACTIVITY: onActivityFrame(frame); break;
                case SET_TIME: trackerAPICallback.onSetTime(ok); break;
                case GET_TIME:
                    // Date, then hours and minutes, then the appended seconds byte, giving
                    // yyyy-MM-dd HH:mm:ss; null on failure.
                    trackerAPICallback.onGetTime(ok, ok ? readDate(data) + " " + readTime(data)
                            + String.format(Locale.US, ":%02d", data.get()) : null);
                    break;
                case SET_USER: trackerAPICallback.onSetUserPersonalData(ok); break;
                case GET_USER: {
                    JSONObject user = new JSONObject();
                    if (ok) {
                        // 1 means male and any other byte female; & 0xFF reads the remaining bytes
                        // as 0 to 255.
                        user.put("gender", data.get() == 1 ? "male" : "female");
                        user.put("age", data.get() & 0xFF);
                        user.put("height", data.get() & 0xFF);
                        user.put("weight", data.get() & 0xFF);
                        user.put("strideLength", data.get() & 0xFF);
                    }
                    // A failed read still sends an object, the empty {}.
                    trackerAPICallback.onGetUserPersonalData(ok, user.toString());
                    break;
                }
                case DAY_SUMMARY:
                    if (ok) {
                        // Java evaluates arguments left to right, which matches the frame's byte
                        // order. The four-byte counts carry calories times ten and metres, so 2345
                        // and 5600 become 234.5 and 5.6.
                        trackerAPICallback.onSummaryResponse(true, readDate(data), data.getInt(), data.getInt() / 10f, data.getInt() / 1000f);
                    } else {
                        trackerAPICallback.onSummaryResponse(false, null, 0, 0, 0);
                    }
                    break;
                case LATEST_ACTIVITY:
                    if (ok) {
                        // Arguments are read left to right; each two-byte value is made unsigned,
                        // so a raw short of -25536 becomes 40000 steps.
                        trackerAPICallback.onLatestActivityResponse(true, readDate(data) + " " + readTime(data),
                                data.getShort() & 0xFFFF, (data.getShort() & 0xFFFF) / 10f, (data.getShort() & 0xFFFF) / 1000f);
                    } else {
                        trackerAPICallback.onLatestActivityResponse(false, null, 0, 0, 0);
                    }
                    break;
                case SET_TARGET: trackerAPICallback.onSetTargetSteps(ok); break;
                case GET_TARGET: trackerAPICallback.onGetTargetSteps(ok, ok ? data.getInt() : 0); break;
                case SET_UNIT: trackerAPICallback.onSetDistanceUnitResponse(ok); break;
                // A stored index outside the list throws, and that ends in the Unreadable reply
                // error; the same holds for the time format and mode.
                case GET_UNIT: trackerAPICallback.onDistanceUnitResponse(ok, ok ? DISTANCE_UNITS.get(data.get()) : null); break;
                case BATTERY: trackerAPICallback.onBattery(ok, ok ? data.get() & 0xFF : 0); break;
                // The text is read whether or not the status byte says done.
                case VERSION: trackerAPICallback.onVersionNumber(ok, readText(data)); break;
                case VIBRATE: trackerAPICallback.onVibration(ok); break;
                case SET_TIME_FORMAT: trackerAPICallback.onSetTimeFormat(ok); break;
                case GET_TIME_FORMAT: trackerAPICallback.onGetTimeFormat(ok, ok ? TIME_FORMATS.get(data.get()) : null); break;
                case SET_NAME: trackerAPICallback.onSetDeviceName(ok); break;
                case GET_NAME: trackerAPICallback.onGetDeviceName(ok, readText(data)); break;
                case SET_MODE: trackerAPICallback.onSetMode(ok); break;
                case GET_MODE: trackerAPICallback.onModeResponse(ok, ok ? MODES.get(data.get()) : null); break;
                case SLEEP_SUMMARY: {
                    // Holds at most one day.
                    JSONArray days = new JSONArray();
                    if (ok) {
                        JSONObject day = new JSONObject();
                        day.put("date", readDate(data));
                        day.put("minutes", data.getShort() & 0xFFFF);
                        day.put("quality", data.get() & 0xFF);
                        // A day without sleep gives [], as a day without activity does.
                        if (day.getInt("minutes") > 0) {
                            days.put(day);
                        }
                    }
                    trackerAPICallback.onSummarySleepResponse(ok, days);
                    break;
                }
                case LAST_SLEEP: {
                    ArrayList<SleepData> quarters = new ArrayList<>();
                    if (ok) {
                        // The Calendar and the format share the default time zone, so the start
                        // time round-trips unchanged.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                        Calendar time = Calendar.getInstance();
                        time.setTime(format.parse(readDate(data) + " " + readTime(data)));
                        // Every byte after the date and time is one quarter hour: a start of 23:45
                        // labels them 23:45, then 00:00 of the next day, then 00:15, and so on.
                        while (data.hasRemaining()) {
                            SleepData quarter = new SleepData();
                            quarter.time = format.format(time.getTime());
                            quarter.restfulness = data.get() & 0xFF;
                            quarters.add(quarter);
                            time.add(Calendar.MINUTE, 15);
                        }
                    }
                    trackerAPICallback.onLastSleepResponse(ok, quarters.toArray(new SleepData[0]));
                    break;
                }
                default:
                    // Reached for a command byte that no case handles.
                    trackerAPICallback.onError("Unknown reply " + Arrays.toString(frame));
            }
        } catch (Exception e) {
            // Catches anything from the switch, including a frame too short for its fields and an
            // exception from the callback itself, and reports the raw bytes.
            trackerAPICallback.onError("Unreadable reply " + Arrays.toString(frame));
        }
    }

    /** One of the 96 frames that answer DAY_ACTIVITY, or [67, 0xFF] for a day without activity. */
    void onActivityFrame(byte[] frame) {
        // The quarter position holds 0xFF only for an empty day; success is then reported with no
        // quarters, and the accumulator is left as it was.
        if (frame[1] == (byte) 0xFF) {
            trackerAPICallback.onDailyActivityResponse(true, new ActivityData[0]);
            return;
        }
        // Six bytes from offset 2: steps, calories times ten and metres, two bytes each, read
        // unsigned.
        ByteBuffer data = ByteBuffer.wrap(frame, 2, 6);
        ActivityData quarter = new ActivityData();
        // Quarter 37 gives 37 / 4 = 9 and 37 % 4 * 15 = 15, so the label is 09:15 on activityDate.
        quarter.time = String.format(Locale.US, "%s %02d:%02d", activityDate, frame[1] / 4, frame[1] % 4 * 15);
        quarter.steps = data.getShort() & 0xFFFF;
        quarter.calories = (data.getShort() & 0xFFFF) / 10f;
        quarter.distance = (data.getShort() & 0xFFFF) / 1000f;
        activityFrames.add(quarter);
        // Only a full count of 96 frames delivers the day. Quarter numbers are not checked, so a
        // repeated frame counts toward the total, and a day that gets fewer frames is never
        // reported.
        if (activityFrames.size() == QUARTERS) {
            trackerAPICallback.onDailyActivityResponse(true, activityFrames.toArray(new ActivityData[0]));
            activityFrames.clear();
        }
    }

    private void setCommunicationCallback() {
        // Adapter that forwards each BluetoothCore event to the tracker callback.
        btManager.setCommunicationCallback(new BluetoothCore.CommunicationCallback() {
            @Override
            public void onStartSession() {
                trackerAPICallback.onStartSession();
            }

            // A null device means the connection was lost or could not be set up.
            @Override
            public void onConnect(RxBleDevice device) {
                trackerAPICallback.onConnect(device != null);
            }

            @Override
            public void onDisconnect(BluetoothDevice device, String message) {
                trackerAPICallback.onDisconnect(message);
            }

            @Override
            public void onMessage(byte[] message) {
                TrackerAPI.this.onMessage(message);
            }

            @Override
            public void onError(String error) {
                trackerAPICallback.onError(error);
            }

            @Override
            public void onConnectError(BluetoothDevice device, String error) {
                // The error text is dropped; only the failure reaches the callback.
                trackerAPICallback.onConnect(false);
            }

            @Override
            public void onScanFinish(ArrayList<RxBleDevice> list, boolean isScales) {
                // isScales is not passed on; every list goes to onFinish.
                trackerAPICallback.onFinish(list);
            }

            @Override
            public void sendLog(String log) {
                trackerAPICallback.sendLog(log);
            }
        });
    }

    /**
     * Tracker events, each answering one request; success false carries no reading.
     */
    public interface TrackerAPICallback {
        void onFinish(ArrayList<RxBleDevice> trackerList);
        void onSleepTime(boolean success, int time, String from);
        void sendLog(String log);
        void onStartSession();
        void onSummarySleepResponse(boolean success, JSONArray sleepData);
        void onConnect(boolean success);
        void onDisconnect(String message);
        void onBattery(boolean success, int battery);
        void onDailyActivityResponse(boolean success, ActivityData[] activity);
        void onLastSleepResponse(boolean success, SleepData[] sleepData);
        void onSummaryResponse(boolean success, String date, int steps, float calories, float distance);
        void onLatestActivityResponse(boolean success, String date, int steps, float calories, float distance);
        void onSetTargetSteps(boolean success);
        void onGetTargetSteps(boolean success, int dailySteps);
        void onVersionNumber(boolean success, String version);
        void onVibration(boolean result);
        void onSetDeviceName(boolean success);
        void onGetDeviceName(boolean success, String name);
        void onSetTimeFormat(boolean success);
        void onGetTimeFormat(boolean success, String timeFormat);
        void onSetTime(boolean success);
        void onGetTime(boolean success, String time);
        void onSetUserPersonalData(boolean success);
        void onGetUserPersonalData(boolean success, String message);
        void onSetMode(boolean success);
        void onModeResponse(boolean success, String mode);
        void onSetDistanceUnitResponse(boolean success);
        void onDistanceUnitResponse(boolean success, String unit);
        void onError(String error);
    }
}
