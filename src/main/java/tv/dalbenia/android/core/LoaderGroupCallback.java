/*
 * Receives a loader's result or reset, with the loader showing which one.
 */
package tv.dalbenia.android.core;

import android.support.v4.content.Loader;

public interface LoaderGroupCallback<D> {

	public void onLoadGroupFinished(Loader<D> loader, D data);

	public void onLoaderGroupReset(Loader<D> loader);
}
