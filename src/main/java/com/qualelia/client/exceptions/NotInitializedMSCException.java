/*
 * Checked exception caught by its type, since it holds only an optional message.
 */
package com.qualelia.client.exceptions;

/**
*	not initialized
 */

public class NotInitializedMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotInitializedMSCException() {
	}

	public NotInitializedMSCException (String message) {
         super(message); 
    }




}
