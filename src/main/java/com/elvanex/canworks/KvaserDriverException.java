/*
 * IOException that carries an integer error code, with negative constants for the kinds of
 * failure; the code is stored as given and read back through errorCode().
 */
package com.elvanex.canworks;

import java.io.IOException;

public class KvaserDriverException extends IOException {
	private static final long serialVersionUID = 2025362517527498802L;
	/**
	 * Codes run from -1 to -8; neither constructor checks that a value is one of them.
	 */
	public static final int ERROR_NOCOMM = -1;
	public static final int ERROR_NOTOPEN = -2;
	public static final int ERROR_INVPARAM = -3;
	public static final int ERROR_EXCLUSIVE = -4;
	public static final int ERROR_TXQUEUE_FULL = -5;
	public static final int ERROR_INVALID_LICENSE = -6;
	public static final int ERROR_NO_RESPONSE = -7;
	public static final int ERROR_INVALID_STATE = -8;
		
	private int error_code;
	
	public KvaserDriverException(int err_code, String message) {
		super(message);
		error_code = err_code;
	}
	
	
	public KvaserDriverException(int err_code, String message, Throwable throwable)
	{
		super(message, throwable);
		error_code = err_code;
	}
	
	public int errorCode()
	{
		return error_code;
	}
}
