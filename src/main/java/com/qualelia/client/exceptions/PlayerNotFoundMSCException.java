package com.qualelia.client.exceptions;

/**
 * The Player APK is not found.
 */

public class PlayerNotFoundMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception; built without a message, getMessage() returns null.
	 */
	public PlayerNotFoundMSCException() {
	}

	public PlayerNotFoundMSCException (String message) {
         super(message); 
    }




}
