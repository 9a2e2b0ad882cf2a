/*
 * Bridges calls from a Cordova web page to a Bluetooth fitness tracker (TrackerAPI) and a smart
 * scale (ScalesAPI). execute defers each JavaScript action onto the main thread, stores that
 * request's CallbackContext in a field for its feature, and starts the device operation. Replies
 * arrive later through two listeners: initialize registers the scale listener, and onResponse
 * registers the tracker listener. Each listener method answers through the field for its feature.
 * Each field holds only the latest request of its kind, so a second request of the same kind made
 * before the first is answered takes over the reply. The scale flow also reads the user profile
 * and the scaleResponse flag, which getDataFromScales sets.
 */
package com.dorlalin.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.polidea.rxandroidble.RxBleDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a CordovaPlugin, Cordova calls initialize once before any execute, and initialize is where
 * the API objects and both listeners are created, so execute depends on that order.
 */
public class  CoachCareBluetooth extends CordovaPlugin{

    /**
     * The Android permission string that the fetchCoarsePermission and grantCoarsePermission
     * actions check and request.
     */
    private static final String ACCESS_COARSE_LOCATION = android.Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Static, so every instance of this plugin shares the same tracker and scale, and each call to
     * initialize replaces both.
     */
    static TrackerAPI tracker;
    static ScalesAPI scale;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Request code passed to cordova.requestPermission by grantCoarsePermission.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;
    private static final int  PERMISSION_DENIED_ERROR = 20;
    BluetoothCore btManager;
    Activity activity;
    CordovaWebView cWebView;
    PluginResult result;

    /**
     * Rebuilt on every execute call, and the tracker listener's onError answers through it, so a
     * tracker error is reported to the most recent action whichever request caused it.
     */
    private CallbackContext lastCallback;
    /**
     * Used by getSummaryDaySleep, getLastSleepActivity, onSummarySleepResponse and
     * sleepDataToJSON, so only the last of those requests gets a reply.
     */
    private CallbackContext sleepDataCallback;
    private CallbackContext modeCallback;
    private CallbackContext connectCallBack;
    private CallbackContext dailyActivityCallback;
    /**
     * Shared by the scan, scanAll and both listeners' onFinish; results are sent with keepCallback
     * so several batches can reach the same JavaScript callback.
     */
    private CallbackContext scanCallBack;
    private CallbackContext diconnectCallBack;
    private CallbackContext summaryCallback;
    private CallbackContext latestActivityCallback;
    private CallbackContext targetStepsCallback;
    private CallbackContext batteryCallback;
    private CallbackContext versionCallback;
    private CallbackContext vibrateCallback;
    private CallbackContext logCallback;
    private CallbackContext getNameCallback;
    private CallbackContext timeFormatCallback;
    private CallbackContext timeCallback;
    private CallbackContext lastSleepTimeCallback;
    private CallbackContext startSessionCallback;
    private CallbackContext userInfoCallback;
    private CallbackContext distanceUnitCallback;
    private CallbackContext scaleCallback;

    /**
     * One comma-separated string, not a list; onFinish tests it with String.contains, so a device
     * name matches when it is any substring of this text, for example "IP_S3" or just "Scale".
     */
    private String ipScales = "IP_S3 , Dorlalin_Scale_V2";

    String scalesId;
    /**
     * gender, age and height are filled in by getDataFromScales and read by onFix when it writes
     * the profile to the scale; age and height stay 0 and gender stays null until that action has
     * run once.
     */
    String gender;
    int age;
    int height;
    double weight;
    double strideLength;
    /**
     * Reset to false by each getDataFromScales and set to true after the first full measurement is
     * forwarded, so at most one measurement reaches JavaScript per request.
     */
    boolean scaleResponse;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Must run first so the inherited cordova and webView fields are set before they are used.
        super.initialize(cordova, webView);
        this.cWebView = webView;
        activity = cordova.getActivity();
        // Both APIs are built from the host Activity, and the scale listener below must be set
        // before any scan or sync starts on the scale.
        tracker = new TrackerAPI(activity);
        btManager = new BluetoothCore(activity);
        scale = new ScalesAPI(activity);
        scale.setScalesAPICallback(new ScalesAPI.ScalesAPICallback() {
            @Override
            public void onFinish(BluetoothDevice foundScale) {
                JSONArray devices = new JSONArray();
                try {
                    JSONObject device = new JSONObject();
                    // hash is the Java object hash code of the BluetoothDevice instance, while id
                    // carries the hardware address.
                    device.put("hash", foundScale.hashCode());
                    device.put("id", foundScale.getAddress());
                    // isConnected is sent as the string "false", not as a JSON boolean.
                    device.put("isConnected", "false");
                    device.put("name", foundScale.getName());
                    // Only devices whose name is found in ipScales get a type key; others are sent
                    // without one. A null name makes contains throw, and the catch turns that into
                    // a scan error.
                    if(ipScales.contains(foundScale.getName()))
                         device.put("type", "scales");
                    device.put("version", "0.0.0");
                    devices.put(device);
                    // Each scale found is reported as its own one-element array, kept open so
                    // later scale or tracker results can arrive on the same callback.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, devices);
                    pluginResult.setKeepCallback(true);
                    scanCallBack.sendPluginResult(pluginResult);
                }catch (Exception ex){
                    scanCallBack.error(ex.getMessage());
                }
            }

            @Override
            public void sendLog(String log) {
                Log.wtf("LOG", log);
               try {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, log);
                    pluginResult.setKeepCallback(true);
                    // Any exception here is swallowed, including one from a log callback that was
                    // never stored, so logging can never break the device flow.
                    logCallback.sendPluginResult(pluginResult);
                }catch (Exception ex){

                }

             }

            @Override
            public void onConnect() {
                // startSession is posted to the main looper 150 ms after the connection is
                // reported, rather than being called inside the connect callback.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scale.startSession();
                    }
                },150);
            }

            @Override
            public void onError() {
                // Sends an error with an empty message; the JavaScript side gets no detail about
                // the failure.
                scaleCallback.error("");
            }

            @Override
            public void onStartSession() {

            }

            @Override
            public void onFix(String unit, double weight, double resistor, boolean success) {
                // A failed stage sends error("false"), which finishes the Cordova callback, so
                // later stages of the same measurement can no longer reach JavaScript.
                if(!success){
                    scaleCallback.error("false");
                }else {
                    JSONObject response = new JSONObject();
                    try {
                        // Example payload:
                        // {"stage":"resistor","data":{"unit":"kg","weight":"70.5","resistor":"500.0"}}.
                        // The numbers are turned into strings through String.valueOf.
                        response.put("stage", "resistor");
                        JSONObject data = new JSONObject();
                        data.put("unit", unit);
                        data.put("weight", String.valueOf(weight));
                        data.put("resistor", String.valueOf(resistor));
                        response.put("data",data);
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, response);
                        // keepCallback keeps the JavaScript callback open for the following weight
                        // and full-measurement results.
                        pluginResult.setKeepCallback(true);
                        Log.wtf("resistor response",response.toString());
                        scaleCallback.sendPluginResult(pluginResult);
                    }catch (Exception ex){

                    }
                    // 150 ms after the resistor stage, the stored profile is written to the scale,
                    // but only when height and age are nonzero and gender is set; with age 0, for
                    // example, the write is skipped.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(height != 0 && gender != null && age != 0)
                            scale.writeProfile(height,gender,age);
                        }
                    }, 150);
                }
            }

            @Override
            public void onWeight(String unit, double weight, boolean success) {
                if(!success){
                    scaleCallback.error("false");
                }else{
                    JSONObject response = new JSONObject();
                    try {
                        // Same shape as the resistor stage, but the data object has only unit and
                        // weight.
                        response.put("stage", "weight");
                        JSONObject data = new JSONObject();
                        data.put("unit", unit);
                        data.put("weight", String.valueOf(weight));
                        response.put("data",data);
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, response);
                        pluginResult.setKeepCallback(true);
                        scaleCallback.sendPluginResult(pluginResult);
                    }catch (Exception ex){

                    }
                }
            }

            @Override
            public void onFullMeasurement(JSONObject measurement, boolean success) {
                // The scale is disconnected before the result is checked, so a failed measurement
                // also ends the connection.
                scale.disconnect();
                if(!success){
                    // The error result has no message and, by Cordova's default, does not keep the
                    // callback open.
                    PluginResult error = new PluginResult(PluginResult.Status.ERROR);
                    scaleCallback.sendPluginResult(error);
                }else {
                    // Guards against a second full measurement for the same request; only the
                    // first one is forwarded.
                    if(!scaleResponse) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, measurement);
                        // keepCallback stays true even on this final result, so the JavaScript
                        // callback is not closed here.
                        pluginResult.setKeepCallback(true);
                        scaleCallback.sendPluginResult(pluginResult);
                        Log.d("Success", "done");
                        scaleResponse = true;
                    }
                }
            }
        });
        // Registers the tracker listener; it must come after the tracker is created above.
        onResponse();
    }

    /**
     * Always returns true at once and runs the action 150 ms later on the main thread, so every
     * reply arrives asynchronously through a stored callback. An action name that matches no
     * branch gets no reply; one that throws, for example on a missing argument, gets the
     * exception's message as an error.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.wtf("=======ACTION=======", action + " "+callbackContext.getCallbackId());
        // Built from the callback id and web view, so it targets the same JavaScript callback as
        // callbackContext; onError uses it.
        this.lastCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    // Action names are matched case-insensitively, so "SCAN" and "scan" take the
                    // same branch.
                    if(action.equalsIgnoreCase("scan")) {
                        Log.wtf("PermissionHelper","scannnning");
                        scanCallBack = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        // "tracker" (any case) scans for trackers, and any other value scans for
                        // scales; a missing argument throws JSONException, which the catch reports
                        // as an error.
                        if(args.getString(0).equalsIgnoreCase("tracker"))
                            tracker.scanDevices();
                        else scale.scaleScan();
                    }else if (action.equalsIgnoreCase("connect")) {
                        connectCallBack = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        String id = args.getString(0);
                        // An empty id is rejected here without touching the tracker; a non-empty
                        // id gets its reply later through onConnect.
                        if (id.isEmpty())
                            connectCallBack.error("Undefined device id");
                        else
                            tracker.connectToTracker(id);
                    } else if (action.equalsIgnoreCase("getSummaryDaySleep")) {
                        sleepDataCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        JSONObject info = args.getJSONObject(0);
                        // optString with a null fallback returns null when the key is absent. The
                        // date then defaults to today in the default time zone, formatted as
                        // year-month-day with a four-digit year and two-digit month and day.
                        String deviceDate = info.optString("deviceDate", null);
                        tracker.getSleepSummary((deviceDate == null) ?  new SimpleDateFormat("yyyy-MM-dd").format(new Date()) :deviceDate);
                    } else if (action.equalsIgnoreCase("getLastSleepActivity")) {
                        sleepDataCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.getSleepData();
                    } else if (action.equalsIgnoreCase("disconnect")) {
                        // Both APIs are told to disconnect the same id; the reply comes only
                        // through the tracker listener's onDisconnect.
                        diconnectCallBack = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        String id = args.getString(0);
                         tracker.disconnect(id);
                        scale.disconnect(id);
                    } else if (action.equalsIgnoreCase("startSession")) {
                        startSessionCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.startSession();
                    } else if (action.equalsIgnoreCase("scanAll")) {
                        // Starts both scans at once; tracker and scale results arrive as separate
                        // arrays on the same scanCallBack.
                        scanCallBack = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.scanDevices();
                        scale.scaleScan();
                    } else if (action.equalsIgnoreCase("setDeviceTime")) {
                        timeCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.setDateTime(args.getString(0));
                    } else if (action.equalsIgnoreCase("getDeviceTime")) {
                        timeCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.getCurrentTime();
                    } else if (action.equalsIgnoreCase("setUserPersonalInfo")) {
                        // Stores the incoming callbackContext itself rather than a copy built from
                        // its id, as getDetailedDayActivity, getSummaryDayActivity and
                        // getLastActivity also do.
                        userInfoCallback = callbackContext;
                        JSONObject request = args.getJSONObject(0);
                        // getInt truncates decimal JSON numbers, so a weight of 70.9 or a stride
                        // length of 75.6 reaches the tracker as 70 or 75. Any missing key throws
                        // and is reported as an error.
                        tracker.setUserPersonalInfo(request.getString("gender"),
                                request.getInt("age"),
                                request.getInt("height"),
                                request.getInt("weight"),
                                request.getInt("strideLength"));
                    } else if (action.equalsIgnoreCase("getUserPersonalInfo")) {
                        userInfoCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.getUsetPersonalInfo();
                    } else if (action.equalsIgnoreCase("getDetailedDayActivity")) {
                        dailyActivityCallback = callbackContext;
                        // The date comes from the "date" key of the first argument; without it
                        // getString throws and the request fails through the catch.
                        tracker.getDayActivity(args.getJSONObject(0).getString("date"));
                    } else if (action.equalsIgnoreCase("getSummaryDayActivity")) {
                        summaryCallback = callbackContext;
                        JSONObject info = args.getJSONObject(0);
                        String deviceDate = info.optString("deviceDate", null);
                        // Same default as getSummaryDaySleep: today's date when deviceDate is
                        // absent.
                        tracker.getDaySummary((deviceDate == null) ?  new SimpleDateFormat("yyyy-MM-dd").format(new Date()) :deviceDate);
                    } else if (action.equalsIgnoreCase("getLastActivity")) {
                        latestActivityCallback = callbackContext;
                        tracker.getLatestActivity();
                    } else if (action.equalsIgnoreCase("setTargetSteps")) {
                        targetStepsCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        // A non-numeric first argument makes getInt throw, and the request fails
                        // through the catch.
                        tracker.setTargetSteps(args.getInt(0));
                    } else if (action.equalsIgnoreCase("getTargetSteps")) {
                        targetStepsCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.getTargetSteps();
                    } else if (action.equalsIgnoreCase("setDistanceUnit")) {
                        distanceUnitCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.setDistanceUnit(args.getString(0));
                    } else if (action.equalsIgnoreCase("getDistanceUnit")) {
                        distanceUnitCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.getDistanceUnit();
                    } else if (action.equalsIgnoreCase("getDevicesBatteryStatus")) {
                        batteryCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                          tracker.getBatteryStatus();
                    } else if (action.equalsIgnoreCase("getSoftwareVersion")) {
                        versionCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                         tracker.getSoftVersion();
                    } else if (action.equalsIgnoreCase("activateVibration")) {
                        vibrateCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.vibrate(args.getInt(0));
                    } else if (action.equalsIgnoreCase("setTimeFormat")) {
                        timeFormatCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.setTimeFormat(args.getString(0));
                    } else if (action.equalsIgnoreCase("getTimeFormat")) {
                        timeFormatCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.getTimeFormat();
                    } else if (action.equalsIgnoreCase("setDeviceName")) {
                        // setDeviceName and getDeviceName share getNameCallback, as the set and
                        // get pairs for time format, distance unit, target steps and mode share
                        // theirs.
                        getNameCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.setDeviceName(args.getString(0));
                    } else if (action.equalsIgnoreCase("getDeviceName")) {
                        getNameCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.getDeviceName();
                    } else if (action.equalsIgnoreCase("showMessage")) {
                        // This runs on the main looper, as Toast requires, and the reply is sent
                        // at once without waiting for the toast.
                        Toast.makeText(activity, args.getString(0), Toast.LENGTH_LONG).show();
                        callbackContext.success();
                    } else if (action.equalsIgnoreCase("setMode")) {
                        modeCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        String mode = args.getString(0);
                        tracker.switchTOActivityOrSleepMode(mode);
                    } else if (action.equalsIgnoreCase("getMode")) {
                        modeCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        tracker.getActivityOrSleepMode();
                    } else if (action.equalsIgnoreCase("getDataFromScales")) {
                        scaleCallback = new CallbackContext(callbackContext.getCallbackId(), cWebView);
                        // Cleared before the sync starts so the first full measurement of this
                        // request is forwarded.
                        scaleResponse = false;
                        // The profile is read from the second argument, args[1]; the first
                        // argument is not read by this branch. Any missing profile key throws
                        // before the sync starts.
                        JSONObject userProfile = args.getJSONObject(1);
                        gender = userProfile.getString("gender");
                        age = userProfile.getInt("age");
                        height = userProfile.getInt("height");
                        weight = userProfile.getDouble("weight");
                        strideLength = userProfile.getDouble("strideLength");
                        // Replies for this request come from the scale listener: resistor and
                        // weight stages, then one full measurement.
                        scale.syncScales("");
                    } else if (action.equalsIgnoreCase("stopScan")) {
                         tracker.stopScan();
                          scale.stopScan();
                        // Both scans are stopped and success is sent at once, without waiting for
                        // either API to confirm.
                        callbackContext.success();
                    } else if (action.equalsIgnoreCase("isEnabled")) {
                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        Log.wtf("isEnabled-", "mBluetoothAdapter");
                        // getDefaultAdapter returns null on a device with no Bluetooth hardware,
                        // which is reported the same way as a disabled adapter: error("false").
                        if (btAdapter != null && btAdapter.isEnabled())
                            callbackContext.success("true");
                        else
                            callbackContext.error("false");
                    } else if (action.equalsIgnoreCase("fetchCoarsePermission")) {
                        Log.wtf("fetchCoarsePermission", "fetchCoarsePermission");
                        // Both outcomes are sent as success, carrying the string "true" or
                        // "false", so JavaScript must read the value rather than rely on the
                        // success or error path.
                        if (PermissionHelper.hasPermission(CoachCareBluetooth.this, ACCESS_COARSE_LOCATION)) {
                            Log.wtf("fetchCoarsePermission", "true");
                            callbackContext.success("true");
                        } else {
                            Log.wtf("fetchCoarsePermission", "false");
                            callbackContext.success("false");
                        }

                    } else if (action.equalsIgnoreCase("grantCoarsePermission")) {
                        Log.wtf("grantCoarsePermission", "grantCoarsePermission");
                        if (!PermissionHelper.hasPermission(CoachCareBluetooth.this, ACCESS_COARSE_LOCATION)) {
                            Log.wtf("grantCoarsePermission", "ACCESS_COARSE_LOCATION");
                            // requestPermission only opens the system prompt; success is sent
                            // immediately, before the user answers, so the result has to be read
                            // later with fetchCoarsePermission.
                            cordova.requestPermission(CoachCareBluetooth.this, REQUEST_ACCESS_COARSE_LOCATION, ACCESS_COARSE_LOCATION);
                            callbackContext.success();
                        } else {
                            Log.wtf("grantCoarsePermission", "!ACCESS_COARSE_LOCATION");
                            callbackContext.success();
                        }
                    }
                 }catch (Exception ex){
                    // Covers the JSON errors from missing or mistyped arguments. getMessage can be
                    // null, in which case the error carries no text.
                    callbackContext.error(ex.getMessage());
                }
            }
        },150);
        // Returning true tells Cordova the action was accepted, even for names that match no
        // branch.
        return true;
    }

    void onResponse() {
        // Each handler below answers through the callback field stored by the matching action in
        // execute.
        tracker.setTrackerAPICallback(new TrackerAPI.TrackerAPICallback() {
            @Override
            public void onFinish(ArrayList<RxBleDevice> trackerList) {
                JSONArray devices = new JSONArray();
                try {
                    // One entry per tracker found; an empty list still sends an empty array, so
                    // JavaScript always gets a reply to the scan.
                    for (int i = 0; i < trackerList.size(); i++) {
                        JSONObject device = new JSONObject();
                        device.put("hash", trackerList.get(i).hashCode());
                        device.put("id", trackerList.get(i).getMacAddress());
                        device.put("isConnected", "false");
                        device.put("name", trackerList.get(i).getName());
                        // Unlike the scale listener, every tracker entry is tagged with type
                        // "tracker", regardless of its name.
                        device.put("type", "tracker");
                        device.put("version", "0.0.0");
                        devices.put(device);
                    }

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, devices);
                    pluginResult.setKeepCallback(true);
                    scanCallBack.sendPluginResult(pluginResult);
                }catch (Exception ex){
                    scanCallBack.error(ex.getMessage());
                }
            }
            @Override
            public void onSleepTime(boolean success, int time, String from) {
                // Both branches send success with a JSON string, and only the status field, "true"
                // or "false", tells them apart. For example
                // {"status":"true","seconds":3600,"from":...}.
                if(success){
                    try {
                        JSONObject sleepTime = new JSONObject();
                        sleepTime.put("status", "true");
                        sleepTime.put("seconds", time);
                        sleepTime.put("from", from);
                        lastSleepTimeCallback.success(sleepTime.toString());
                    }catch (Exception ex){
                        lastSleepTimeCallback.error("");
                    }
                }else{
                    try {
                        JSONObject sleepTime = new JSONObject();
                        sleepTime.put("status", "false");
                        sleepTime.put("seconds", time);
                        sleepTime.put("from", from);
                        lastSleepTimeCallback.success(sleepTime.toString());
                    }catch (Exception ex){
                        lastSleepTimeCallback.error("");
                    }
                }
            }

            @Override
            public void sendLog(String log) {
                Log.wtf("LOG", log);
                try {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, log);
                    pluginResult.setKeepCallback(true);
                    logCallback.sendPluginResult(pluginResult);
                }catch (Exception ex){

                }
            }

            @Override
            public void onStartSession() {
                // new Handler() binds to the looper of the thread that calls onStartSession, so
                // that thread must have one. The reply is sent 350 ms after the session is
                // reported started.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSessionCallback.success();
                    }
                }, 350);
            }

            @Override
            public void onSummarySleepResponse(boolean success, JSONArray sleepData) {
                // A failure is sent as a successful empty array, so JavaScript cannot tell a
                // failure apart from a day with no sleep data.
                if(success){
                    sleepDataCallback.success(sleepData);
                }else
                    sleepDataCallback.success(new JSONArray());
            }

            @Override
            public void onConnect(boolean success) {
                if(success)
                    connectCallBack.success();
                else
                    connectCallBack.error("false");
            }

            @Override
            public void onDisconnect(String message) {
                // The only tracker handler that checks its callback for null, so a disconnect
                // reported before any disconnect action is ignored instead of throwing.
                if(diconnectCallBack != null) {
                    diconnectCallBack.success(message);
                }
             }

            @Override
            public void onBattery(boolean success, int battery) {
                 if(success){
                    // success(int) sends the battery level as a JSON number, not as a string.
                    batteryCallback.success(battery);
                }else
                     batteryCallback.error("false");
            }

            @Override
            public void onDailyActivityResponse(boolean success, ActivityData[] activity) {
                 if(success){
                    // dayActivityToJSON builds the reply and sends it through
                    // dailyActivityCallback.
                    dayActivityToJSON(activity);
                }else
                     dailyActivityCallback.error("false");
            }

            @Override
            public void onLastSleepResponse(boolean success, SleepData[] sleepData) {
                if(success){
                     // sleepDataToJSON builds the reply and sends it through sleepDataCallback.
                     sleepDataToJSON(sleepData);
                }else
                    sleepDataCallback.error("false");
            }

            @Override
            public void onSummaryResponse(boolean success, String date, int steps, float calories, float distance) {
                if(success) {
                    try {
                        JSONArray summaryDays = new JSONArray();
                        // A day with all three values at zero, for example steps 0, calories 0.0
                        // and distance 0.0, is sent as an empty array; any nonzero value produces
                        // a one-element array.
                        if (steps != 0 || calories != 0 ||  distance!= 0) {
                            JSONObject summary = new JSONObject();
                            summary.put("date", date);
                            // The numbers are sent as strings, for example calories 152.5 becomes
                            // "152.5".
                            summary.put("calories", String.valueOf(calories));
                            summary.put("steps", String.valueOf(steps));
                            summary.put("distance", String.valueOf(distance));
                            summaryDays.put(summary);
                        }
                        Log.d("SUMMARY DAYS: ",summaryDays.toString());
                        summaryCallback.success(summaryDays);
                    } catch (Exception ex) {
                        summaryCallback.error(ex.getMessage());
                    }
                }else
                    summaryCallback.error("false");
            }

            @Override
            public void onLatestActivityResponse(boolean success, String date, int steps, float calories, float distance) {
                if(success) {
                    try {
                        JSONObject latest = new JSONObject();
                        latest.put("date", date);
                        latest.put("calories", String.valueOf(calories));
                        latest.put("steps", String.valueOf(steps));
                        latest.put("distance", String.valueOf(distance));
                        // The object is sent as a serialized JSON string, so JavaScript must parse
                        // it.
                        latestActivityCallback.success(latest.toString());
                    } catch (Exception ex) {
                        latestActivityCallback.error(ex.getMessage());
                    }
                }else
                    latestActivityCallback.error("false");
            }

            @Override
            public void onSetTargetSteps(boolean success) {
                if(success)
                    targetStepsCallback.success("true");
                else
                    targetStepsCallback.error("false");
            }

            @Override
            public void onGetTargetSteps(boolean success,int dailySteps) {
                if(success) {
                    try {
                        JSONObject latest = new JSONObject();
                        // Sent as a string inside a JSON string, for example {"steps":"8000"}.
                        latest.put("steps",String.valueOf(dailySteps));
                        targetStepsCallback.success(latest.toString());
                    } catch (Exception ex) {
                        targetStepsCallback.error(ex.getMessage());
                    }
                }else
                    targetStepsCallback.error("false");
            }

            @Override
            public void onVersionNumber(boolean success,String version){
                if(success){
                    try{
                        versionCallback.success(version);
                    }catch (Exception ex){
                        versionCallback.error(ex.getMessage());
                    }
                }else
                    versionCallback.error("false");
             }

            @Override
            public void onVibration(boolean result) {
                // The parameter result shadows the field of the same name inside this method.
                if(result)
                    vibrateCallback.success("true");
                else
                    vibrateCallback.error("false");
            }

            @Override
            public void onSetDeviceName(boolean success) {
                if(success)
                    getNameCallback.success("true");
                else
                    getNameCallback.error("false");
            }

            @Override
            public void onGetDeviceName(boolean success,String name) {
                if(success)
                    getNameCallback.success(name);
                else
                    getNameCallback.error("false");
           }

            @Override
            public void onSetTimeFormat(boolean success) {
                if(success)
                    timeFormatCallback.success("true");
                else
                    timeFormatCallback.error("false");
            }

            @Override
            public void onGetTimeFormat(boolean success,String timeFormat) {
                if(success)
                    timeFormatCallback.success(timeFormat);
                else
                    timeFormatCallback.error("false");
            }

            @Override
            public void onSetTime(boolean success){
                if(success)
                    timeCallback.success("true");
                else
                    timeCallback.error("false");
            }

            @Override
            public void onGetTime(boolean success,String time){
                if(success) {
                    // Unlike onSetTime, this keeps timeCallback open, so the JavaScript callback
                    // for getDeviceTime stays registered after the reply.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, time);
                    pluginResult.setKeepCallback(true);
                    timeCallback.sendPluginResult(pluginResult);
                }else {
                    Log.wtf("Time: ", "error");
                    timeCallback.error("false");
                }
            }

            @Override
            public void onSetUserPersonalData(boolean success) {
                if(success)
                    userInfoCallback.success("true");
                else
                    userInfoCallback.error("false");
            }

            @Override
            public void onGetUserPersonalData(boolean success,String message){
                if(success)
                    userInfoCallback.success(message);
                else
                    userInfoCallback.error("false");
            }

            @Override
            public void onSetMode(boolean success) {
                if(success)
                    modeCallback.success("true");
                 else
                    modeCallback.error("false");
            }

            @Override
            public void onModeResponse(boolean success, String mode) {
                if(success) {
                    modeCallback.success(mode);

                }else
                    modeCallback.error("false");
            }

            @Override
            public void onSetDistanceUnitResponse(boolean success) {
                if(success)
                    distanceUnitCallback.success("true");
                else
                    distanceUnitCallback.error("false");
            }

            @Override
            public void onDistanceUnitResponse(boolean success, String unit) {
                if(success)
                    distanceUnitCallback.success(unit);
                else
                    distanceUnitCallback.error("false");
             }

            @Override
            public void onError(String error) {
                // Answers the most recent action with an empty message, not the callback of the
                // operation that failed, and drops the error text it received.
                lastCallback.error("");
            }
        });
    }

    /**
     * Builds one object per entry with time, calories, steps and distance as their raw values,
     * then sends the whole array as a JSON string; an empty array yields "[]".
     */
    void dayActivityToJSON(ActivityData[] activity){
        JSONArray jsonArray = new JSONArray();
        try {
            for(int i = 0 ; i < activity.length;i++) {
                JSONObject activityObj = new JSONObject();
                activityObj.put("time", activity[i].time);
                activityObj.put("calories", activity[i].calories);
                activityObj.put("steps", activity[i].steps);
                activityObj.put("distance", activity[i].distance);
                jsonArray.put(activityObj);
            }
            // A null array throws at activity.length inside the try, and the catch turns that into
            // an error reply.
            dailyActivityCallback.success(jsonArray.toString());
        }catch (Exception ex){
            dailyActivityCallback.error(ex.getMessage());
        }
    }

    /**
     * Builds one object per entry with time, plus quality taken from restfulness as a string, and
     * replies with the array serialized as text; an empty array yields "[]".
     */
    void sleepDataToJSON(SleepData[] sleepData){
        JSONArray jsonArray = new JSONArray();
        try {
            for(int i = 0 ; i < sleepData.length;i++) {
                JSONObject activityObj = new JSONObject();
                activityObj.put("time", sleepData[i].time);
                // restfulness is stringified, so a value of 3 is sent as "3".
                activityObj.put("quality", String.valueOf(sleepData[i].restfulness));
                jsonArray.put(activityObj);
            }
            // Replies to sleepDataCallback, which getLastSleepActivity shares with getSummaryDaySleep;
            // whichever of those two requests was stored last receives this reply.
            sleepDataCallback.success(jsonArray.toString());
        }catch (Exception ex){
            sleepDataCallback.error(ex.getMessage());
        }
    }
}
