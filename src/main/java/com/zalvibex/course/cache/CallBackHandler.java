/*
 * Callback base for keyed work whose three hooks do nothing until overridden.
 */
package com.zalvibex.course.cache;

public class CallBackHandler<T> {

	public void onStart(T key,Object processData) {

	}

	public void onSuccess(T key,Object entity,byte[] responseBody) {
		
	}

	public void onFailure(T key,Object entity) {
	}
}
