/*
 * Collects accelerometer readings for a bounded time window and hands them, together with queued
 * motion strings, to a reporting class as one JSON message. A caller runs init once with a
 * context, then configure with limits, then start. startListening enforces a cooldown, clamps the
 * limits and registers this listener on a dedicated handler thread. onSensorChanged runs on that
 * thread, throttles samples into accelQueue and calls stop once the window has elapsed or the
 * sample cap is reached. stop unregisters the listener, drains both queues, resets the motion
 * counter, builds the JSON and passes it by reflection to a static method of the reporter class.
 */
package com.netease.htprotect.activitymonitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SensorCollector implements SensorEventListener
{
    /**
     * Set once by init; startListening refuses to run while it is null.
     */
    private Context appContext = null;
    private HandlerThread sensorThread;

    /**
     * Static cache of the sensors the manager lists. It is fetched once and fetched again only
     * while it is null or empty.
     */
    private static List sensorList = null;

    private SensorCollector()
    {
    }

    /**
     * Lazy holder: the singleton is built on the first getInstance call, and class initialization
     * guarantees a single instance across threads.
     */
    private final static class Holder
    {
        static final SensorCollector instance = new SensorCollector();
    }

    public static SensorCollector getInstance()
    {
        return Holder.instance;
    }

    private static volatile boolean initialized = false;

    /**
     * Only the first non-null context is kept, and later calls return true without replacing it. A
     * null context returns false and leaves the state unchanged.
     */
    public final boolean init(Context context)
    {
        if (context == null)
            return false;
        if (initialized)
            return true;

        appContext = context;
        initialized = true;
        return true;
    }

    private SensorManager sensorManager = null;
    private volatile boolean listening = false;

    /**
     * Static values are written by configure and read by start. The instance fields below hold the
     * clamped copies for the active session.
     */
    private static volatile boolean enabled = false;
    private static volatile int periodSec = 30;
    private static volatile int configMaxSamples = 100;
    private static volatile int configIntervalMs = 100;
    private static volatile int cooldownMinutes = 30;
    private static volatile int sensorRate = 3;
    private static volatile boolean configured = false;
    private String viewName = "";
    private int collectPeriodSec = 10;
    /**
     * Wall-clock time of the last start that passed the cooldown. It feeds the cooldown check, the
     * window end in onSensorChanged and the fts field.
     */
    private long lastStartTime = 0;

    private int maxSamples = 100;
    private int sampleIntervalMs = 100;

    /**
     * Capacity 1000 matches the upper clamp of maxSamples, and stop is triggered before the queue
     * can grow past maxSamples.
     */
    private final ArrayBlockingQueue accelQueue = new ArrayBlockingQueue(1000);
    private long lastSampleTime = 0;
    /**
     * Holds the most recent 200 motion strings, because addMotion evicts the oldest entry when the
     * queue is full.
     */
    private final ArrayBlockingQueue motionQueue = new ArrayBlockingQueue(200);
    /**
     * Counts every addMotion call since the last drain, evicted entries included, so it can exceed
     * the 200 queued strings.
     */
    private final AtomicInteger eventCount = new AtomicInteger(0);

    /**
     * enabled is stored even when the remaining arguments are rejected. Any out-of-range argument
     * returns without touching configured or the earlier values. Example: configure(true, 5, ...)
     * enables collection but keeps the previous settings, since 5 is below the 10-second minimum.
     */
    public final synchronized void configure(boolean en, int period, int maxSamp,
                                             int interval, int cooldown, int rate)
    {
        enabled = en;
        if (!en) return;

        if (period < 10 || period > 600) return;
        if (maxSamp < 50 || maxSamp > 1000) return;
        if (interval < 50 || interval > 3000) return;
        if (cooldown <= 0) return;
        if (rate <= 0 || rate > 3) return;

        configured = true;
        periodSec = period;
        configMaxSamples = maxSamp;
        configIntervalMs = interval;
        cooldownMinutes = cooldown;
        sensorRate = rate;
    }

    /**
     * Both flags must be set, so configure must have succeeded once with valid values before start
     * can succeed.
     */
    public final boolean start()
    {
        if (!enabled) return false;
        if (!configured) return false;
        return startListening(periodSec, configMaxSamples, configIntervalMs,
                cooldownMinutes, sensorRate);
    }

    public final boolean isListening()
    {
        return listening;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    private synchronized boolean startListening(int periodSec, int maxSamp,
                                                int intervalMs, int cooldownMin,
                                                int rate)
    {
        if (appContext == null) return false;
        if (!initialized) return false;
        // Already listening counts as success, so repeated starts do not stack threads or
        // registrations.
        if (listening) return true;

        if (cooldownMin <= 0) return false;
        long now = System.currentTimeMillis();
        // The cooldown is in minutes: with 30, a second start within 1,800,000 ms of the last one
        // returns false. lastStartTime is updated before the later checks, so a start that fails
        // afterwards still begins a new cooldown.
        if (now - lastStartTime < cooldownMin * 60 * 1000L) return false;
        lastStartTime = now;

        if (rate <= 0) rate = 1;
        else if (rate > 3) rate = 3;

        // The window is clamped to 10..60 seconds here, while configure accepts 10..600; a
        // configured 120 becomes 60.
        if (periodSec < 10) periodSec = 10;
        else if (periodSec > 60) periodSec = 60;

        if (maxSamp < 50) maxSamp = 50;
        else if (maxSamp > 1000) maxSamp = 1000;

        if (intervalMs < 50) intervalMs = 50;
        else if (intervalMs > 3000) intervalMs = 3000;

        collectPeriodSec = periodSec;
        maxSamples = maxSamp;
        sampleIntervalMs = intervalMs;

        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return false;

        if (sensorList == null || sensorList.size() == 0)
            sensorList = getSensorList(sensorManager);

        if (sensorList == null || sensorList.size() == 0)
            return false;

        try
        {
            // Sensor callbacks arrive on this thread's looper, so onSensorChanged and the stop it
            // triggers run here rather than on the caller's thread.
            sensorThread = new HandlerThread("SensorThread");
            sensorThread.start();
            Handler handler = new Handler(sensorThread.getLooper());

            boolean registered = false;
            Iterator iter = sensorList.iterator();
            while (iter.hasNext())
            {
                Sensor s = (Sensor) iter.next();
                // Only accelerometers are registered. With several of them, success means at least
                // one registration returned true.
                if (s != null && s.getType() == Sensor.TYPE_ACCELEROMETER)
                {
                    registered |= registerSensor(sensorManager, this, s, rate, handler);
                }
            }
            // registerSensor swallows its own errors. Without a registered accelerometer no event
            // would ever call stop(), so the thread ends here and the start fails.
            if (!registered)
            {
                sensorThread.quitSafely();
                sensorThread = null;
            }
            listening = registered;
            return registered;
        }
        catch (Exception e)
        {
            // Any exception, such as one from starting the thread, leaves listening false.
            listening = false;
            return false;
        }
    }

    /**
     * Returns the view's runtime class name, or an empty string for null or on any exception.
     */
    private static String getViewName(View view)
    {
        String output = "";
        try
        {
            if (view != null)
            {
                output = view.getClass().getName();
            }
            if (TextUtils.isEmpty(output)) output = "";
        }
        catch (Exception e)
        {
            output = "";
        }
        return output;
    }

    /**
     * Synchronized with startListening, so a stop cannot interleave with a new registration.
     */
    private synchronized void stop()
    {
        listening = false;

        if (sensorManager != null)
        {
            // Nulling the manager after unregistering makes a repeated stop skip this step.
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }

        if (sensorThread != null)
        {
            sensorThread.quitSafely();
            sensorThread = null;
        }

        String[] accelSamples = null;
        String[] motions = null;
        int motionCount = -1;
        try
        {
            // The snapshots are taken before the finally block empties both queues, so each sample
            // is reported at most once. motionCount stays -1 if draining throws.
            accelSamples = drainToArray(accelQueue);
            motions = drainToArray(motionQueue);
            motionCount = eventCount.getAndSet(0);
        }
        catch (Exception e)
        { }
        finally
        {
            clearQueues();
        }

        try
        {
            JSONObject jsonObject = new JSONObject();
            // fts is the session start and ts the report time, so ts minus fts is the session
            // length in milliseconds.
            jsonObject.put("fts", lastStartTime);
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("msgId", UUID.randomUUID()
                    .toString());
            jsonObject.put("view",
                    TextUtils.isEmpty(viewName) ? "" : viewName);

            // putArray omits a key whose array is null or empty, so a session with no samples
            // carries no acc field.
            putArray(jsonObject, "acc", accelSamples);
            putArray(jsonObject, "md", motions);
            jsonObject.put("mc", motionCount);

            String netData = jsonObject.toString();
            if (TextUtils.isEmpty(netData))
                return;

            // Hand the collected payload to the reporting module via reflection
            try
            {
                // The class is looked up by name at run time. If it is absent, or its static
                // one-String method throws, the payload is dropped silently.
                Class clazz = Class
                        .forName("com.netease.htprotect.poly.PolyReporter");
                Method m = clazz.getDeclaredMethod("z", String.class);
                m.invoke(null, netData);
            }
            catch (Exception e)
            { }
        }
        catch (Exception e)
        { }
    }

    /**
     * Calls SensorManager.getSensorList(Sensor.TYPE_ALL) through reflection. Any failure yields
     * null, which makes startListening return false.
     */
    private static List getSensorList(SensorManager sensorManager)
    {
        try
        {
            Method method = SensorManager.class.getDeclaredMethod(
                    "getSensorList",
                    new Class[] { int.class });
            List objects = null;
            if (method != null)
            {
                objects = (List) method.invoke(sensorManager,
                        new Object[] { Sensor.TYPE_ALL });
            }
            return objects;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reflective call of the four-argument registerListener, where rate is the sampling argument.
     * Values 1 to 3 equal SENSOR_DELAY_GAME, UI and NORMAL. A false result or a thrown exception
     * gives false.
     */
    private static boolean registerSensor(SensorManager sensorManager,
                                       SensorEventListener sensorEventListener,
                                       Sensor sensor, int rate, Handler handler)
    {
        try
        {
            Method method = SensorManager.class.getDeclaredMethod(
                    "registerListener", new Class[] { SensorEventListener.class,
                            Sensor.class, int.class, Handler.class });
            if (method != null)
            {
                return Boolean.TRUE.equals(method.invoke(sensorManager, new Object[] {
                        sensorEventListener, sensor, rate, handler }));
            }
        }
        catch (Exception e)
        { }
        return false;
    }

    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        // Events with fewer than three values are ignored because formatEvent reads indexes 0 to
        // 2.
        if (event.sensor == null) return;
        if (event.values == null) return;
        if (event.values.length < 3) return;

        long now = System.currentTimeMillis();
        // Example: with collectPeriodSec 10, the first event 10,000 ms or more after the start
        // ends the session. If no further events arrive, the session stays open.
        if (now - lastStartTime >= collectPeriodSec * 1000L)
        {
            stop();
            return;
        }

        // The cap is checked before offering, so the queue never holds more than maxSamples
        // entries.
        if (accelQueue.size() >= maxSamples)
        {
            stop();
            return;
        }

        long t = System.currentTimeMillis();
        // Throttle: with sampleIntervalMs 100, events arriving 40 ms and 120 ms after the last
        // kept sample keep only the second one.
        if (t - lastSampleTime < sampleIntervalMs) return;
        lastSampleTime = t;

        int type = event.sensor.getType();
        try
        {
            String data = formatEvent(event);
            if (type == Sensor.TYPE_ACCELEROMETER)
                accelQueue.offer(data);
        }
        catch (Exception ex)
        { }
    }

    /**
     * Produces x,y,z followed by the current epoch milliseconds, taken at formatting time and not
     * from event.timestamp.
     */
    private static String formatEvent(SensorEvent e)
    {
        return e.values[0] + "," + e.values[1] + "," + e.values[2] + ","
                + System.currentTimeMillis();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    private void report()
    {
        String[] accelSamples = null;
        String[] motions = null;
        int motionCount = -1;
        try
        {
            accelSamples = drainToArray(accelQueue);
            motions = drainToArray(motionQueue);
            motionCount = eventCount.getAndSet(0);
        }
        catch (Exception e)
        {
        }
        finally
        {
            clearQueues();
        }

        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fts", lastStartTime);
            jsonObject.put("ts", System.currentTimeMillis());
            jsonObject.put("msgId", UUID.randomUUID()
                    .toString());
            jsonObject.put("view",
                    TextUtils.isEmpty(viewName) ? "" : viewName);

            putArray(jsonObject, "acc", accelSamples);
            putArray(jsonObject, "md", motions);
            jsonObject.put("mc", motionCount);

            String netData = jsonObject.toString();
            if (TextUtils.isEmpty(netData))
                return;

            try
            {
                Class clazz = Class
                        .forName("com.netease.htprotect.poly.PolyReporter");
                Method m = clazz.getDeclaredMethod("z", String.class);
                m.invoke(null, netData);
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null rather than an empty array for an empty queue. The queue is left intact, and
     * callers clear it separately.
     */
    private static String[] drainToArray(ArrayBlockingQueue queue)
    {
        String[] output = null;

        if (queue.size() > 0)
        {
            output = (String[]) queue.toArray(new String[0]);
        }

        return output;
    }

    /**
     * Skips null or empty arrays and swallows JSON errors, leaving the key absent.
     */
    private static void putArray(JSONObject jsonObject, String keyName,
                                 String[] elements)
    {
        if (!isEmpty(elements))
        {
            try
            {
                JSONArray jsonArray = new JSONArray(elements);
                if (jsonArray.length() > 0)
                    jsonObject.put(keyName, jsonArray);
            }
            catch (JSONException e)
            {
            }
        }
    }

    private static boolean isEmpty(String[] array)
    {
        return array == null || array.length == 0;
    }

    private void clearQueues()
    {
        try
        {
            accelQueue.clear();
            motionQueue.clear();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Synchronized so the capacity check and the offer act as one step against other addMotion
     * calls and stop. At 200 entries the oldest one is polled so the new one fits.
     */
    public final synchronized void addMotion(String motion)
    {
        if (motionQueue.remainingCapacity() == 0)
        {
            motionQueue.poll();
        }
        motionQueue.offer(motion);
        eventCount.incrementAndGet();
    }
}
