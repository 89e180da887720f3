package com.zalvibex.course.log;

/**
 * 
 * 日志配置类
 */
public class LoggerConfig {
	
	/**
	 * *Description :	DEBUG模式，日志开关
	 */
	public static final boolean DEBUG = true;
}
