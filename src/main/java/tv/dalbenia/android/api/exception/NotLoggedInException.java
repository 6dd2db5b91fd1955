/*
 * An ApiException subtype that carries nothing extra; its four constructors forward the optional
 * message and cause to the superclass as given.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

public class NotLoggedInException extends ApiException {
    public NotLoggedInException() {
        super();
    }

    public NotLoggedInException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NotLoggedInException(String detailMessage) {
        super(detailMessage);
    }

    public NotLoggedInException(Throwable throwable) {
        super(throwable);
    }

}
