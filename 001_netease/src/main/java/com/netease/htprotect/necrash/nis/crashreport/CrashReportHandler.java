package com.netease.htprotect.necrash.nis.crashreport;

import com.netease.htprotect.necrash.nis.log.HttpClient;
import com.netease.htprotect.necrash.nis.log.Logger;
import com.netease.htprotect.necrash.nis.log.task.CrashFileStore;
import com.netease.htprotect.necrash.nis.log.task.PostTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class CrashReportHandler {
    private static final String LOG_TAG = "BaseNdkHandler";

    /**
     * String to save the NDK crash upload url
     */
    private String crashUploadUrl = "https://crash.163.com/uploadCrashLogInfo.do";
    /**
     * String to save the start-up upload url
     */
    private String startUpUploadUrl = "https://crash.163.com/client/api/uploadStartUpInfo.do";
    /**
     * Fileutil to read crash info files
     */
    private CrashFileStore fileStore;

    /**
     * Passed to the native handler; every exception is caught and only logged, so a failed upload
     * never escapes the crash notification.
     */
    private final NativeCrashCallback reportCallback = new NativeCrashCallback() {
        @Override
        public final void onCrash(String path) {
            try {
                CrashReportHandler.this.quickUpload(path);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "report failed" + e.getMessage());
            }
        }
    };

    /**
     * start to monitor and report for what happened
     * 
     * @param crashFilePath
     *            the path to read and write NDK crash infos
     * @param soPath
     *            the lib used to detect
     */
    public final void startReporting(String crashFilePath, String soPath) {
        // The file store must be initialised before the native handler and the pending scan,
        // because reportPendingCrashes reads it.
        this.fileStore = CrashFileStore.getInstance();
        this.fileStore.init(crashFilePath);

        NativeHandler.getInstance().init(crashFilePath, soPath, this.reportCallback);
        // Crash files already on disk are queued for upload once the native handler is set up.
        reportPendingCrashes();
    }

    /**
     * send the pending log
     */
    private void reportPendingCrashes() {
        Logger.debug("check and report crash info");
        File[] crashFiles = fileStore.listCrashFiles();
        String logInfo;
        int crashFileLength = crashFiles.length;
        if (crashFileLength > 0) {
            // Up to 5 threads and 10 queued tasks, with idle threads ending after 5 s. With
            // DiscardPolicy, tasks beyond 15 outstanding are dropped silently, and their files
            // stay on disk.
            ExecutorService executor = new ThreadPoolExecutor(0, 5, 5L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(10),
                    Executors.defaultThreadFactory(),
                    new ThreadPoolExecutor.DiscardPolicy());
            for (File file : crashFiles) {
                try {
                    // An encoding failure skips only this file, which stays on disk.
                    logInfo = CrashFileStore.readLogInfo(file.getAbsolutePath());
                    if (shouldDiscard(logInfo)) {
                        // discard
                        CrashFileStore.deleteFile(file.getAbsolutePath());
                    } else {
                        Logger.debug(logInfo);
                        executor.execute(createUploadTask(logInfo, file.getAbsolutePath()));
                    }
                } catch (UnsupportedEncodingException e) {
                    Logger.error(LOG_TAG, "logInfo encode error");
                }
            }
        }
    }

    /**
     * quick and blocking upload
     * 
     * @throws UnsupportedEncodingException
     */
    protected final void quickUpload(String path) throws UnsupportedEncodingException {
        String logInfo = CrashFileStore.readLogInfo(path);
        if (shouldDiscard(logInfo)) {
            // discard
            CrashFileStore.deleteFile(path);
            return;
        }
        Logger.debug(logInfo);
        // Runs on its own thread. The join waits at most 3 s, so the upload may still be running
        // after this returns.
        Thread t = new Thread(createUploadTask(logInfo, path));
        t.start();
        try {
            t.join(3000L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            Logger.error("quick upload isInterrupted");
        }
    }

    /**
     * The crash file is deleted only on success; on failure it is kept and the error is logged.
     */
    private PostTask createUploadTask(String logInfo, final String path)
            throws UnsupportedEncodingException {
        return new PostTask(buildLogInfo(logInfo), crashUploadUrl,
                new HttpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String result) {

                        Logger.debug("upload crash info success" + path);

                        CrashFileStore.deleteFile(path);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        Logger.error("upload crash info failed,"
                                        + "error code:" + errorCode
                                        + " msg:" + errorMsg);
                    }
                });
    }

    /**
     * Hook with a default that keeps every report. Returning true deletes the file without
     * uploading it.
     */
    protected boolean shouldDiscard(String logInfo) {
        return false;
    }

    /**
     * The returned map is passed to PostTask with crashUploadUrl.
     */
    protected abstract Map buildLogInfo(String logInfo);

    protected abstract Map getBaseParams();

    protected final void setCrashUploadUrl(String crashUploadUrl) {
        this.crashUploadUrl = crashUploadUrl;
    }

    private void setStartUpUploadUrl(String startUpUploadUrl) {
        this.startUpUploadUrl = startUpUploadUrl;
    }

    private static void releaseNativeHandler() {
        NativeHandler.getInstance().release();
    }

    private static CrashFileStore getFileStore(CrashReportHandler crashReportHandler) {
        return crashReportHandler.fileStore;
    }
}
