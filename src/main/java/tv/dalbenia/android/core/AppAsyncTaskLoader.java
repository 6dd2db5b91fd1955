/*
 * Wraps each background load so that the global handler gets progress messages around it, while
 * subclasses do the actual work in loadInBackgroundImpl.
 */
package tv.dalbenia.android.core;

import android.content.Context;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.WrappedAsyncTaskLoader;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.UpdateService;

/**
 * Loader for update data
 * <p/>
 * This loader cooperate with GlobalHandlerService and send Messages show/hide progress circle
 */
public abstract class AppAsyncTaskLoader<D> extends WrappedAsyncTaskLoader<D> {

    public AppAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public D loadInBackground() {
        final GlobalHandlerService gh = SL.get(getContext(), GlobalHandlerService.class);
        try {
            // The start message is delayed, so loads that finish within
            // PROGRESS_START_NOTIFY_DELAY never show progress.
            gh.sendEmptyMessageDelayed(R.id.update_service_progress_started,
                    UpdateService.PROGRESS_START_NOTIFY_DELAY);

            return loadInBackgroundImpl();

        } finally {
            // Runs even if loadInBackgroundImpl throws; removing the pending start message first
            // keeps a short load from showing progress after the stop message.
            gh.removeMessages(R.id.update_service_progress_started);
            gh.sendEmptyMessage(R.id.update_service_progress_stoped);
        }

    }

    public abstract D loadInBackgroundImpl();

}
