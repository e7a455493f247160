/*
 * Before each test, clears the singletons and the UnityPlayer message list, lets a subclass
 * prepare the device in beforeStart, then launches MainUnityActivity through Robolectric's full
 * lifecycle. Replies are read from UnityPlayer.sentMessages as triples whose third element is the
 * message JSON. messages filters them by funcName, and await polls until the wanted one arrives.
 * userAnswers feeds a permission answer back to the activity the way Android does.
 */
package com.quavolin.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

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
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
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
            // Each listed class needs a static field named instance, or getDeclaredField throws
            // NoSuchFieldException.
            forgetInstance(c);
        }
        // Without this, messages from an earlier test would be counted by await and messages.
        UnityPlayer.sentMessages.clear();
        app = RuntimeEnvironment.getApplication();
        // Runs before the launch, so anything a subclass installs there is present when the
        // activity starts.
        beforeStart();
        // The activity starts from the same launcher intent that Android would use for this
        // package.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainUnityActivity.class, launch).setup().get();
    }

    /** Drops a singleton, as a new process would. */
    protected static void forgetInstance(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Answers the activity's permission request as Android does after the user's choice. */
    protected void userAnswers(ShadowActivity.PermissionsRequest request, boolean allow) {
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // The grant is made on the app first, so permission checks inside
            // onRequestPermissionsResult already see it.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The answer goes to the current MainUnityActivity instance rather than this.activity, so
        // an activity built later in the test receives it.
        MainUnityActivity.getInstance().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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
        // Polls every 20 ms for up to 60 s; the sleep is the loop's update step, so the first
        // check runs at once.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<JSONObject> found = messages(funcName);
            if (found.size() >= count) {
                // count is 1-based, so count 2 returns the second message under that funcName.
                return found.get(count - 1);
            }
        }
        fail("no " + funcName + " message #" + count + " reached Unity");
        // fail throws, so this return exists only because the method must return a value.
        return null;
    }

    protected static JSONObject data(JSONObject message) throws Exception {
        // data is itself a JSON string inside the message, so it is parsed a second time; a data
        // value that is not JSON throws JSONException.
        return new JSONObject(message.getString("data"));
    }
}
