/*
 * Holds one download's URL, its final and temp file locations and a cancel flag. The callback
 * methods are empty hooks that subclasses override.
 */
package com.zalvibex.course.http;

import java.io.File;

/**
 * Target and callbacks of one AsyncHttpClient.download. Bytes go to getTempFile() until the
 * transfer completes, then it becomes getFile().
 */
public class FileHttpResponseHandler {

    private final String mUrl;
    private final File mFile;
    private final File mTempFile;
    /**
     * The field is volatile, so a write from another thread is seen at the download loop's next
     * check.
     */
    private volatile boolean mInterrupt = false;

    public FileHttpResponseHandler(String url, String dir, String fileName) {
        mUrl = url;
        mFile = new File(dir, fileName);
        // The temp file sits in the same directory as the final file, so the finishing rename
        // stays within one directory.
        mTempFile = new File(dir, fileName + ".tmp");
    }

    public String getUrl() {
        return mUrl;
    }

    public File getFile() {
        return mFile;
    }

    public File getTempFile() {
        return mTempFile;
    }

    /**
     * true stops a running transfer after the current chunk, without onSuccess or onFailure; the
     * temp file is kept so a later download resumes from it.
     */
    public void setInterrupt(boolean interrupt) {
        mInterrupt = interrupt;
    }

    public boolean isInterrupt() {
        return mInterrupt;
    }

    public void onStart() {
    }

    /**
     * totalSize is -1 when the server sends no length; speed is in bytes per second.
     */
    public void onProgress(long totalSize, long currentSize, long speed) {
    }

    /**
     * content is the path of the finished file.
     */
    public void onSuccess(String content) {
    }

    /**
     * For an HTTP code of 400 or more, error is "HTTP code" and content is the response message.
     * Otherwise they are the IOException and its message.
     */
    public void onFailure(Throwable error, String content) {
    }

    /**
     * Runs last, whatever the outcome.
     */
    public void onFinish() {
    }
}
