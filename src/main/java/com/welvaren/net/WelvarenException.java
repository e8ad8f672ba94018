package com.welvaren.net;

/**
 * Thrown by the Welvaren calls when the server can't be reached or answers an error.
 */
public class WelvarenException extends Exception {
	private static final long serialVersionUID = 1L;

	public WelvarenException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause; openUrl wraps its I/O failures with it.
	 */
	public WelvarenException(Throwable cause) {
		super(cause);
	}
}
