/*
 * Checked API error whose four constructors mirror ApiException, so it can carry a message, a
 * cause, both or neither and still be caught as ApiException.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

/**
 * The server answered 404, or a configuration string resource does not exist.
 */
public class NotFoundException extends ApiException {

    public NotFoundException() {
        super();
    }

    public NotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public NotFoundException(Throwable throwable) {
        super(throwable);
    }
}
