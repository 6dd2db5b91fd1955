/*
 * Checked exception base for API errors; the constructors only pass the message and cause on to
 * Exception, so callers can catch this one type for every subclass.
 */
package tv.dalbenia.android.api;

/**
 * Root of the errors the server API calls throw (see api.exception).
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 4127655131422384726L;

    public ApiException() {
        super();
    }

    public ApiException(String detailMessage) {
        super(detailMessage);
    }

    public ApiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ApiException(Throwable throwable) {
        super(throwable);
    }
}
