package com.qualelia.client.exceptions;

/**
*	No access rights on this player.
 */

public class NoAccessRightsMSCException extends Exception {



	/**
	 * Set only by the two-argument constructor; stays null when either of the other constructors
	 * is used.
	 */
	private String appResp;

	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves both the message and appResp null.
	 */
	public NoAccessRightsMSCException() {
	}

	/**
	 * appResp stays null here, so getAppResp() callers must handle null.
	 */
	public NoAccessRightsMSCException (String message) {
         super(message);

    }

    /**
     * Get the application response on the No access notice from our servers.
     * @param message: The exception message.
     * @param appResp: The application response coming from our servers on and access rights issue.
     */
    public NoAccessRightsMSCException(String message, String appResp)
    {
    	super(message);
    	this.appResp = appResp ;
    }

   /**
    * Returns the application response from the server.
    * This could be in a format of XML, warning HTML message, captive portal etc.
    */
   public String getAppResp()
   {
	   // May be null when the exception was built without an application response; the content is
	   // passed through unparsed.
	   return appResp;
   }



}
