// Replacement for the Tencent realtime TTS SDK's listener (the SDK is not served here): the
// callbacks RealTimeSpeechSynthesizer makes.
package com.tencent.cloud.realtime.tts;

import java.nio.ByteBuffer;

public interface RealTimeSpeechSynthesizerListener {
    void onSynthesisStart(SpeechSynthesizerResponse response);

    void onSynthesisEnd(SpeechSynthesizerResponse response);

    void onTextResult(SpeechSynthesizerResponse response);

    void onAudioResult(ByteBuffer buffer);

    void onSynthesisCancel();

    void onSynthesisFail(SpeechSynthesizerResponse response);
}
