/*
 * report wraps a type and a payload as JSON and queues the result. acd, wli and z are shortcuts
 * with a fixed type, and next and clear drain the same queue.
 */
package com.netease.htprotect.poly;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * The reporting module: holds pending reports, each a JSON object {"type":..., "data":...}, until
 * the factory hands them out. When the queue is full the oldest report is dropped.
 */
public final class PolyReporter {
    private static final int MAX_PENDING = 64;
    private static final ArrayBlockingQueue<String> pending = new ArrayBlockingQueue<String>(MAX_PENDING);

    /** Pre-draw events, batched by the activity monitor as "name|count,name|count,...". */
    public static void acd(String payload) {
        report("acd", payload);
    }

    /** An entry activity started by another package. */
    public static void wli(String pkg) {
        report("wli", pkg);
    }

    /** Sensor and touch-motion samples as JSON, handed over by SensorCollector by reflection. */
    public static void z(String data) {
        report("snr", data);
    }

    /**
     * Synchronized so the drop-oldest loop cannot race with next or clear.
     */
    public static synchronized void report(String type, Object data) {
        String report;
        try {
            // JSONObject.put with null data removes the key, so the report then carries only its
            // type.
            report = new JSONObject().put("type", type).put("data", data).toString();
        } catch (JSONException e) {
            return;
        }
        // With 64 reports pending, offer fails and poll drops the oldest. The retry then succeeds,
        // so the queue keeps the newest 64.
        while (!pending.offer(report)) {
            pending.poll();
        }
    }

    /** The oldest pending report, or null when there is none. */
    public static synchronized String next() {
        return pending.poll();
    }

    public static synchronized void clear() {
        pending.clear();
    }
}
