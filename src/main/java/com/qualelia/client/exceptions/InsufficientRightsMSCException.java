package com.qualelia.client.exceptions;

/**
*	The user has insufficient rights to do stated operation
 */

public class InsufficientRightsMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception; the no-argument form leaves the message null.
	 */
	public InsufficientRightsMSCException() {
	}

	public InsufficientRightsMSCException (String message) {
         super(message); 
    }




}
