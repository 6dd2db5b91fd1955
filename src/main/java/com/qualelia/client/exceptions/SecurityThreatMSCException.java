/*
 * Checked exception carrying an optional detail message and no cause, fields or extra methods.
 */
package com.qualelia.client.exceptions;

/**
 * generic security related
 */

public class SecurityThreatMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecurityThreatMSCException() {
	}

	public SecurityThreatMSCException (String message) {
         super(message); 
    }




}
