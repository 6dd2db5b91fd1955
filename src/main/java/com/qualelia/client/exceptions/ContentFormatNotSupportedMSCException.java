/*
 * Plain checked exception; the no-argument constructor leaves getMessage() returning null.
 */
package com.qualelia.client.exceptions;

/**
 * format not supported
 */

public class ContentFormatNotSupportedMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContentFormatNotSupportedMSCException() {
	}

	/**
	 * The given text becomes the detail message returned by getMessage().
	 */
	public ContentFormatNotSupportedMSCException (String message) {
         super(message); 
    }




}
