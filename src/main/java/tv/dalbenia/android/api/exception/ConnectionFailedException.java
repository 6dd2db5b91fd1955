/*
 * An ApiException subtype with the four usual constructors, each passing its message and cause
 * straight to ApiException and adding no state.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

public class ConnectionFailedException extends ApiException
{
	public ConnectionFailedException()
	{
		super();
	}

	public ConnectionFailedException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public ConnectionFailedException(String detailMessage)
	{
		super(detailMessage);
	}

	public ConnectionFailedException(Throwable throwable)
	{
		super(throwable);
	}

}
