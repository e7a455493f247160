// Stand-in for iFlytek MSC's SpeechEvaluator (cloud scoring and a microphone are not to be had
// here). startEvaluating "records" on its own thread: silent 16 kHz 16-bit PCM in chunks, each
// written to the ise_audio_path file and passed to onVolumeChanged, then one last result built
// from the text and the category. No speech is heard, so the score is always 0. An empty text
// fails as a parameter error, as there is nothing to score against.
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SpeechEvaluator {
    private static final String TAG = "SpeechEvaluator";
    /** 100 ms of 16 kHz 16-bit mono audio. */
    private static final int CHUNK_BYTES = 3200;
    private static final int CHUNK_MILLIS = 100;
    private static final int RECORD_CHUNKS = 15;
    /** This stand-in's own error codes. */
    private static final int ERROR_NO_TEXT = 1;
    private static final int ERROR_RECORDING = 2;
    private static final int ERROR_RESULT = 3;

    private final Map<String, String> params = new HashMap<>();
    private volatile boolean stopped;
    private volatile boolean cancelled;

    private SpeechEvaluator() {
    }

    /**
     * initListener is never called here, whereas the real createEvaluator reports the end of its
     * setup to its InitListener.
     */
    public static SpeechEvaluator createEvaluator(Context context, Object initListener) {
        return new SpeechEvaluator();
    }

    public boolean setParameter(String key, String value) {
        params.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    /**
     * extraParams and every parameter but ise_audio_path and category are ignored, and recording
     * ends by itself after 1.5 s (15 chunks of 100 ms); the real evaluator honours settings such
     * as language and end-of-speech timeouts.
     */
    public void startEvaluating(final String text, String extraParams, final EvaluatorListener listener) {
        stopped = false;
        cancelled = false;
        final String audioPath = getParameter("ise_audio_path");
        final String category = getParameter("category");
        new Thread(() -> {
            if (text == null || text.isEmpty()) {
                listener.onError(new SpeechError(ERROR_NO_TEXT, "no text to evaluate"));
                return;
            }
            listener.onBeginOfSpeech();
            try (FileOutputStream out = new FileOutputStream(audioPath)) {
                for (int i = 0; i < RECORD_CHUNKS && !stopped && !cancelled; i++) {
                    byte[] chunk = new byte[CHUNK_BYTES];
                    out.write(chunk);
                    listener.onVolumeChanged(0, chunk);
                    Thread.sleep(CHUNK_MILLIS);
                }
            } catch (Exception e) {
                Log.e(TAG, "recording failed: " + e);
                listener.onError(new SpeechError(ERROR_RECORDING, e.toString()));
                return;
            }
            if (cancelled) {
                return;
            }
            listener.onEndOfSpeech();
            try {
                JSONObject result = new JSONObject();
                result.put("category", category);
                result.put("content", text);
                result.put("total_score", 0);
                listener.onResult(new EvaluatorResult(result.toString()), true);
            } catch (Exception e) {
                listener.onError(new SpeechError(ERROR_RESULT, e.toString()));
            }
        }, TAG).start();
    }

    public void stopEvaluating() {
        stopped = true;
    }

    public void cancel() {
        cancelled = true;
    }
}
