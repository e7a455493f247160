/*
 * Runs StartEvaluation through the RECORD_AUDIO permission flow and checks the evaluation replies:
 * OnEvalResults messages carrying the text and category, then one OnEvalCompleted with an errCode
 * and the path of the recorded audio. Each test either answers the activity's permission request
 * through userAnswers or grants the permission on the app first, so that no request is made.
 */
package com.quavolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.quavolin.android.utils.IFlyEvalManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** StartEvaluation with the record permission, its errors, stop and cancel. */
public class EvaluationTest extends UnityHost {

    /**
     * Expects RECORD_AUDIO as the first permission of the last request, then gives the same answer
     * for every permission in that request.
     */
    private void userAnswers(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        userAnswers(request, allow);
    }

    @Test
    public void grantedPermissionStartsThePendingEvaluation() throws Exception {
        activity.StartEvaluation("{\"text\":\"apple\",\"iseCategory\":\"read_sentence\"}");
        // Nothing is sent while the permission is pending, because the evaluation waits for the
        // user's answer.
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        userAnswers(true);
        JSONObject completed = data(await("OnEvalCompleted", 1));
        assertEquals(0, completed.getInt("errCode"));
        assertTrue(new File(completed.getString("audioPath")).length() > 0);
        // OnEvalResults reaches Unity before OnEvalCompleted, so it is message 0.
        JSONObject first = new JSONObject(UnityPlayer.sentMessages.get(0)[2]);
        assertEquals("OnEvalResults", first.getString("funcName"));
        assertEquals("apple", data(first).getString("content"));
        assertEquals("read_sentence", data(first).getString("category"));

        // The permission is held now, and a missing category becomes read_word.
        activity.StartEvaluation("{\"text\":\"How are you today\"}");
        assertEquals("read_word", data(await("OnEvalResults", 2)).getString("category"));
    }

    @Test
    public void deniedPermissionCompletesWithMinusTwo() throws Exception {
        activity.StartEvaluation("{\"text\":\"apple\",\"iseCategory\":\"read_word\"}");
        userAnswers(false);
        // A denial sends exactly one message, an OnEvalCompleted with errCode -2 and success 0,
        // and no results.
        JSONObject completed = await("OnEvalCompleted", 1);
        assertEquals(-2, data(completed).getInt("errCode"));
        assertEquals(0, completed.getInt("success"));
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void anEvaluationErrorCompletesWithItsCode() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No text is given, so the evaluation ends with some nonzero errCode instead of a result.
        activity.StartEvaluation("{\"iseCategory\":\"read_word\"}");
        JSONObject completed = await("OnEvalCompleted", 1);
        assertNotEquals(0, data(completed).getInt("errCode"));
        assertEquals(0, completed.getInt("success"));
    }

    @Test
    public void stopKeepsTheResultAndCancelDropsIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.StartEvaluation("{\"text\":\"apple\",\"iseCategory\":\"read_word\"}");
        // stopEvaluation ends the recording early, yet one result and the completion still arrive.
        IFlyEvalManager.getInstance(activity).stopEvaluation();
        JSONObject completed = data(await("OnEvalCompleted", 1));
        assertEquals(1, messages("OnEvalResults").size());
        // The full recording is 1.5 s of 16 kHz 16-bit audio; a stopped one is shorter.
        assertTrue(new File(completed.getString("audioPath")).length() < 48000);

        activity.StartEvaluation("{\"text\":\"pear\",\"iseCategory\":\"read_word\"}");
        IFlyEvalManager.getInstance(activity).cancelEvaluation();
        // 2.5 s is longer than the 1.5 s recording, so a cancelled evaluation that still replied
        // would have added a third message to the two from the stopped one.
        Thread.sleep(2500);
        assertEquals(2, UnityPlayer.sentMessages.size());
    }
}
