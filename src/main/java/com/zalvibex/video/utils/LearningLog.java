/*
 * Builds request parameters for resource events and posts each set to a URL that ApiData returns
 * for a fixed index. Each public method puts the resource id and its event details into a new
 * RequestParams, logs them, and hands them to post. post calls OAuthHelper.post with a callback
 * that only logs the reply or the failure, so callers get no result and can't tell whether the
 * send worked.
 */
package com.zalvibex.video.utils;

import android.util.Log;

import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.globalparams.ApiData;
import com.loopj.android.http.RequestParams;

public class LearningLog {
	
	static String TAG = LearningLog.class.getSimpleName();
	
	public static void playAudio(String res_id, String audio_type) {
		RequestParams params = new RequestParams();
		params.put("id", res_id);
		params.put("type", audio_type);
		Log.d(TAG,params.toString());
		// Each public method uses its own ApiData index, 33 through 37, so each kind of event is
		// posted to a separate URL.
		post(ApiData.getApiString(33), params);
	}
	public static void play(String res_id, String video_type,String video_time) {
		RequestParams params = new RequestParams();
		params.put("id", res_id);
		params.put("type", video_type);
		// The time is sent exactly as the caller gives it, with no formatting or checking here.
		params.put("time", video_time);
		Log.d(TAG,params.toString());
		post(ApiData.getApiString(34), params);
	}
	
	public static void end(String res_id, String video_type,String video_time) {
		RequestParams params = new RequestParams();
		params.put("id", res_id);
		params.put("type", video_type);
		params.put("time", video_time);
		Log.d(TAG,params.toString());
		post(ApiData.getApiString(36), params);
		
	}
	
	public static void pause(String res_id, String video_type,String video_time) {
		RequestParams params = new RequestParams();
		params.put("id", res_id);
		params.put("type", video_type);
		params.put("time", video_time);
		Log.d(TAG,params.toString());
		post(ApiData.getApiString(35), params);
	}
	
	
	public static void hyperlink(String res_id,String url) {
		RequestParams params = new RequestParams();
		params.put("id", res_id);
		params.put("url", url);
		Log.d(TAG,params.toString());
		post(ApiData.getApiString(37), params);
		
	}
	
	/**
	 * Every public method routes through here, so the callback below is the only place replies are
	 * handled.
	 */
	private static void post(String url,RequestParams params){
		OAuthHelper.post(url, params, new OAuthCallback() {

			@Override
			public void onSuccess(String result) {
				Log.d(TAG,result);
			}

			@Override
			public void onFailure(int failCode, String content) {
				// failCode is joined to an empty string because Log.d takes a String message.
				Log.d(TAG,failCode+"");
				Log.d(TAG,content);
				
			}
		});
	}

}
