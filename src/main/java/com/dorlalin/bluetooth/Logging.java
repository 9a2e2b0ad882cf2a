/*
 * Collects connection diagnostics for a Bluetooth device in public fields and turns them into one
 * JSON string on request. Callers fill the fields directly, then call generateLog whenever a log
 * entry is needed.
 */
package com.dorlalin.bluetooth;

import java.util.ArrayList;

import org.json.JSONObject;

public class Logging {
    public String phone;
    public String androidVersion;
    public String deviceName;
    public String deviceType;
    public String connectionState;
    public String deviceSoftVersion;
    public ArrayList<String> services;
    public ArrayList<String> characteristics;
    public String lastCommand;
    public String lastCommandState;
    public String errorMessage;

    /**
     * Every string starts empty and both lists start empty, so generateLog can run before any
     * field has been filled in.
     */
    public Logging() {
        phone = "";
        androidVersion = "";
        deviceName = "";
        deviceType = "";
        deviceSoftVersion = "";
        services = new ArrayList<>();
        characteristics = new ArrayList<>();
        lastCommand = "";
        lastCommandState = "";
        errorMessage = "";
    }

    public String generateLog() {
        String result;
        JSONObject json = new JSONObject();
        try {
            json.put("Phone", phone);
            json.put("AndroidVersion", androidVersion);
            json.put("DeviceName", deviceName);
            json.put("deviceType", deviceType);
            json.put("deviceSoftVersion", deviceSoftVersion);
            json.put("connectionState", connectionState);
            // Each list entry becomes its own key, numbered from zero. For example, two services
            // give the keys Service#0 and Service#1.
            for (int i = 0; i < services.size(); i++) {
                json.put("Service#" + i, services.get(i));
            }
            for (int i = 0; i < characteristics.size(); i++) {
                json.put("characteristic#" + i, characteristics.get(i));
            }
            json.put("lastCommand", lastCommand);
            json.put("lastCommandState", lastCommandState);
            json.put("errorMessage", errorMessage);
            result = json.toString();
        } catch (Exception e) {
            // On any failure the exception message is returned instead of JSON, so the caller gets
            // a string either way.
            result = e.getMessage();
        }

        return result;
    }
}
