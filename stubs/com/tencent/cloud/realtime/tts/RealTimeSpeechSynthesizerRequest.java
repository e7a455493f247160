// Replacement for the Tencent realtime TTS SDK's request (the SDK is not served here): keeps what
// the app sets. The local synthesiser uses the text and the session id; its one voice speaks
// 16 kHz PCM whatever the voice type, codec or emotion.
package com.tencent.cloud.realtime.tts;

public class RealTimeSpeechSynthesizerRequest {
    String text;
    String sessionId;
    private int sampleRate;
    private String codec;
    private int voiceType;
    private boolean enableSubtitle;
    private String emotionCategory;
    private int emotionIntensity;

    public void setText(String text) {
        this.text = text;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setVoiceType(int voiceType) {
        this.voiceType = voiceType;
    }

    public void setEnableSubtitle(boolean enableSubtitle) {
        this.enableSubtitle = enableSubtitle;
    }

    public void setEmotionCategory(String emotionCategory) {
        this.emotionCategory = emotionCategory;
    }

    public void setEmotionIntensity(int emotionIntensity) {
        this.emotionIntensity = emotionIntensity;
    }
}
