/*
 * Streams one URL into the handler's temp file on the calling thread and reports through the
 * handler's callbacks. The order is onStart, then onProgress for each chunk, then onSuccess or
 * onFailure, then always onFinish. Between chunks the loop checks the handler's interrupt flag,
 * which another thread may set. Only a transfer that ends normally is renamed from the temp file
 * to the final file.
 */
package com.zalvibex.course.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads in the calling thread; DownloadManager runs it on its worker thread.
 */
public class AsyncHttpClient {

    /**
     * Resumes from the temp file's length with a Range request. A 200 answer to it means the
     * server sent the whole file, so the temp file is written from the start.
     */
    public void download(String url, FileHttpResponseHandler handler) {
        HttpURLConnection conn = null;
        handler.onStart();
        try {
            File temp = handler.getTempFile();
            // The temp file's directory is created so that FileOutputStream can create the file.
            // If this fails, the open throws an IOException, which ends up in onFailure.
            temp.getParentFile().mkdirs();
            // A missing temp file has length 0, so a fresh download sends no Range header.
            long current = temp.length();
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (current > 0) {
                conn.setRequestProperty("Range", "bytes=" + current + "-");
            }
            // This call sends the request, so the Range header must be set before it.
            int code = conn.getResponseCode();
            if (code >= 400) {
                handler.onFailure(new IOException("HTTP " + code), conn.getResponseMessage());
                return;
            }
            // Any code below 400 other than 206 means the body starts at byte 0. For example, a
            // 200 answer to "bytes=5000-" resets current to 0, so the stream below overwrites the
            // file instead of appending.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                current = 0;
            }
            long length = conn.getContentLengthLong();
            // Resuming at 5000 with a 206 body of 3000 bytes gives total 8000. A missing length
            // stays -1.
            long total = length < 0 ? -1 : current + length;
            long start = current;
            long startTime = System.currentTimeMillis();
            // The stream appends only when a 206 answer continues the existing bytes.
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(temp, current > 0)) {
                byte[] buf = new byte[8192];
                int n;
                while (!handler.isInterrupt() && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    current += n;
                    // Elapsed time is at least 1 ms, which prevents division by zero. Speed counts
                    // only this session's bytes: 400000 bytes in 2000 ms gives 200000.
                    long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
                    handler.onProgress(total, current, (current - start) * 1000 / elapsed);
                }
            }
            // An interrupted transfer skips the rename, so the temp file keeps its partial bytes.
            if (handler.isInterrupt()) {
                return;
            }
            File file = handler.getFile();
            // renameTo signals failure by returning false rather than throwing, so the failure is
            // turned into an IOException to reach onFailure.
            if (!temp.renameTo(file)) {
                throw new IOException("cannot rename " + temp + " to " + file);
            }
            handler.onSuccess(file.getAbsolutePath());
        } catch (IOException e) {
            // Read errors that occur after an interrupt are not reported.
            if (!handler.isInterrupt()) {
                handler.onFailure(e, e.getMessage());
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // This also runs after the 4xx return and the interrupt return.
            handler.onFinish();
        }
    }
}
