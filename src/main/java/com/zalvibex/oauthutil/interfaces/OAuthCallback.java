/*
 * Callback for a request, ending in one success string or one coded failure.
 */
package com.zalvibex.oauthutil.interfaces;

/**
 * failCode: 0 no network, 1 request error, 2 login error.
 */
public interface OAuthCallback {

    void onSuccess(String result);

    void onFailure(int failCode, String content);
}
