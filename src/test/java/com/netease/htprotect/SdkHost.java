/*
 * Shared setup for the tests. start hands the check service's binder to Robolectric before calling
 * init, so the SDK's bind succeeds. The other helpers read the SDK's outputs back as decoded JSON,
 * and nextReport polls command 5 until a report appears.
 */
package com.netease.htprotect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.netease.htprotect.poly.mcService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for tests: Android would create the SDK's bound services and hand their binders
 * over; here the test does that, then starts the SDK as an app does.
 */
public final class SdkHost {
    /**
     * Every started test uses this key, and the tests compare the token's appKey with it.
     */
    public static final String APP_KEY = "test-app-key";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What Android does when the SDK binds service: connects it to this binder. */
    public static void handOver(Class<?> service, IBinder binder) {
        Application app = app();
        Intent intent = new Intent(app, service);
        // Robolectric connects any bindService for this intent to the given binder instead of
        // creating the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
    }

    /** Starts the SDK as an app does, with the check service's binder ready for its bind. */
    public static Application start() {
        Application app = app();
        // The hand-over must come before init; otherwise the bind made during init finds no
        // binder.
        handOver(mcService.class, Robolectric.setupService(mcService.class).onBind(new Intent(app, mcService.class)));
        HTProtect.init(app, APP_KEY);
        return app;
    }

    public static void idleMain() {
        // Runs what is queued on the main looper, such as layout and posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static JSONObject decode(String encoded) throws Exception {
        return new JSONObject(HTProtect.DecodeLocal(app(), encoded));
    }

    /** The info token, decoded. */
    public static JSONObject token() throws Exception {
        return decode(HTProtect.getInfo(app()));
    }

    /**
     * Polls command 5 as the heartbeat does until a type-2 report comes, and returns it decoded;
     * null when none comes within timeoutMs. Heartbeats on the way are skipped.
     */
    public static JSONObject nextReport(long timeoutMs) throws Exception {
        // The do-while polls at least once, even with a timeout of 0.
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            String message = HTProtect.htpIoctl(app(), 5, "");
            if (message.startsWith("2&")) {
                return decode(message.substring(2));
            }
            // Only an empty answer waits 20 ms; after a heartbeat the poll repeats at once. A 2000
            // ms timeout therefore allows about 100 empty polls.
            if (message.equals("0&")) {
                Thread.sleep(20);
            }
        } while (System.currentTimeMillis() < deadline);
        return null;
    }
}
