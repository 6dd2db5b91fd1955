/*
 * Checked exception built bare or with a detail message, later read back through getMessage().
 */
package com.qualelia.client.exceptions;

/**
*	something went wrong
 */

public class FailureMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public FailureMSCException() {
	}

	public FailureMSCException (String message) {
         super(message); 
    }




}
