/*
 * An ApiException subtype whose constructors forward their message and cause unchanged, so callers
 * can catch this failure apart from others.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

public class BadAuthorizationException extends ApiException
{
	public BadAuthorizationException()
	{
		super();
	}

	public BadAuthorizationException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public BadAuthorizationException(String detailMessage)
	{
		super(detailMessage);
	}

	public BadAuthorizationException(Throwable throwable)
	{
		super(throwable);
	}
}
