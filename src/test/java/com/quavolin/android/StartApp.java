/*
 * Reads the calls file line by line, invokes each named public MainUnityActivity method with its
 * string argument through reflection, answers any new permission request, and waits for replies to
 * settle before the next line. Everything sent to Unity is printed at the end. ShadowLog is routed
 * to stdout, so the app's logs appear between the calls.
 */
package com.quavolin.android;

import static org.robolectric.Shadows.shadowOf;

import com.quavolin.android.view.MainUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: runs the app with the Unity calls in the file named by -Dcalls (one a line: method
 * name, a space, the JSON argument), as Unity makes them. A permission request is allowed, or
 * denied with -Ddeny=true. Not part of the test run; the README gives its command.
 */
public class StartApp extends UnityHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Boolean.getBoolean reads the system property, so -Ddeny=true denies and any other value,
        // or none, allows.
        boolean deny = Boolean.getBoolean("deny");
        // Remembers the last request answered, so that a later line making no new request does not
        // answer the old one again.
        ShadowActivity.PermissionsRequest answered = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            // A line with no space is a call with an empty argument; for example, "GetDeviceId {}"
            // splits into GetDeviceId and {}.
            String name = space < 0 ? line : line.substring(0, space);
            String argument = space < 0 ? "" : line.substring(space + 1);
            int before = UnityPlayer.sentMessages.size();
            System.out.println(">>> Unity calls " + name + "(" + argument + ")");
            MainUnityActivity instance = MainUnityActivity.getInstance();
            // getMethod finds only public methods that take one String; any other name throws
            // NoSuchMethodException and ends the run.
            Method method = instance.getClass().getMethod(name, String.class);
            method.invoke(instance, argument);

            ShadowActivity.PermissionsRequest request = shadowOf(instance).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println(">>> the user " + (deny ? "denies " : "allows ")
                        + Arrays.toString(request.requestedPermissions));
                userAnswers(request, !deny);
            }
            awaitReplies(before);
        }
        System.out.println(">>> messages sent to Unity:");
        for (String[] sent : UnityPlayer.sentMessages) {
            System.out.println(sent[0] + "." + sent[1] + " " + sent[2]);
        }
    }

    /** Waits until replies have come and then settled, or 5 s pass with none. */
    private static void awaitReplies(int before) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        int seen = before;
        while (true) {
            Thread.sleep(100);
            int now = UnityPlayer.sentMessages.size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > (seen == before ? 5000 : 1500)) {
                return;
            }
        }
    }
}
