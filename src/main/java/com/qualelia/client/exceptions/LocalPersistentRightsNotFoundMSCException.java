/*
 * Checked exception that stores only a detail message; serialVersionUID stays at 1 for
 * serialized-form compatibility.
 */
package com.qualelia.client.exceptions;

/**
 * Persistent rights locally not found
 */

public class LocalPersistentRightsNotFoundMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public LocalPersistentRightsNotFoundMSCException() {
	}

	public LocalPersistentRightsNotFoundMSCException (String message) {
         super(message); 
    }




}
