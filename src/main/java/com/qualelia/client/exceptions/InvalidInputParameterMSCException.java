/*
 * Checked exception; the no-argument constructor leaves the detail message null.
 */
package com.qualelia.client.exceptions;

/**
*	invalid input parameters
 */

public class InvalidInputParameterMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidInputParameterMSCException() {
	}

	/**
	 * Exception stores this text and returns it from getMessage().
	 */
	public InvalidInputParameterMSCException (String message) {
         super(message); 
    }




}
