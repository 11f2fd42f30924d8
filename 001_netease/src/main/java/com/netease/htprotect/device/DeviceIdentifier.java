/*
 * On API 28 and above, startFetch launches two threads that each store one identifier in a
 * volatile field and count down a shared latch. awaitFetch then blocks at most once for both
 * threads. The getters return a stored value only if it passes its format check. Call startFetch,
 * then awaitFetch, before the getters; until a thread finishes, its getter returns an empty
 * string.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.htprotect.deviceid.AdvertisingIdFetcher;
import com.netease.htprotect.deviceid.DeviceIdProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 在 API28+ 由兩個後台執行緒分別獲取兩個 ID；讀取時僅返回格式有效的值。
 */
public final class DeviceIdentifier {

    private DeviceIdentifier() { }

    /**
     * The count of 2 matches the two threads, and each thread counts down once.
     */
    private static final CountDownLatch idLatch = new CountDownLatch(2);
    private static volatile String idFromProvider = null; // method 1
    private static volatile String serialId = null; // method 2
    private static final boolean isApi28Plus = Build.VERSION.SDK_INT >= 28;
    private static volatile boolean fetchStarted = false;
    private static volatile boolean fetchDone = false;

    /** 觸發後台獲取（僅 API28+，方案 1、2 會同時進行）。冪等。 */
    public static synchronized void startFetch(final Context ctx) {
        if (!isApi28Plus) return;
        // The method is synchronized, so two concurrent callers cannot both pass this check and
        // start four threads.
        if (fetchStarted) return;
        fetchStarted = true;

        // Method 1：獲取 UUID 格式的 ID。
        new Thread(new Runnable() {
            @Override public void run() {
                // This thread has no finally block, so an exception here leaves the latch above
                // zero and awaitFetch then waits the full timeout.
                idFromProvider = AdvertisingIdFetcher.getAdvertisingId(ctx);
                if (idLatch != null) {
                    idLatch.countDown();
                }
            }
        }).start();

        // Method 2：獲取序號類 ID；失敗時忽略。
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    serialId = DeviceIdProvider.getDeviceId(ctx);
                } catch (Exception ignore) {
                } finally {
                    if (idLatch != null) idLatch.countDown();
                }
            }
        }).start();
    }

    /** 等待兩個後台獲取完成（最多 700ms）。只等待一次。 */
    public static void awaitFetch() {
        if (!isApi28Plus) return;
        if (!fetchStarted) {
            return;
        }
        if (fetchDone) {
            return;
        }
        try {
            if (idLatch != null) {
                idLatch.await(700, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ignore) {
        }
        // This is set even after a timeout or interrupt, so later calls return at once while a
        // slow thread may still fill in its field afterwards.
        fetchDone = true;
    }

    /** 方案 2 的 ID：長度至少 16 且不以 00000000 開頭時返回，否則返回空字串。 */
    public static String getValidSerial() {
        // The volatile field is read once, so the checks and the returned value use the same
        // string.
        String sid = serialId;
        boolean ok = !TextUtils.isEmpty(sid) && sid.length() >= 16;
        if (ok) {
            // exclude starting with 00000000
            if (sid.startsWith("00000000")) ok = false;
        }
        return ok ? sid : "";
    }

    /** 方案 1 的 ID：符合 UUID 格式時返回，否則返回空字串。 */
    public static String getValidUuid() {
        String id = idFromProvider;
        boolean ok = !TextUtils.isEmpty(id) && id.length() == 36;
        if (ok) {
            ok = id.matches("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$");
        }
        return ok ? id : "";
    }
}
