/*
 * Creates the app's loaders by loader id and forwards every result and reset to one
 * LoaderGroupCallback. Most ids build an AppAsyncTaskLoader that calls the server API or the
 * channel info service in the background. One id returns a CursorLoader over the
 * purchased-channels URI. The callback receives the Loader itself, so it can tell results apart by
 * loader id.
 */
package tv.dalbenia.android.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.List;
import java.util.Map;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.Device;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.PvrPatternsList;
import tv.dalbenia.android.api.model.RecordingsList;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;

public class ContentLoaders implements LoaderManager.LoaderCallbacks<Object> {
	
	Context mContext = null;
	LoaderGroupCallback<Object> mCallBack = null;
	
	public ContentLoaders(Context context, LoaderGroupCallback<Object> callBack) {
		mContext = context;
		mCallBack = callBack;
	}

	@Override
	public Loader onCreateLoader(int loaderId, Bundle bundle) {
		// Without a context no loader is created and null is returned.
		if (mContext == null) {
			return null; 
		}
		if (loaderId == R.id.loader_channel_numbers) {
			// Each API loader below catches ApiException, logs it and returns null, so the
			// callback gets null instead of data when a request fails.
			return new AppAsyncTaskLoader<ChannelListsNumbers>(mContext) {

				@Override
				public ChannelListsNumbers loadInBackgroundImpl() {
					try {
						return SL.get(getContext(), ServerApiService.class).getChannelListUserChannelNumbers();
					} catch (ApiException ex) {
						DebugLog.w("ContentLoaders - loader_channel_numbers - failed: " + ex.getClass().getSimpleName(), ex);
						return null;
					}
				}
			};
		} else if (loaderId == R.id.loader_channels_purchased_all_cursor) {
			// Cursor over the purchased channels, sorted by the channel number column.
			CursorLoader loader = new CursorLoader(mContext);
			loader.setUri(Contract.getUriChannelsPurchased(mContext));
			loader.setSortOrder(ChannelColumns.channelNumber.toString());
			return loader;
		} else if (loaderId == R.id.loader_channels_purchased_all) {
			return new AppAsyncTaskLoader<Map<String, Channel>>(mContext) {
				@Override
				public Map<String, Channel> loadInBackgroundImpl() {
					// getAllChannels is called directly, with no catch around it.
					return SL.get(ContentLoaders.this.mContext, ChannelInfoService.class).getAllChannels();

				}
			};
		} else if (loaderId == R.id.loader_devices) {
			return new AppAsyncTaskLoader<List<Device>>(mContext) {

				@Override
				public List<Device> loadInBackgroundImpl() {
					try {
						return SL.get(ContentLoaders.this.mContext, ServerApiService.class).getPairedDevices();
					} catch (ApiException ex) {
						DebugLog.w("ContentLoaders - loader_devices - failed: " + ex.getClass().getSimpleName(), ex);
						return null;
					}
				}
			};
		} else if (loaderId == R.id.loader_pvr_patterns) {
			return new AppAsyncTaskLoader<PvrPatternsList>(mContext) {

				@Override
				public PvrPatternsList loadInBackgroundImpl() {
					try {
						return SL.get(ContentLoaders.this.mContext, ServerApiService.class).getPvrPatterns();
					} catch (ApiException ex) {
						DebugLog.w("ContentLoaders - loader_pvr_patterns - failed: " + ex.getClass().getSimpleName(), ex);
						return null;
					}
				}
			};
		} else if (loaderId == R.id.loader_pvr_list) {
			return new AppAsyncTaskLoader<RecordingsList>(mContext) {

				@Override
				public RecordingsList loadInBackgroundImpl() {
					RecordingsList recordingList = null;
					try {
						// The list is created first and filled only after both requests succeed;
						// if either throws ApiException, the whole result becomes null.
						recordingList = new RecordingsList();

						List<MovieEntity> pvrs = SL.get(getContext(), ServerApiService.class).getPvrsAsList();
						// Recordings pass through the parental-control filter before they are
						// added, and the patterns list comes from a second request.
						ParentalControl.filterEntitiesSimple(ContentLoaders.this.mContext, pvrs);
						PvrPatternsList pvrPatternList = SL.get(getContext(), ServerApiService.class).getPvrPatterns();
						recordingList.setPvrPatternList(pvrPatternList);
						recordingList.putEntities(pvrs);
					} catch (ApiException ex) {
						DebugLog.w("MyRecordingsFragment: Load data failed:" + ex.getClass().getSimpleName());
						recordingList = null;
					}
					return recordingList;
				}
			};
		} else {
			// Any id not handled above throws, so every id passed to the LoaderManager must appear
			// in this chain.
			throw new IllegalArgumentException("You try to load unsupported loader");
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object o) {
		// Every loader's result, including null from a failed request, goes to the same group
		// callback.
		mCallBack.onLoadGroupFinished(loader, o);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		mCallBack.onLoaderGroupReset(loader);
	}
}
