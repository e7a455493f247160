// Replacement for the Tencent realtime TTS SDK's ByteUtils (the SDK is not served here).
package com.tencent.cloud.realtime.tts.core.utils;

public class ByteUtils {
    /** Returns a new array holding a's bytes followed by b's. */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
