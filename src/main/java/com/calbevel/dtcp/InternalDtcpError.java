package com.calbevel.dtcp;

/**
 * InternalDtcpError is an internal exception class for Dtcp. Its string
 * form is the message it was created with.
 */
public class InternalDtcpError extends Exception {
    private static final long serialVersionUID = 1L;
    String msg;

	public InternalDtcpError(String msg) {
		super(msg);
		this.msg = msg;
	}
	
	@Override
	public String toString() {
		// Returns just the message, without the class name that Throwable.toString would add.
		return msg;
	}
}
