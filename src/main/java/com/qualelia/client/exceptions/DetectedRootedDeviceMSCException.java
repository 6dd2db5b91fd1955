/*
 * Checked exception holding only an optional detail message; it keeps no cause and no extra
 * fields.
 */
package com.qualelia.client.exceptions;

/**
*	Rooted device detected
 */

public class DetectedRootedDeviceMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public DetectedRootedDeviceMSCException() {
	}

	public DetectedRootedDeviceMSCException (String message) {
         super(message); 
    }




}
