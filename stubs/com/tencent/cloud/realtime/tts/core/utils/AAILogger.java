// Replacement for the Tencent realtime TTS SDK's logger (the SDK is not served here): writes to
// Android's Log.
package com.tencent.cloud.realtime.tts.core.utils;

import android.util.Log;

public class AAILogger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
