/*
 * An ApiException subtype; the constructors forward message and cause to the superclass and add no
 * fields, so it differs only by type.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

public class NotSupportedException extends ApiException
{
	public NotSupportedException()
	{
		super();
	}

	public NotSupportedException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public NotSupportedException(String detailMessage)
	{
		super(detailMessage);
	}

	public NotSupportedException(Throwable throwable)
	{
		super(throwable);
	}

}
