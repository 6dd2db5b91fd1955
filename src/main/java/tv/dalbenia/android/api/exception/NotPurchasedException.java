/*
 * An ApiException subtype with no extra state, letting catch blocks tell this case apart; every
 * constructor passes its arguments to ApiException.
 */
package tv.dalbenia.android.api.exception;

import tv.dalbenia.android.api.ApiException;

public class NotPurchasedException extends ApiException {

    public NotPurchasedException() {
        super();
    }

    public NotPurchasedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NotPurchasedException(String detailMessage) {
        super(detailMessage);
    }

    public NotPurchasedException(Throwable throwable) {
        super(throwable);
    }

}
