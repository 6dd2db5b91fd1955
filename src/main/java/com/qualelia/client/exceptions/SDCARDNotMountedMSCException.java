/*
 * Checked exception with a bare and a message constructor; the bare one leaves getMessage()
 * returning null.
 */
package com.qualelia.client.exceptions;

/**
 * MEMORY CARD ISSUE
 */

public class SDCARDNotMountedMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDCARDNotMountedMSCException() {
	}

	public SDCARDNotMountedMSCException (String message) {
         super(message); 
    }




}
