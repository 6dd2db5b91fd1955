/*
 * An ApiException subtype with no fields of its own; the four constructors forward the message and
 * cause unchanged, so callers can catch this case by type.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

public class TimeshiftLimitExceededException extends ApiException {

    public TimeshiftLimitExceededException() {
        super();
    }

    public TimeshiftLimitExceededException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TimeshiftLimitExceededException(String detailMessage) {
        super(detailMessage);
    }

    public TimeshiftLimitExceededException(Throwable throwable) {
        super(throwable);
    }

}
