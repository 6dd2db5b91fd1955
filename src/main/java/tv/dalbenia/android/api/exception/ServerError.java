/*
 * An ApiException that can also carry a numeric response code; only the int constructor sets it.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

public class ServerError extends ApiException {
    private int mResponseCode;

    public ServerError() {
        super();
    }

    public ServerError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ServerError(String detailMessage) {
        super(detailMessage);
    }

    public ServerError(Throwable throwable) {
        super(throwable);
    }

    /**
     * Implicitly uses ApiException's no-argument constructor; with any other constructor
     * getResponseCode returns 0.
     */
    public ServerError(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
