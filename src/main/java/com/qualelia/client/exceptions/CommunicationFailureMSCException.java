/*
 * Checked exception with no fields beyond Exception's own, so callers must catch or declare it.
 */
package com.qualelia.client.exceptions;

/**
 * communication failure
 */

public class CommunicationFailureMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommunicationFailureMSCException() {
	}

	public CommunicationFailureMSCException (String message) {
         super(message); 
    }




}
