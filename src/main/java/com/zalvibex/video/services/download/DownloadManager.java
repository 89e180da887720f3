/*
 * Runs file downloads on one shared background thread and keeps a list of DownloadRecord entries
 * loaded from the database. addDownloadTask and resumeDownloadTask wrap a record in a
 * DownloadRunnable, track it by URL and post it to the worker Handler; pause and delete set the
 * runnable's interrupt flag and unqueue it. ManageDownloadCallback saves progress to the database
 * and reports each event to the record's callback. On success or failure it stops tracking the
 * runnable and broadcasts an intent carrying the URL. The manager is a lazily built singleton, and
 * every getDownloadManager call replaces the static context it uses for broadcasts.
 */
package com.zalvibex.video.services.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zalvibex.course.http.AsyncHttpClient;
import com.zalvibex.course.http.FileHttpResponseHandler;
import com.zalvibex.course.util.StringUtils;
import com.zalvibex.video.database.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadManager {

    /**
     * These are broadcast through mContext: success carries the URL and file path, failure carries
     * the URL and a message, and delete carries only the URL.
     */
    public static final String ACTION_DOWNLOAD_SUCCESS = "action.download.success";
    public static final String ACTION_DOWNLOAD_FAILURE = "action.download.failure";
    public static final String ACTION_DOWNLOAD_ADD = "action.download.add";
    public static final String ACTION_DOWNLOAD_DELETE = "action.download.delete";

    public static final String EXTRA_DOWNLOAD_FILE = "extra.download.file";
    public static final String EXTRA_DOWNLOAD_URL = "extra.download.url";
    public static final String EXTRA_DOWNLOAD_MSG = "extra.download.msg";


    private static final String TAG = "DownloadManager";
    private static DownloadManager mDownloadManager;
    private static Context mContext;
    /**
     * Computed once when the class loads; each download is written under this Movies folder, named
     * by StringUtils.getUrlFileName of its URL.
     */
    private static final String ROOT_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Movies";
    /**
     * Static initializers run in text order, so the block below starts this thread before sWorker
     * asks for its looper, which an unstarted HandlerThread does not have yet.
     */
    private static final HandlerThread sWorkerThread = new HandlerThread("launcher-loader");

    static {
        sWorkerThread.start();
    }

    /**
     * Runnables posted here run one after another on the worker thread, in the order they were
     * posted.
     */
    private static final Handler sWorker = new Handler(sWorkerThread.getLooper());
    /**
     * Keyed by URL, so at most one runnable is tracked per URL; a second put replaces the first.
     */
    private HashMap<String, DownloadRunnable> mDownloadRunnables = new HashMap<>();
    private DBManager mDbManager;
    private List<DownloadRecord> mRecords;

    /**
     * Loads the saved records once; a null from the database becomes an empty list, so later add
     * and remove calls have a list to work on.
     */
    private DownloadManager(Context context) {
        mDbManager = DBManager.getDBManager(context);
        mRecords = mDbManager.getDownloadRecords();
        if (mRecords == null) {
            mRecords = new ArrayList<>();
        }
    }

    /**
     * Only the first call's context builds the DBManager, but every call overwrites mContext,
     * which the broadcasts use.
     */
    public static DownloadManager getDownloadManager(Context context) {
        mContext = context;
        if (mDownloadManager == null) mDownloadManager = new DownloadManager(context);
        return mDownloadManager;
    }

    /**
     * Returns the manager's own list, so changes made here or by the caller are visible on both
     * sides.
     */
    public List<DownloadRecord> getDownloadRecords() {
        return mRecords;
    }

    /**
     * The record is always added and marked as downloading, but a runnable is posted only when
     * none is tracked for this URL, so a URL already tracked is not fetched a second time.
     */
    public void addDownloadTask(String url, String name, DownloadRecord.DownloadCallback callback) {
        DownloadRecord record = new DownloadRecord(url, name);
        record.mCallback = callback;
        record.mDownloadStatus = true;
        mRecords.add(record);
        if (mDownloadRunnables.get(url) == null) {
            DownloadRunnable r = new DownloadRunnable(record);
            mDownloadRunnables.put(url, r);
            sWorker.post(r);
        }
    }

    /**
     * Compares URLs one by one and returns the first match; an empty list or no match gives null.
     */
    private DownloadRecord getDownloadRecord(String url) {
        if (mRecords != null && mRecords.size() > 0) {
            for (DownloadRecord record : mRecords) {
                if (record.mUrlStr.equals(url)) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new runnable, and with it a new handler with its interrupt flag cleared, then
     * replaces any runnable tracked for this URL before posting it.
     */
    public void resumeDownloadTask(DownloadRecord record, DownloadRecord.DownloadCallback callback) {
        Log.d(TAG, "resumeDownloadTask");
        if (record != null) {
            record.mDownloadStatus = true;
            record.mCallback = callback;
            DownloadRunnable r = new DownloadRunnable(record);
            mDownloadRunnables.put(record.mUrlStr, r);
            r.setInterrupt(false);
            sWorker.post(r);
        }
    }

    /**
     * removeCallbacks only drops a post that has not started yet, so a download already running
     * stops only through the interrupt flag. The runnable stays in the map, so a later
     * addDownloadTask for this URL posts nothing, while resumeDownloadTask replaces it.
     */
    public void pauseDownloadTask(DownloadRecord record) {
        Log.d(TAG, "pauseDownloadTask");
        if (record != null) {
            Log.d(TAG, record.toString());
            record.mDownloadStatus = false;
            DownloadRunnable r = mDownloadRunnables.get(record.mUrlStr);
            if (r == null) {
                r = new DownloadRunnable(record);
            }
            r.setInterrupt(true);
            sWorker.removeCallbacks(r);
        }
    }

    /**
     * Interrupts and unqueues before deleting files, so no queued run starts writing again. With
     * no runnable tracked (a failed task, or one loaded from the database), the files are still
     * deleted, and the delete broadcast is sent.
     */
    public void deleteDownloadTask(DownloadRecord record) {
        Log.d(TAG, "deleteDownloadTask");
        if (record != null) {
            Log.d(TAG, record.toString());
            mRecords.remove(record);
            String url = record.mUrlStr;
            DownloadRunnable r = mDownloadRunnables.get(url);
            if (r != null) {
                r.setInterrupt(true);
                sWorker.removeCallbacks(r);
                r.deleteFile();
            } else {
                // This runnable is never posted; it exists only to name the files.
                new DownloadRunnable(record).deleteFile();
            }
            mDownloadRunnables.remove(url);
            // Records match by URL, so this also removes a second record of the same URL if one is listed.
            mRecords.remove(record);
            mDbManager.deleteDownloadRecord(url);
            // The broadcast is sent only after the record, the files and the database row are
            // gone.
            Intent intent = new Intent(ACTION_DOWNLOAD_DELETE);
            intent.putExtra(EXTRA_DOWNLOAD_URL, url);
            mContext.sendBroadcast(intent);
        }
    }


    /**
     * Connects the HTTP handler to the manager: each event calls the superclass first, then
     * updates the record or the database, and finally forwards to the record's callback if one is
     * set. The file goes into ROOT_FILE under a name taken from the URL.
     */
    class ManageDownloadCallback extends FileHttpResponseHandler {

        private DownloadRecord mRecord;

        public ManageDownloadCallback(DownloadRecord record) {
            super(record.mUrlStr, ROOT_FILE, StringUtils.getUrlFileName(record.mUrlStr));
            this.mRecord = record;
        }

        @Override
        public void onStart() {
            super.onStart();
            if (mRecord.mCallback != null) {
                mRecord.mCallback.onStart();
            }
        }

        @Override
        public void onProgress(long totalSize, long currentSize, long speed) {
            super.onProgress(totalSize, currentSize, speed);
            // Progress is written to the database on every event, so the stored row keeps the
            // latest sizes.
            mRecord.mTotalSize = totalSize;
            mRecord.mCompletedSize = currentSize;
            String urlStr = getUrl();
            mDbManager.updateDownloadRecord(urlStr, currentSize, totalSize);
            if (mRecord.mCallback != null) {
                mRecord.mCallback.onProgress(totalSize, currentSize);
            }
        }

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            Log.d(TAG, "onSuccess : " + content);
            // On success the video info gets the finished path, the record is dropped, the
            // broadcast goes out, the runnable is untracked, the database row is deleted, and only
            // then is the callback told.
            mDbManager.updateVideoInfo(false, getUrl(), getFile().getAbsolutePath());
            mRecords.remove(mRecord);
            Intent intent = new Intent(ACTION_DOWNLOAD_SUCCESS);
            intent.putExtra(EXTRA_DOWNLOAD_URL, getUrl());
            intent.putExtra(EXTRA_DOWNLOAD_FILE, getFile().getAbsolutePath());
            mContext.sendBroadcast(intent);
            sWorker.removeCallbacks(mDownloadRunnables.remove(getUrl()));
            mDbManager.deleteDownloadRecord(getUrl());
            if (mRecord.mCallback != null) {
                mRecord.mCallback.onSuccess(content);
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // On failure only the runnable is untracked; the record stays in the list and the
            // database, so deleteDownloadTask or resumeDownloadTask can still act on it.
            mDownloadRunnables.remove(getUrl());
            Intent intent = new Intent(ACTION_DOWNLOAD_FAILURE);
            intent.putExtra(EXTRA_DOWNLOAD_URL, getUrl());
            // Joins content and the error text with a comma; for example, content "x" with a null
            // error gives "x,".
            intent.putExtra(EXTRA_DOWNLOAD_MSG, content + "," + (error != null ? error.getMessage() : ""));
            mContext.sendBroadcast(intent);
            if (mRecord.mCallback != null) {
                mRecord.mCallback.onFailure(content + "," + (error != null ? error.getMessage() : ""));
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            if (mRecord.mCallback != null) {
                mRecord.mCallback.onFinish();
            }
        }
    }

    /**
     * Each runnable builds its own ManageDownloadCallback when constructed, so its file and temp
     * file paths are fixed from the URL before any download starts.
     */
    class DownloadRunnable implements Runnable {
        DownloadRecord record;
        FileHttpResponseHandler handler;

        DownloadRunnable(DownloadRecord record) {
            this.record = record;
            handler = new ManageDownloadCallback(this.record);
        }

        @Override
        public void run() {
            // A new client is made for each run and given this runnable's handler, so setInterrupt
            // on this runnable acts on the handler used for this transfer.
            AsyncHttpClient ahc = new AsyncHttpClient();
            ahc.download(record.mUrlStr, handler);
        }

        public void setInterrupt(boolean interrupt) {
            if (handler != null) {
                handler.setInterrupt(interrupt);
            }
        }

        /**
         * Replaces the callback on the record, which the handler reads at every event, so later
         * events go to the new callback.
         */
        public void setCallback(DownloadRecord.DownloadCallback callback) {
            record.mCallback = callback;
        }


        /**
         * Deletes both the finished file and the temp file if they exist; the handler supplies
         * both paths.
         */
        public void deleteFile() {
            if (handler != null) {
                File file = handler.getFile();
                if (file.exists()) {
                    file.delete();
                }

                File tempFile = handler.getTempFile();
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }
    }

}
