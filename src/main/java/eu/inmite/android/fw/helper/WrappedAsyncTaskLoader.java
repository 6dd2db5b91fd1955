/*
 * The loader manager drives these calls: start delivers the cache or loads, stop cancels a running
 * load, and reset drops the cache.
 */
package eu.inmite.android.fw.helper;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result: a started loader delivers the kept result again and
 * loads only when it has none (or its content changed); forceLoad() always reloads.
 */
public abstract class WrappedAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

    private D mData;

    public WrappedAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        // The result is kept even while the loader is stopped, so the next onStartLoading delivers
        // it without loading again.
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // A null result never counts as cached, so every start reloads until a load returns
        // non-null.
        if (mData == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancelling and dropping mData on reset means the next start always loads afresh.
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
