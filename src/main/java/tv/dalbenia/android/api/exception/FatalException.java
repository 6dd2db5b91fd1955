/*
 * An ApiException subtype that adds no fields or behaviour; every constructor simply forwards its
 * arguments to the matching superclass constructor.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

public class FatalException extends ApiException
{
	public FatalException()
	{
		super();
	}

	public FatalException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public FatalException(String detailMessage)
	{
		super(detailMessage);
	}

	public FatalException(Throwable throwable)
	{
		super(throwable);
	}
}
