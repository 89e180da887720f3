/*
 * Carries one download's state: its URL, sizes, a downloading flag, file path, display name and an
 * optional listener. Equality and hashing use only the URL, so two records with the same URL count
 * as equal in lists and maps, and a record with a null URL equals only other records with a null
 * URL.
 */
package com.zalvibex.video.services.download;

public class DownloadRecord {
    public String mUrlStr;
    public long mTotalSize;
    public long mCompletedSize;
    /**
     * The manager sets this to true on add and resume, and to false on pause.
     */
    public boolean mDownloadStatus = false;
    public String mFile;
    public String mName;
    /**
     * Not part of equals or toString; the manager assigns it on add and resume.
     */
    public DownloadCallback mCallback;

    public DownloadRecord() {
    }

    public DownloadRecord(String url, String name) {
        this.mUrlStr = url;
        this.mName = name;
    }

    public interface DownloadCallback {

        public void onStart();

        public void onProgress(long totalSize, long currentSize);

        public void onSuccess(String msg);

        public void onFailure(String err);

        public void onFinish();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadRecord that = (DownloadRecord) o;

        if (mUrlStr != null ? !mUrlStr.equals(that.mUrlStr) : that.mUrlStr != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mUrlStr != null ? mUrlStr.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DownloadRecord{" +
                "mUrlStr='" + mUrlStr + '\'' +
                ", mTotalSize=" + mTotalSize +
                ", mCompletedSize=" + mCompletedSize +
                ", mFile='" + mFile + '\'' +
                ", mName='" + mName + '\'' +
                '}';
    }
}
