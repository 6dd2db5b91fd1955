// Stand-in for the SecureMedia client SDK's com.qualelia.android.SecureMediaException (a failure of the client).
package com.qualelia.android;

public class SecureMediaException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecureMediaException(String message) {
		super(message);
	}
}
