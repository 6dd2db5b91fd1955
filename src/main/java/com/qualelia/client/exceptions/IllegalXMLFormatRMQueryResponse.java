package com.qualelia.client.exceptions;

/**
 * The XML file returned by the RM server is in the illegal format.
 */

public class IllegalXMLFormatRMQueryResponse extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception; the no-argument form carries a null message, so log the type rather than
	 * the text.
	 */
	public IllegalXMLFormatRMQueryResponse() {
	}

	public IllegalXMLFormatRMQueryResponse (String message) {
         super(message); 
    }




}
