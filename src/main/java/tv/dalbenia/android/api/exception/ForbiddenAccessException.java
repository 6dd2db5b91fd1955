/*
 * An ApiException subtype with no state of its own, letting callers catch this case separately;
 * each constructor hands its message and cause to ApiException unchanged.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

public class ForbiddenAccessException extends ApiException
{
    public ForbiddenAccessException() {
        super();
    }

    public ForbiddenAccessException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ForbiddenAccessException(String detailMessage) {
        super(detailMessage);
    }

    public ForbiddenAccessException(Throwable throwable) {
        super(throwable);
    }
}
