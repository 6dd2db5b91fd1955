/*
 * Subclasses can pass DUAL_THREAD_EXECUTOR to executeOnExecutor to run at most two tasks at once,
 * apart from the platform's executors.
 */
package tv.dalbenia.android.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * android.os.AsyncTask with an extra executor of two worker threads (image decoding, EPG rows).
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DualThreadExecutor #" + mCount.getAndIncrement());
            // Daemon threads do not keep the VM from exiting; names are numbered from 1.
            t.setDaemon(true);
            return t;
        }
    });
}
