/*
 * Checks what MainUnityActivity sets up on start, the fixed reply of GetWxPayInfo, and that
 * GetDeviceId returns the same id across calls and across a second activity with a fresh
 * DeviceManager. Each test uses the activity that UnityHost started and reads replies from
 * UnityPlayer.sentMessages.
 */
package com.quavolin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavolin.android.utils.DeviceManager;
import com.quavolin.android.utils.WeChatUtils;
import com.quavolin.android.view.MainUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** The start, GetWxPayInfo and GetDeviceId. */
public class AppStartTest extends UnityHost {

    @Test
    public void startSetsUpTheActivityWeChatAndSpeech() throws Exception {
        assertSame(activity, MainUnityActivity.getInstance());
        assertSame(activity, UnityPlayer.currentActivity);
        // WeChatUtils keeps its IWXAPI in a private static field named api; reflection shows that
        // the start created it.
        Field api = WeChatUtils.class.getDeclaredField("api");
        api.setAccessible(true);
        assertNotNull(api.get(null));
        // The speech engine's start is seen only through a log line under the IFlyEvalManager tag
        // that contains Init.
        assertTrue(ShadowLog.getLogsForTag("IFlyEvalManager").stream().anyMatch(l -> l.msg.contains("Init")));
    }

    @Test
    public void getWxPayInfoAnswersTheFixedData() throws Exception {
        MainUnityActivity.getInstance().GetWxPayInfo("tok-1");
        // Index 0 relies on UnityHost clearing sentMessages before the start and on the start
        // itself sending nothing to Unity.
        String[] sent = UnityPlayer.sentMessages.get(0);
        assertEquals("NativeInterface", sent[0]);
        assertEquals("ReceiveMessageFromClient", sent[1]);
        JSONObject message = new JSONObject(sent[2]);
        assertEquals("GetWxPayInfo", message.getString("funcName"));
        // The reply does not echo the token passed in; it carries a fixed value.
        assertEquals("wx_android_test", message.getString("data"));
        assertEquals(1, message.getInt("success"));
    }

    @Test
    public void getDeviceIdStaysTheSameAcrossCallsAndStarts() throws Exception {
        activity.GetDeviceId("{}");
        activity.GetDeviceId("{}");
        String first = data(await("GetDeviceId", 1)).getString("deviceId");
        assertFalse(first.isEmpty());
        assertEquals(first, data(await("GetDeviceId", 2)).getString("deviceId"));

        // Dropping the singleton and building a second activity imitates a restart, so the id must
        // come back from SharedPreferences, which Robolectric keeps for the whole test.
        forgetInstance(DeviceManager.class);
        Robolectric.buildActivity(MainUnityActivity.class, new Intent()).setup().get().GetDeviceId("{}");
        assertEquals(first, data(await("GetDeviceId", 3)).getString("deviceId"));
    }
}
