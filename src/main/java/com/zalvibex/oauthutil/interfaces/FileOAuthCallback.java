/*
 * Callback for a file request, reporting its result, failure code or byte progress.
 */
package com.zalvibex.oauthutil.interfaces;

public interface FileOAuthCallback {

    void onSuccess(String result);

    void onFailure(int failCode, String content);

    void onUpdateProgress(int bytesWritten, int totalSize);
}
