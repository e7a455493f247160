// Replacement for the Tencent realtime TTS SDK's response (the SDK is not served here): the
// session it belongs to and, on a failure, what went wrong.
package com.tencent.cloud.realtime.tts;

public class SpeechSynthesizerResponse {
    private final String sessionId;
    private final String message;

    public SpeechSynthesizerResponse(String sessionId, String message) {
        this.sessionId = sessionId;
        this.message = message;
    }

    public String getSessionId() {
        return sessionId;
    }
}
