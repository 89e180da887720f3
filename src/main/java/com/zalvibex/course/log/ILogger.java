/*
 * Logging contract in which open and close bracket use, and the five level methods plus println
 * each take a tag and a message.
 */
package com.zalvibex.course.log;

public interface ILogger {

	/**
	 * 打开日志
	 */
	public void open();
	
	/**
	 * 关闭日志
	 */
	public void close();

	public void e(String tag,String msg);

	public void w(String tag,String msg);

	public void i(String tag,String msg);

	public void d(String tag,String msg);
	
	public void v(String tag,String msg);

	public void println(int priority, String tag, String msg);

}
