/*
 * Synthesizes speech with the Tencent Cloud real-time TTS SDK, plays the 16 kHz 16-bit mono PCM as
 * it streams in, and stores the whole utterance as a WAV file for Unity. startTTS cancels any
 * running session through stopTTS, builds a request and starts the synthesizer on its own thread;
 * the listener writes each audio chunk to the shared AudioTrack and appends it to audioBuffer.
 * When synthesis ends, savePcmAsWav prepends a 44-byte header to the collected PCM, names the file
 * by the MD5 of the message id and sends the path, or a failure text, to the Unity object
 * NativeInterface.
 */
package com.quavolin.android.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.Gson;
import com.tencent.cloud.realtime.tts.RealTimeSpeechSynthesizer;
import com.tencent.cloud.realtime.tts.RealTimeSpeechSynthesizerListener;
import com.tencent.cloud.realtime.tts.RealTimeSpeechSynthesizerRequest;
import com.tencent.cloud.realtime.tts.SpeechSynthesizerResponse;
import com.tencent.cloud.realtime.tts.core.utils.AAILogger;
import com.tencent.cloud.realtime.tts.core.utils.ByteUtils;
import com.tencent.cloud.realtime.tts.core.ws.Credential;
import com.tencent.cloud.realtime.tts.core.ws.SpeechClient;
import com.unity3d.player.UnityPlayer;
import com.quavolin.android.model.UnityMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * TTS 工具类：合成 + 播放 + 保存
 */
public class TTSHelper {

    /**
     * One value drives the request, the AudioTrack and the WAV header, so played and saved audio
     * match the rate the server is asked for.
     */
    private static final int SAMPLE_RATE = 16000;

    private static TTSHelper instance;

    private Context context;
    /**
     * The session currently running; stopTTS cancels it and sets it to null, which
     * onSynthesisCancel reads.
     */
    private RealTimeSpeechSynthesizer synthesizer;
    private AudioTrack audioTrack;
    /**
     * All PCM bytes of the current session, grown by each onAudioResult and reset to empty by
     * startTTS and stopTTS.
     */
    private byte[] audioBuffer = new byte[0];

    private TTSHelper(Context context) {
        this.context = context.getApplicationContext();
        initAudioTrack();
    }

    /**
     * The outer check skips the lock once the instance exists; the inner one stops two racing
     * threads from both constructing it.
     */
    public static TTSHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (TTSHelper.class) {
                if (instance == null) {
                    instance = new TTSHelper(context);
                }
            }
        }
        return instance;
    }

    private void initAudioTrack() {
        // Streaming mode with the minimum buffer size, so write blocks until the track has room
        // and playback keeps pace with arriving chunks.
        int minBufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM
        );
    }

    /**
     * 启动TTS合成
     *
     * @param appId     腾讯云AppId
     * @param secretId  腾讯云SecretId
     * @param secretKey 腾讯云SecretKey
     * @param text      要合成的文本
     * @param msgId     保存文件名根据msgId md5
     * @param voiceType TTS音色类型
     * @param saveDir   WAV文件保存目录
     */
    public void startTTS(String appId, String secretId, String secretKey,
                         String text, String msgId, int voiceType, String saveDir) {
        // Cancels a previous session and discards its collected audio before this one is set up.
        stopTTS();

        Credential credential = new Credential(appId, secretId, secretKey, "");

        RealTimeSpeechSynthesizerRequest requestData = new RealTimeSpeechSynthesizerRequest();
        requestData.setSampleRate(SAMPLE_RATE);
        requestData.setCodec("pcm");
        requestData.setText(text);
        requestData.setVoiceType(voiceType);
        requestData.setSessionId(UUID.randomUUID().toString());
        requestData.setEnableSubtitle(true);
        requestData.setEmotionCategory("neutral");
        requestData.setEmotionIntensity(100);

        audioBuffer = new byte[0];
        // The track is playing before any audio arrives, so each chunk is heard as soon as
        // onAudioResult writes it.
        audioTrack.play();

        RealTimeSpeechSynthesizerListener listener = new RealTimeSpeechSynthesizerListener() {
            @Override
            public void onSynthesisStart(SpeechSynthesizerResponse response) {
                AAILogger.d("TTSHelper", "onSynthesisStart sessionId:" + response.getSessionId());
            }

            @Override
            public void onSynthesisEnd(SpeechSynthesizerResponse response) {
                AAILogger.d("TTSHelper", "onSynthesisEnd sessionId:" + response.getSessionId());
                audioTrack.stop();
                // msgId and saveDir are captured from this call, so the file is named after the
                // request that produced the audio.
                savePcmAsWav(saveDir, msgId, audioBuffer);
            }

            @Override
            public void onTextResult(SpeechSynthesizerResponse response) {
            }

            @Override
            public void onAudioResult(ByteBuffer buffer) {
                // Copies exactly the bytes between the buffer's position and limit; two chunks of
                // 3200 and 6400 bytes leave audioBuffer at 9600 bytes, 0.3 seconds at 32000 bytes
                // per second.
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                audioTrack.write(data, 0, data.length);
                audioBuffer = ByteUtils.concat(audioBuffer, data);
            }

            @Override
            public void onSynthesisCancel() {
                // A session cancelled by the next startTTS may end after that one started playing.
                if (synthesizer == null) {
                    audioTrack.stop();
                }
            }

            @Override
            public void onSynthesisFail(SpeechSynthesizerResponse response) {
                // On failure playback stops, nothing is saved and Unity receives no SaveTTSWav
                // message.
                audioTrack.stop();
                AAILogger.e("TTSHelper", "TTS fail: " + new Gson().toJson(response));
            }
        };

        // Set before the thread starts, so the next stopTTS cancels this session even if it comes
        // at once.
        SpeechClient client = new SpeechClient();
        RealTimeSpeechSynthesizer current = new RealTimeSpeechSynthesizer(client, credential, requestData, listener);
        synthesizer = current;
        new Thread(() -> {
            try {
                // start runs on this new thread rather than the caller's; its exceptions are only
                // logged.
                current.start();
            } catch (Exception e) {
                AAILogger.e("TTSHelper", "synthesizer exception: " + e.getMessage());
            }
        }).start();
    }

    /**
     * 停止TTS合成与播放
     */
    public void stopTTS() {
        // A failing cancel is logged and the field is cleared anyway.
        if (synthesizer != null) {
            try {
                synthesizer.cancel();
            } catch (Exception e) {
                AAILogger.e("TTSHelper", "cancel exception: " + e.getMessage());
            }
            synthesizer = null;
        }

        if (audioTrack != null) {
            try {
                // stop is called only in the playing or paused state; flush then drops queued
                // audio that has not been played.
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                        || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                    audioTrack.stop();
                }
                audioTrack.flush();
            } catch (Exception e) {
                AAILogger.e("TTSHelper", "audioTrack stop exception: " + e.getMessage());
            }
        }

        audioBuffer = new byte[0];
    }

    /**
     * PCM 转 WAV 并保存
     */
    private void savePcmAsWav(String saveDirPath, String msgId, byte[] pcmData) {
        try {
            File saveDir = new File(saveDirPath);
            if (!saveDir.exists()) {
                // If the directory still does not exist afterwards, opening the file throws and
                // Unity gets the failure message.
                saveDir.mkdirs();
            }

            // 用 msgId 的 md5 作为文件名
            String md5Name = md5(msgId);
            File file = new File(saveDir, md5Name);

            byte[] wavData = pcmToWav(pcmData, SAMPLE_RATE, 1, 16);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(wavData);
            }

            UnityMessage msg = new UnityMessage();
            msg.setFuncName("SaveTTSWav");
            msg.setData(file.getAbsolutePath());
            UnityPlayer.UnitySendMessage("NativeInterface", "ReceiveMessageFromClient",
                    GsonUtils.toJson(msg));

        } catch (Exception e) {
            // Any exception, including a null msgId reaching md5, becomes a SaveTTSWav message
            // with success 0 and the error text as data.
            UnityMessage msg = new UnityMessage();
            msg.setFuncName("SaveTTSWav");
            msg.setData("保存失败: " + e.getMessage());
            msg.setSuccess(0);
            UnityPlayer.UnitySendMessage("NativeInterface", "ReceiveMessageFromClient",
                    GsonUtils.toJson(msg));
        }
    }

    private byte[] pcmToWav(byte[] pcmData, int sampleRate, int channels, int bitsPerSample) throws Exception {
        // With the values passed here, 16000 × 1 × 16 / 8 gives 32000 bytes per second, and
        // blockAlign is 2 bytes per sample frame.
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        int blockAlign = channels * bitsPerSample / 8;
        int dataSize = pcmData.length;
        // The RIFF size counts everything after its own first 8 bytes: 36 header bytes plus the
        // data, so 32000 bytes of PCM gives 32036 and a 32044-byte file.
        int chunkSize = 36 + dataSize;

        byte[] header = new byte[44];
        System.arraycopy("RIFF".getBytes(), 0, header, 0, 4);
        writeInt(header, 4, chunkSize);
        System.arraycopy("WAVE".getBytes(), 0, header, 8, 4);
        System.arraycopy("fmt ".getBytes(), 0, header, 12, 4);
        writeInt(header, 16, 16);
        // Format tag 1 marks uncompressed PCM in the fmt chunk, whose size 16 is written just
        // above.
        writeShort(header, 20, (short) 1);
        writeShort(header, 22, (short) channels);
        writeInt(header, 24, sampleRate);
        writeInt(header, 28, byteRate);
        writeShort(header, 32, (short) blockAlign);
        writeShort(header, 34, (short) bitsPerSample);
        System.arraycopy("data".getBytes(), 0, header, 36, 4);
        writeInt(header, 40, dataSize);

        byte[] wavData = new byte[header.length + pcmData.length];
        System.arraycopy(header, 0, wavData, 0, header.length);
        System.arraycopy(pcmData, 0, wavData, header.length, pcmData.length);
        return wavData;
    }

    /**
     * Writes least significant byte first as RIFF requires: 32036 (0x7D24) becomes 24 7D 00 00.
     */
    private void writeInt(byte[] array, int offset, int value) {
        array[offset] = (byte) (value & 0xFF);
        array[offset + 1] = (byte) ((value >> 8) & 0xFF);
        array[offset + 2] = (byte) ((value >> 16) & 0xFF);
        array[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    private void writeShort(byte[] array, int offset, short value) {
        array[offset] = (byte) (value & 0xFF);
        array[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Each digest byte is masked with 0xff before formatting so negative bytes print as two hex
     * digits, e.g. -1 becomes "ff".
     */
    private String md5(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
