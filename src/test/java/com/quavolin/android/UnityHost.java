package com.quavolin.android;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.quavolin.android.utils.DeviceManager;
import com.quavolin.android.utils.IFlyEvalManager;
import com.quavolin.android.utils.TTSHelper;
import com.quavolin.android.view.MainUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the hosts' part: starts MainUnityActivity as Android does and reads what reached Unity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHost {
    protected Application app;
    protected MainUnityActivity activity;

    @Before
    public void startApp() throws Exception {
        // Each test is a new process: singletons made by an earlier test hold its old context.
        for (Class<?> c : new Class<?>[]{DeviceManager.class, IFlyEvalManager.class, TTSHelper.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        UnityPlayer.sentMessages.clear();
        app = RuntimeEnvironment.getApplication();
        beforeStart();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainUnityActivity.class, launch).setup().get();
    }

    /** Runs before the activity starts, for what the device must have then. */
    protected void beforeStart() throws Exception {
    }

    /** The messages that reached Unity under this funcName, in order. */
    protected static List<JSONObject> messages(String funcName) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String[] sent : UnityPlayer.sentMessages) {
            JSONObject message = new JSONObject(sent[2]);
            if (funcName.equals(message.getString("funcName"))) {
                found.add(message);
            }
        }
        return found;
    }

    /** Waits for the count-th message under this funcName and returns it. */
    protected static JSONObject await(String funcName, int count) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<JSONObject> found = messages(funcName);
            if (found.size() >= count) {
                return found.get(count - 1);
            }
        }
        fail("no " + funcName + " message #" + count + " reached Unity");
        return null;
    }

    protected static JSONObject data(JSONObject message) throws Exception {
        return new JSONObject(message.getString("data"));
    }
}
