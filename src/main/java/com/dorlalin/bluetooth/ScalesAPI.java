/*
 * Drives a Bluetooth body-composition scale through BluetoothCoreScales: it scans and connects,
 * sends profile and stop commands as byte packets, and decodes reply packets into weight and
 * body-composition values. Replies arrive at the manager callback's onMessage and go to
 * parseResponse, which picks a decoder by the first byte; each decoder reports through
 * ScalesAPICallback. A full measurement ends the session with scalesStop, which sends a stop
 * command, asks for a disconnect and closes GATT after short delays. The caller's callback must be
 * set before any reply or error arrives.
 */
package com.dorlalin.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONObject;

public class ScalesAPI  {

    /**
     * Owns the Bluetooth connection. Every command goes out through its sendToScale, and every
     * reply comes back through the callback registered in setCommunicationCallback.
     */
    BluetoothCoreScales btManager;

    /**
     * Must be set through setScalesAPICallback before events arrive, because every handler calls
     * it without a null check.
     */
    ScalesAPICallback scalesAPICallback;

    Timer timer;
    int timeFromSync = 0;  //Стартуем счетчик с момента последней операции



    public ScalesAPI(Activity activity) {
        btManager = new BluetoothCoreScales(activity);
        setCommunicationCallback();
    }


    /**
     * Disconnects the device that the current GATT belongs to. Does nothing when there is no GATT.
     */
    public void disconnect() {
        if (btManager.mBluetoothGatt != null) {
            String mac = btManager.mBluetoothGatt.getDevice().getAddress();
            disconnect(mac);
        }
    }

    public void disconnect(String mac) {
        if (btManager.mBluetoothGatt != null) {
            if (btManager.mBluetoothGatt.getDevice().getAddress().equalsIgnoreCase(mac)) {
                // The disconnect runs 100 ms later on the main thread, and only when the address
                // matches, ignoring case.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btManager.disconnectGatt(true);
                    }
                }, 100);
            }
        }
    }

    public void setScalesAPICallback(ScalesAPICallback callback) {
        this.scalesAPICallback = callback;
    }



    public void startSession() {
        btManager.discoverServices();
    }

    /**
     * Dispatches on the first byte read as signed. 0 is a live weight, -1 (0xFF) a full
     * body-composition result, -4 (0xFC) a weight with resistance, and -5 (0xFB) a status where
     * byte 2 equal to 1 reports a failed weight. Any other first byte is ignored.
     */
    void parseResponse (byte[] response) {
        //Сбрасываем таймаут ожидания ответа от весов
        timeFromSync = 0;

        Log.d("Response", String.valueOf(response[0]));

        switch (response[0]) {
            case 0 : {
                //OnWeight
                double weight = parseWeight(response[1], response[2]);
                Log.wtf("onWeight",String.valueOf(weight));
                scalesAPICallback.onWeight("grams",weight,true);


            }
            break;

            case -1 : {
                //Getting full result
                scalesResponse(response);
            }
            break;

            case -4 : {
                //Weight with resistance
                parseWeightWithResistor(response);
            }
            break;

            case -5 : {
                //OnWeight
                if (response[2] == 1) { //Подсос
                    scalesAPICallback.onWeight("",0,false);

                }

            }
            break;
        }
    }


    /**
     * Bytes 3 and 4 form a big-endian resistance, so 0x01 and 0xF4 give 256 + 244 = 500. If either
     * byte is 0xFF (read as -1), the resistance counts as absent.
     */
    private void parseWeightWithResistor(byte[] response) {
        double weight = parseWeight(response[1], response[2]);   //Вес

        double resistor;
        if ((response[3] != -1) && (response[4] != -1)) {
            //Резистивное значение
            int resistorLow;
            if (response[3] < 0) { resistorLow = response[3] & 0xFF;} else { resistorLow = response[3];}
            int resistorHigh = response[4] & 0xFF;
            resistor = 256*resistorLow + resistorHigh;

        } else {
            resistor = -1;
            // In that case a failed onFix is sent, and the successful onFix below still follows
            // with resistor -1.
            scalesAPICallback.onFix("",0,0,false);
        }
        scalesAPICallback.onFix("grams", weight, resistor,true);

    }

    /**
     * Connects to the first scale the manager has already found and returns the connect result. If
     * none has been found, it enables Bluetooth, starts a scan that connects, and returns false.
     */
    public boolean syncScales(String mac) {

        //Сбрасываем таймаут ожидания ответа от весов
        timeFromSync = 0;
        boolean isGattConnect = false;

        if (btManager.getFoundedScales().size() > 0) {
            isGattConnect = btManager.connectGatt(btManager.getFoundedScales().get(0).getAddress());
        }  else {
            btManager.enableBluetooth();

            btManager.scanScalesAndConnect();
        }
        return isGattConnect;
    }

    public void scaleScan() {
        //Сбрасываем таймаут ожидания ответа от весов
        timeFromSync = 0;

        btManager.enableBluetooth();
        btManager.scanScales();
    }

    public void scaleScanAndConnect() {
        //Сбрасываем таймаут ожидания ответа от весов
        timeFromSync = 0;

        btManager.enableBluetooth();
        btManager.scanScalesAndConnect();
    }



    /**
     * Decodes a full result packet, reading every byte as unsigned. Bytes 1-2 hold weight, 9 age
     * and gender, 10 height, 11-12 body fat, 12-13 water, 14-15 muscle, 16 bone, 17 visceral level
     * and 18-19 basal metabolism.
     */
    private void scalesResponse(byte[] result) {
        //Сбрасываем таймаут ожидания ответа от весов
        timeFromSync = 0;

        double weight;
        weight = parseWeight(result[1],result[2]);   //Вес

        double percentWater;
        double percentBone;
        double percentMuscle;
        double percentBodyFat;

        double visceral_fat;
        double bmr; //basal metabolism
        int height;
        int age;           //возраст
        String gender = "";


        int bodyMatrixHigh;
        bodyMatrixHigh = result[12];
        if (bodyMatrixHigh < 0) { bodyMatrixHigh = (bodyMatrixHigh & 0xFF);} //Корректируем расчет
        // Clearing the four low bits leaves byte 12's high nibble, which holds the high part of
        // body fat. The low nibble belongs to water.
        bodyMatrixHigh = bodyMatrixHigh & (0xff - 0x01) & (0xff - 0x02) & (0xff - 0x04) & (0xff - 0x08);

        // If all four high bits are set, fat was not measured, so the session stops and a failed
        // full measurement is reported.
        if (bodyMatrixHigh == 240) {   // F0
            scalesStop();
            scalesAPICallback.onFullMeasurement(null,false);
            return; //Если масса тела не измерена, возвращаем то, что было включено
        }

        // The fat nibble moved down to the low four bits.
        bodyMatrixHigh = bodyMatrixHigh >> 4;

        int bodyMatrixLow;
        bodyMatrixLow = result[11];
        if (bodyMatrixLow < 0) { bodyMatrixLow = (bodyMatrixLow & 0xFF);} //Корректируем расчет

        // Example: byte 12 = 0x12 and byte 11 = 0x2C give 0x10 >> 4 = 1, so fat = (256 + 44) / 10 =
        // 30.0.
        percentBodyFat = (double)(256*bodyMatrixHigh+bodyMatrixLow)/10; //Содержание жира

        int percentWaterHigh;
        percentWaterHigh = result[12];
        if (percentWaterHigh < 0) { percentWaterHigh = (percentWaterHigh & 0xFF);} //Корректируем расчет
        // Clearing bits 0x10 through 0x80 keeps only byte 12's low nibble. For example, byte 12 =
        // 0x12 and byte 13 = 0x58 give (2·256 + 88) / 10 = 60.0.
        percentWaterHigh = percentWaterHigh & (0xff - 0x10) & (0xff - 0x20) & (0xff - 0x40);
        percentWaterHigh = percentWaterHigh & (0xff-0x80);

        int percentWaterLow;
        percentWaterLow = result[13];
        if (percentWaterLow < 0) { percentWaterLow = (percentWaterLow & 0xFF);} //Корректируем расчет
        percentWater =  (double)(256*percentWaterHigh+percentWaterLow)/10;  //Содержание воды в организме

        int percentMuscleHigh;
        percentMuscleHigh = result[14];
        if (percentMuscleHigh < 0) { percentMuscleHigh = (percentMuscleHigh & 0xFF);} //Корректируем расчет
        int percentMuscleLow;
        percentMuscleLow = result[15];
        if (percentMuscleLow < 0) { percentMuscleLow = (percentMuscleLow & 0xFF);} //Корректируем расчет
        // A 16-bit value in tenths. For example, 0x02 and 0x0A give (512 + 10) / 10 = 52.2.
        percentMuscle = (double)(256*percentMuscleHigh+percentMuscleLow)/10;   //Мышечный тонус

        int bone;
        bone = result[16];
        if (bone < 0) { bone = (bone & 0xFF);} //Корректируем расчет
        // A single byte in tenths, so 0x19 gives 2.5.
        percentBone = (double)bone/10;

        height = result[10];  //Рост
        if (height < 0) { height = (height & 0xFF);} //Корректируем расчет


        int visceral_fatLevel;
        visceral_fatLevel =  result[17];
        if (visceral_fatLevel < 0) { visceral_fatLevel = (visceral_fatLevel & 0xFF);} //Корректируем расчет
        visceral_fat = visceral_fatLevel;   //Показатель висcерального жира

        age = result[9];
        if (age < 0) { age = (age & 0xFF);} //Корректируем расчет
        // Read as writeProfile writes it: bit 7 set for male, else female; the age is in the
        // other seven bits.
        if (age < 128) {
            gender = "female"; //Пол женский
        }  else {
            gender = "male";   //Пол мужской  //
        }
        age = age & (0xFF-0x80);

        int bmrHigh;
        bmrHigh = result[18];
        if (bmrHigh < 0) { bmrHigh = (bmrHigh & 0xFF);} //Корректируем расчет
        //Kcal burn/ sutki
        bmr = 256*bmrHigh + (result[19] & 0xFF);

        // Every value is stored as a string under data, next to stage set to final. A failure
        // while building is swallowed, so the JSON can then be partly filled.
        JSONObject json = new JSONObject();
        try {
            json.put("stage", "final");
            JSONObject jsonData = new JSONObject();
            jsonData.put("unit", "grams");

            jsonData.put("weight", String.valueOf(weight));
            jsonData.put("gender", gender);
            jsonData.put("age", String.valueOf(age));
            jsonData.put("height", String.valueOf(height));

            jsonData.put("bodyFatPercent", String.valueOf(percentBodyFat));
            jsonData.put("waterPercent",String.valueOf(percentWater));
            jsonData.put("musclePercent", String.valueOf(percentMuscle));
            jsonData.put("boneWeight", String.valueOf(percentBone));

            jsonData.put("cal", String.valueOf(bmr));
            jsonData.put("viscera", String.valueOf(visceral_fat));
            json.put("data", jsonData);


        } catch (Exception e) {
        }


        // Reports the same weight through onWeight and through onFix with resistor 0, then sends
        // the full JSON, and finally ends the session.
        scalesAPICallback.onWeight("grams",weight,true);
        scalesAPICallback.onFix("grams",weight,0,true);

        scalesAPICallback.onFullMeasurement(json,true);

        scalesStop();
    }

    /**
     * Drops the two top bits of the high byte, then multiplies the 16-bit count by 100. For
     * example, 0xC1 and 0x2C leave 0x01, giving (256 + 44) × 100 = 30000.0.
     */
    double parseWeight(byte weightHigh, byte weightLow) {
        timeFromSync = 0;
        int high = weightHigh;
        if (weightHigh < 0) { high = (high & 0xFF);} //Корректируем расчет
        high = high & (0xff-0x80) & (0xff-0x40); //Удаляем два старших бита

        int low = weightLow;
        if (weightLow < 0) { low = (low & 0xFF);} //Корректируем расчет

        return (256*high+low)*100.0;   //Вес;
    }

    /**
     * Builds the 7-byte profile packet: 0xFD, 0x53, increment, member number, 0xFF, age byte and
     * height byte. Gender must not be null, since equalsIgnoreCase is called on it.
     */
    public void writeProfile(int height, String gender, int age) {
        //Сбрасываем таймаут ожидания ответа от весов
        timeFromSync = 0;

        byte increment = 0x0;           //Increment - Profile Data increment
        byte member_number = 0x0;
        byte[] data = new byte[] { (byte)0xfd, (byte)0x53, increment, member_number, (byte)0xff, 0, 0};

        //Ages ranges from 10 to 98. Plus 128 for male.
        if (age < 10) {
            age = 10;
        }
        if (age > 98) {
            age = 98;
        }
        if (gender.equalsIgnoreCase("male")) {
            // Male sets bit 7, the bit that scalesResponse reads back as gender. For example, a
            // 30-year-old male gives 158 (0x9E), and the byte cast keeps that bit pattern.
            age = age + 128;
        }
        //Height ranges from 100 to 218.
        if (height < 100) {
            height = 100;
        }
        if (height > 218) {
            height = 218;
        }
        data[5] = (byte)age;
        // Clamped to 100 through 218, height always fits in one unsigned byte.
        data[6] = (byte)height;

        btManager.sendToScale(data);
    }

    /**
     * Sends the two-byte stop command 0xFD 0x31, then asks for a disconnect of the current device.
     */
    public void scalesStop() {
        //Сбрасываем таймаут ожидания ответа от весов
        timeFromSync = 0;

        byte[] data = new byte[] {(byte)0xfd, (byte)0x31};
        btManager.sendToScale(data);

        disconnect();

        // This close runs at 150 ms, after the 100 ms disconnect that disconnect() posts, so GATT
        // is closed only after disconnection was requested.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                btManager.closeGatt();
            }
        },150);


    }

    public void stopScan() {
        btManager.stopScalesScan();
    }

    /**
     * Routes manager events. Messages go to parseResponse, errors notify the caller and stop the
     * session, and scan results either connect or are handed to onFinish.
     */
    private void setCommunicationCallback() {
        //Сбрасываем таймаут ожидания ответа от весов
        timeFromSync = 0;

        btManager.setCommunicationCallback(new BluetoothCoreScales.CommunicationCallback() {
            @Override
            public void onConnect(BluetoothDevice bluetoothDevice) {

            }

            @Override
            public void onDisconnect(BluetoothDevice device, String type) {
            }

            @Override
            public void onError(String message) {
                scalesAPICallback.onError();
                scalesStop();
            }

            @Override
            public void onMessage(byte[] message) {
                parseResponse(message);
            }

            @Override
            public void onScanFinish(ArrayList<BluetoothDevice> list,boolean isScalesConnect) {
                if (isScalesConnect) {
                    // Both branches use only the first device in the list.
                    syncScales(list.get(0).getAddress());
                } else {
                    scalesAPICallback.onFinish(list.get(0));
                }

            }
            @Override
            public void onStartSession() {
                scalesAPICallback.onStartSession();
            }

            @Override
            public void onConnectError(BluetoothDevice device, String type) {
            }

            @Override
            public void sendLog(String content) {
                scalesAPICallback.sendLog(content);
            }

        });
    }


    /**
     * When success is false, the values are empty or zero (empty unit, 0 weight, null JSON) and
     * carry no reading.
     */
    public interface ScalesAPICallback {
        /**
         * resistor is -1 when the scale sent no resistance, and 0 when the call follows a full
         * measurement.
         */
        void onFix(String unit, double weight, double resistor, boolean success);
        void onWeight(String unit, double weight, boolean success);
        void onFullMeasurement(JSONObject jsonObject, boolean success);
        void onFinish(BluetoothDevice device);
        void sendLog(String content);
        void onError();
        void onStartSession();
        void onConnect();
    }

}
