// Stand-in for iFlytek MSC's EvaluatorListener (the cloud SDK is not served here): the callbacks
// SpeechEvaluator makes during one evaluation.
package com.iflytek.cloud;

import android.os.Bundle;

public interface EvaluatorListener {
    void onResult(EvaluatorResult result, boolean isLast);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onVolumeChanged(int volume, byte[] data);

    void onEvent(int eventType, int arg1, int arg2, Bundle bundle);

    void onError(SpeechError error);
}
