// Working replacement for the Tencent realtime TTS SDK's synthesiser (the SDK and its server are
// not to be had here). It voices the request's text with FreeTTS's kevin16 voice and delivers the
// audio in chunks of 16 kHz 16-bit mono little-endian PCM, as the server's pcm codec does.
package com.tencent.cloud.realtime.tts;

import com.sun.speech.freetts.Voice;
import com.sun.speech.freetts.audio.NullAudioPlayer;
import com.sun.speech.freetts.en.us.cmu_us_kal.KevinVoiceDirectory;
import com.tencent.cloud.realtime.tts.core.ws.Credential;
import com.tencent.cloud.realtime.tts.core.ws.SpeechClient;

import java.nio.ByteBuffer;

public class RealTimeSpeechSynthesizer {
    private final RealTimeSpeechSynthesizerRequest request;
    private final RealTimeSpeechSynthesizerListener listener;
    private volatile boolean cancelled;

    /**
     * client and credential are ignored here; the real synthesiser signs in with the credential
     * and reaches the server through the client.
     */
    public RealTimeSpeechSynthesizer(SpeechClient client, Credential credential,
                                     RealTimeSpeechSynthesizerRequest request,
                                     RealTimeSpeechSynthesizerListener listener) {
        this.request = request;
        this.listener = listener;
    }

    /** Synthesises on the calling thread and returns when the synthesis has ended. */
    public void start() {
        // onTextResult is never called here, even with subtitles enabled, whereas the real SDK
        // delivers subtitles through it.
        listener.onSynthesisStart(response(null));
        if (request.text == null || request.text.trim().isEmpty()) {
            listener.onSynthesisFail(response("no text to synthesise"));
            return;
        }
        try {
            Voice voice = null;
            for (Voice v : new KevinVoiceDirectory().getVoices()) {
                if ("kevin16".equals(v.getName())) {
                    voice = v;
                }
            }
            voice.setAudioPlayer(new NullAudioPlayer() {
                @Override
                public boolean write(byte[] audio, int offset, int length) {
                    if (cancelled) {
                        return false;
                    }
                    byte[] pcm = new byte[length];
                    // FreeTTS gives big-endian samples; Android's PCM is little-endian.
                    for (int i = 0; i + 1 < length; i += 2) {
                        pcm[i] = audio[offset + i + 1];
                        pcm[i + 1] = audio[offset + i];
                    }
                    listener.onAudioResult(ByteBuffer.wrap(pcm));
                    return true;
                }
            });
            voice.allocate();
            try {
                voice.speak(request.text);
            } finally {
                voice.deallocate();
            }
        } catch (Exception e) {
            listener.onSynthesisFail(response(e.toString()));
            return;
        }
        if (cancelled) {
            listener.onSynthesisCancel();
        } else {
            listener.onSynthesisEnd(response(null));
        }
    }

    /** Stops a running synthesis: no more audio, then onSynthesisCancel. */
    public void cancel() {
        cancelled = true;
    }

    private SpeechSynthesizerResponse response(String message) {
        return new SpeechSynthesizerResponse(request.sessionId, message);
    }
}
