/*
 * Checked exception carrying only a message, so callers must catch it or declare it.
 */
package com.zalvibex.course.exception;

/**
 * 文件存在异常
 */
public class FileAlreadyExistException extends Exception {
	/**
	 * 文件存在异常
	 * 
	 * @param msg
	 */
	public FileAlreadyExistException(String msg) {
		super(msg);
	}

	private static final long serialVersionUID = 1L;
}
