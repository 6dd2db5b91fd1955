/*
 * Checked exception extending Exception directly, so it shares no catch hierarchy with the other
 * client exceptions here.
 */
package com.qualelia.client.exceptions;

/**
 * invalid registration problem
 */

public class InvalidRegistrationMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidRegistrationMSCException() {
	}

	public InvalidRegistrationMSCException (String message) {
         super(message); 
    }




}
