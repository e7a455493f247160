/*
 * Builds one DeviceManager per process from the first context passed in. getDeviceId reads the id
 * from a private preferences file and writes a new UUID only when the key is absent.
 */
package com.quavolin.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Gives the app one device id: a random UUID made on first use and kept in SharedPreferences, so
 * every later call and start returns the same.
 */
public class DeviceManager {
    private static final String PREFS_NAME = "device_manager";
    private static final String KEY_DEVICE_ID = "device_id";
    private static DeviceManager instance;
    private Context mContext;

    /**
     * Keeps the application context so the singleton holds no Activity.
     */
    private DeviceManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DeviceManager getInstance(Context context) {
        // Later calls ignore their context argument, because the first call fixes which
        // application context is kept.
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    /**
     * Synchronized so that two first calls cannot each create and store a different UUID.
     */
    public synchronized String getDeviceId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences hold the value
            // at once, so a second call in this process gets the same id.
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
