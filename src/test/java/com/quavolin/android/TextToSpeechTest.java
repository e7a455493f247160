/*
 * Feeds StartTTS a JSON request with a msgId and savePath and records the audio written to any
 * AudioTrack. It then checks the SaveTTSWav reply and the WAV file saved under the MD5 of the
 * msgId. The other tests cancel during synthesis and point savePath at an existing plain file.
 */
package com.quavolin.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/** StartTTS synthesises, plays and saves a WAV; CancelTTS stops it. */
public class TextToSpeechTest extends UnityHost {
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    private void startTTS(String text, String msgId, File saveDir) {
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.write(audio, 0, audio.length));
        // The text is spliced into the JSON without escaping, so it must contain no quotes or
        // backslashes.
        activity.StartTTS("{\"appId\":\"1\",\"secretId\":\"id\",\"secretKey\":\"key\",\"text\":\"" + text
                + "\",\"msgId\":\"" + msgId + "\",\"savePath\":\"" + saveDir + "\"}");
    }

    @Test
    public void speechIsPlayedAndSavedAsAWavNamedByTheMsgId() throws Exception {
        File dir = new File(app.getFilesDir(), "tts");
        startTTS("Good morning, this is a test.", "m-1", dir);
        JSONObject saved = await("SaveTTSWav", 1);
        // The file name is the lowercase 32-digit hex MD5 of the msgId's UTF-8 bytes; %032x keeps
        // the leading zeros that BigInteger alone would drop.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("m-1".getBytes("UTF-8"))));
        File wav = new File(dir, md5);
        assertEquals(wav.getAbsolutePath(), saved.getString("data"));
        assertEquals(1, saved.getInt("success"));

        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(bytes, 8, 4, "US-ASCII"));
        // The offsets are those of the 44-byte WAV header: format code at 22 (1 is PCM), sample
        // rate at 24, bits per sample at 34 and data size at 40.
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(bytes.length - 44, header.getInt(40));
        // About 2 s of speech, the same audio that was played.
        assertTrue(bytes.length - 44 > 32000);
        assertArrayEquals(played.toByteArray(), Arrays.copyOfRange(bytes, 44, bytes.length));
    }

    @Test
    public void cancelDuringSynthesisSavesNothing() throws Exception {
        File dir = new File(app.getFilesDir(), "tts");
        startTTS("This text is long enough to be cancelled while it is being synthesised. "
                + "It has a second sentence. And a third one, well before the end.", "m-2", dir);
        // Waits for the first TTSHelper log line, taken as the sign that synthesis has begun,
        // before cancelling.
        while (ShadowLog.getLogsForTag("TTSHelper").isEmpty()) {
            Thread.sleep(5);
        }
        activity.CancelTTS("{}");
        Thread.sleep(3000);
        assertTrue(messages("SaveTTSWav").isEmpty());
        // A cancel during synthesis also leaves the save directory uncreated.
        assertFalse(dir.exists());
    }

    @Test
    public void aSavePathThatIsAFileFailsTheSave() throws Exception {
        File notADir = new File(app.getFilesDir(), "taken");
        Files.write(notADir.toPath(), new byte[]{1});
        startTTS("Hello.", "m-3", notADir);
        // The WAV cannot be written below a plain file, so the reply carries success 0.
        assertEquals(0, await("SaveTTSWav", 1).getInt("success"));
    }
}
