// Stand-in for iFlytek MSC's SpeechUtility (the cloud SDK is not served here): with no cloud to
// log in to, setting up only gives the utility object.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    /**
     * params is ignored here; the real createUtility reads the appid from it.
     */
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
