/*
 * Checked exception the SDK throws for request, response and interception failures.
 */
package com.alipay.bumonitor.sdk;

public class BumonitorSdkException extends Exception {

	private static final long serialVersionUID = 1833409756735734073L;

	/**
	 * Returning this without calling super records no stack frames, which keeps construction
	 * cheap.
	 */
	public synchronized Throwable fillInStackTrace() {
		return this;
	}

	public BumonitorSdkException(Throwable cause) {
		super(cause);
	}

	public BumonitorSdkException() {

	}

	public BumonitorSdkException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public BumonitorSdkException(String msg) {
		super(msg);
	}
}
