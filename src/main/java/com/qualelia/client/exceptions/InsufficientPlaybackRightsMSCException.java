/*
 * Checked exception carrying at most a detail message, so any context must go into that string.
 */
package com.qualelia.client.exceptions;

/**
*	The user has no playback rights
 */

public class InsufficientPlaybackRightsMSCException extends Exception {

	private static final long serialVersionUID = 1L;

	public InsufficientPlaybackRightsMSCException() {
	}

	public InsufficientPlaybackRightsMSCException (String message) {
         super(message); 
    }




}
