package com.zalvibex.course.cache;

public class ProcessDataHandler {
	/**
	 * 在缓存前对数据进行处理，默认不处理
	 * 
	 * @param data
	 * @return null
	 */
	public byte[] processData(Object data) {
		// The base class always returns null. Any conversion must come from an override.
		return null;
	}
}
