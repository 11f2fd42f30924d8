/*
 * Runs a background loop that polls the protector through htpIoctl and hands each message to
 * registered receivers. Adding a receiver starts the thread when none is marked running. run
 * continues only if command 4 returns "true". It then polls command 5 every second for a
 * "type&data" string and dispatches data to a snapshot of the receivers. On exit it calls command
 * 6 and clears running, so a later addReceiver can start a new thread.
 */
package com.netease.htprotect;

import java.util.ArrayList;
import java.util.Iterator;

public class NetHeartBeat implements Runnable {

    public interface InfoReceiver {
        void onReceive(int type, String data);
    }

    public static final int INFO_TYPE_HEARTBEAT = 1;
    public static final int INFO_TYPE_ENC_HEARTBEAT = 2;

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private volatile static NetHeartBeat instance;
    private static ArrayList<InfoReceiver> receivers = new ArrayList<InfoReceiver>();
    private static Thread thread;
    /**
     * Set under the class lock in addReceiver and cleared by the worker thread when it finishes.
     */
    private static volatile boolean running = false;

    private NetHeartBeat() {
    }

    public static NetHeartBeat getInstance() {
        if (instance == null) {
            synchronized (NetHeartBeat.class) {
                if (instance == null) {
                    instance = new NetHeartBeat();
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        // A thrown query yields "-1", so the loop does not start. Command 6 is not sent on this
        // path because it is outside the try.
        if (!queryHeartbeatFlag().equals("true")) {
            running = false;
            return;
        }

        try {
            while (true) {
                try {
                    // The one-second sleep sets the poll interval; an interrupt just cuts one wait
                    // short.
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                String msg = pollInfo();
                // null or "-1" ends the loop; pollInfo also returns "-1" when the call throws.
                if (msg == null || msg.equals("-1")) {
                    break;
                }
                int tokIndex = msg.indexOf('&');
                if (tokIndex == -1) {
                    break;
                }
                // For example, "2&abc" gives type 2 and data "abc". A non-numeric prefix throws
                // and leaves the loop through the outer catch. Types of zero or below are skipped,
                // and polling continues.
                int type = Integer.parseInt(msg.substring(0, tokIndex));
                if (type <= 0) {
                    continue;
                }
                String data = msg.substring(tokIndex + 1);
                dispatchInfo(type, data);
            }
        } catch (Exception e) {
        } finally {
            // Runs on every exit from the loop, including a parse failure.
            stopNative();
            running = false;
        }
    }

    private void dispatchInfo(int type, String data) {
        try {
            if (data == null) return;
            // Copying under the lock lets receivers run without holding it, so a receiver can call
            // addReceiver safely. An exception from one receiver stops delivery of that message to
            // the rest.
            ArrayList<InfoReceiver> tmp = new ArrayList<InfoReceiver>();
            synchronized (NetHeartBeat.class) {
                tmp.addAll(receivers);
            }
            Iterator<InfoReceiver> iterator = tmp.iterator();
            while (iterator.hasNext()) {
                iterator.next().onReceive(type, data);
            }
        } catch (Exception e) {

        }
    }

    public void addReceiver(InfoReceiver receiver) {
        if (receiver == null) return;
        synchronized (NetHeartBeat.class) {
            receivers.add(receiver);
            if (!running) {
                running = true;
                thread = new Thread(getInstance());
                thread.start();
            }
        }
    }

    private static String queryHeartbeatFlag() {
        try {
            return HTProtect.htpIoctl(null, 4, "");
        } catch (Exception e) {
        }
        return "-1";
    }

    private static String pollInfo() {
        try {
            return HTProtect.htpIoctl(null, 5, "");
        } catch (Exception e) {
        }
        return "-1";
    }

    private static String stopNative() {
        try {
            return HTProtect.htpIoctl(null, 6, "");
        } catch (Exception e) {
        }
        return "-1";
    }
}
