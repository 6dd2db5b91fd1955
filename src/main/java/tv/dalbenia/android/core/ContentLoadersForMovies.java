/*
 * Builds the background loaders behind the movie lists, picking one for each loader id in
 * onCreateLoader, and passes each finished or reset loader to one group callback. Every loader
 * fetches its list through the ServerApiService found via SL. Several loaders then prune the list:
 * reminders are scheduled and past ones dropped, bookmarks that ended too long ago are removed and
 * the rest stored back, and parental-control filtering hides or flags restricted items. An
 * ApiException is logged and turns the result into null, so the callback must accept a null list.
 */
package tv.dalbenia.android.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.core.reminder.ReminderAlarmManager;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.MovieCollectionsUtils;

public class ContentLoadersForMovies implements LoaderManager.LoaderCallbacks<List<MovieEntity>> {

	/**
	 * Context used to build the loaders and, inside them, for service lookups and parental checks;
	 * when it is null, onCreateLoader returns no loader.
	 */
	Context mContext;
	/**
	 * Receives every finished or reset loader of this group; it may be null, and then results are
	 * dropped.
	 */
	LoaderGroupCallback<List<MovieEntity>> mCallBack;

	public ContentLoadersForMovies(Context context, LoaderGroupCallback<List<MovieEntity>> aCallBack) {
		mContext = context;
		mCallBack = aCallBack;
	}

	/**
	 * Maps a loader id to an anonymous AppAsyncTaskLoader whose loadInBackgroundImpl runs the
	 * fetch; detail and non-detail ids of the same list share one loader body. A null context
	 * yields a null loader, and an id not listed here throws IllegalArgumentException.
	 */
	@Override
	public Loader<List<MovieEntity>> onCreateLoader(int id, Bundle args) {
		Loader<List<MovieEntity>> result = null;
		if (mContext == null) {
			result = null;
		} else if (id == R.id.loader_my_movies || id == R.id.loader_my_movies_detail) {  // bought, purchased
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> myMovies = null;
					try {
						// If this call fails, myMovies stays null, so the loader reports null
						// rather than an empty list.
						myMovies = SL.get(getContext(), ServerApiService.class).getPurchasedMoviesAsList();
					} catch (ApiException e) {
						DebugLog.w("MyMoviesFragment: Load data failed:" + e.getClass().getSimpleName());
					}
					return myMovies;
				}
			};
		} else if (id == R.id.loader_my_movies_history) {  // purchased + history
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> myMoviesHistory = null;
					try {
						// Purchased items come first and history items follow in one list; if
						// either call throws, the whole result is null even when the first part
						// was already added.
						myMoviesHistory = new ArrayList<MovieEntity>();
						myMoviesHistory.addAll(SL.get(getContext(), ServerApiService.class).getPurchasedMoviesAsList());
						myMoviesHistory.addAll(SL.get(getContext(), ServerApiService.class).getPurchasedMoviesHistoryAsList());
					} catch (ApiException e) {
						DebugLog.w("MyMoviesFragment: Load data failed:" + e.getClass().getSimpleName());
						myMoviesHistory = null;
					}
					return myMoviesHistory;
				}
			};
		} else if (id == R.id.loader_my_recent || id == R.id.loader_my_recent_detail) { // recent
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> recentItems = null;
					try {
						// Requests recently watched items with the arguments 0 and 200; parental
						// filtering then removes or flags items in this same list.
						recentItems = SL.get(getContext(), ServerApiService.class).getMyRecentlyWatched(0, 200)
								.getEntities();
						ParentalControl.filterEntitiesSimple(mContext, recentItems);
					} catch (ApiException e) {
						DebugLog.d("ContentLoader - failed to get recent items: " + e.getMessage());
						recentItems = null;
					}
					return recentItems;
				}
			};
		} else if (id == R.id.loader_my_recordings) {  // pvr's / recordings
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> myRecordings = null;
					try {
						myRecordings = SL.get(getContext(), ServerApiService.class).getPvrsAsList();
					} catch (ApiException e) {
						DebugLog.w("MyRecordingsFragment: Load data failed:" + e.getClass().getSimpleName());
					}
					return myRecordings;
				}
			};
		} else if (id == R.id.loader_my_events || id == R.id.loader_my_events_detail) {  // reminders
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> myReminders = null;
					try {
						myReminders = SL.get(getContext(), ServerApiService.class).getMyReminders();
						// A null list from the server is returned at once, so no alarms are
						// scheduled.
						if (myReminders == null) {
							return null;
						}
						ReminderAlarmManager rman = new ReminderAlarmManager(mContext);
						// Alarms are scheduled from the full list before past reminders are
						// removed below.
						rman.schedule(myReminders, null);
						long now = System.currentTimeMillis();
						Iterator<MovieEntity> iter = myReminders.iterator();
						while (iter.hasNext()) {
							MovieEntity e = iter.next();
							// A reminder whose start is already behind the current time is
							// dropped; one that started a minute ago goes, one starting in a
							// minute stays.
							if (e.startTimestamp < now) {
								iter.remove();
							}
						}
						// Sorting comes before parental filtering, which only removes or flags
						// entries and keeps the remaining order.
						MovieCollectionsUtils.sortByStartTimestamp(myReminders);
						ParentalControl.filterEntitiesSimple(mContext, myReminders);
					} catch (ApiException e) {
						DebugLog.w("MyBookmarksFragment: Load data failed:" + e.getClass().getSimpleName());
						myReminders = null;
					}
					return myReminders;
				}
			};
		} else if (id == R.id.loader_my_bookmark || id == R.id.loader_my_bookmark_detail) { // bookmark
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> bookmarkItems = null;
					try {
						SL.get(getContext(), ChannelInfoService.class).getLockedChannels();
						AppSettingsService appSettingsService = SL.get(getContext(), AppSettingsService.class);
						bookmarkItems = SL.get(getContext(), ServerApiService.class).getMyBookmarks(true);
						// Bookmarks expire one day beyond the EPG history window: with
						// getEpgHistoryDays() of 7 the cutoff is now minus 8 × 86400000 ms, that
						// is 691200000 ms ago.
						Long expirationTimeInMs = System.currentTimeMillis() -
								(SL.get(mContext, AppSettingsService.class).getEpgHistoryDays() + 1) * 86400000L;
						boolean bookmarkRemoved = false;
						// keptItems collects every unexpired bookmark, including ones the parental
						// lock hides below, so the stored list is the full unexpired set rather
						// than the filtered view.
						List<MovieEntity> keptItems = new ArrayList<MovieEntity>();
						
						Iterator<MovieEntity> iter = bookmarkItems.iterator();
						while (iter.hasNext()) {
							MovieEntity e = iter.next();
							// A bookmark is expired only when it is not a PVR program, has an end
							// time, ended before the cutoff and has no pvrProgramId.
							if (!e.isPvrProgram() && e.endTimestamp != null && e.endTimestamp < expirationTimeInMs && e.pvrProgramId == null) {
								iter.remove();
								bookmarkRemoved = true;
							} else {
								keptItems.add(e);
								// With the lock on, an entity whose audience is above the listing
								// level leaves the returned list but stays in keptItems.
								if (appSettingsService.isParentalLockLocked() &&
										ParentalControl.checkEntity(mContext, e)) {
									iter.remove();
								}
							}
						}
						
						// The server-side bookmark list is rewritten only when at least one
						// bookmark expired.
						if (bookmarkRemoved) {
							SL.get(getContext(), ServerApiService.class).storeBookmarkItems(keptItems);
						}
						ParentalControl.filterEntitiesSimple(mContext, bookmarkItems);
						if (bookmarkItems != null) {
							// Newest-created bookmarks come first.
							MovieCollectionsUtils.sortByCreatedTimestampDesc(bookmarkItems);
						}
					} catch (ApiException e) {
						DebugLog.w("MyBookmarksFragment: Load data failed:" + e.getClass().getSimpleName());
						bookmarkItems = null;
					}
					return bookmarkItems;
				}
			};
		} else if (id == R.id.loader_all_movies) {
			// we use getSearchVod, not getSearchResult
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> vodItems = null;
					try {
						// getSearchVod is called with a null argument for this id's listing.
						MoviesListEntity vodResponse = SL.get(getContext(), ServerApiService.class).getSearchVod(null);
						vodItems = vodResponse.getEntities();
					} catch (ApiException e) {
						DebugLog.d("ContentLoader - failed to get popular movies items: " + e.getMessage());
					}
					return vodItems;
				}
			};
		} else if (id == R.id.loader_popular_movies) {
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> popularItems = null;
					try {
						// The three search-result loaders differ only in the two boolean
						// arguments: false/true here, true/false for new releases and true/true
						// for new popular movies; each passes 0 and 200 as the last two arguments.
						MoviesListEntity vodResponse = SL.get(getContext(), ServerApiService.class).getSearchResult(null, null,
								false, true, 0, 200);
						popularItems = vodResponse.getEntities();
					} catch (ApiException e) {
						DebugLog.d("ContentLoader - failed to get popular movies items: " + e.getMessage());
					}
					return popularItems;
				}
			};
		} else if (id == R.id.loader_popular_movies) {
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> popularItems = null;
					try {
						MoviesListEntity vodResponse = SL.get(getContext(), ServerApiService.class).getSearchResult(null, null,
								false, true, 0, 200);
						popularItems = vodResponse.getEntities();
					} catch (ApiException e) {
						DebugLog.d("ContentLoader - failed to get popular movies items: " + e.getMessage());
					}
					return popularItems;
				}
			};
		} else if (id == R.id.loader_new_releases) {
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> popularItems = null;
					try {
						MoviesListEntity vodResponse = SL.get(getContext(), ServerApiService.class).getSearchResult(null, null,
								true, false, 0, 200);
						popularItems = vodResponse.getEntities();
					} catch (ApiException e) {
						DebugLog.d("ContentLoader - failed to get popular movies items: " + e.getMessage());
					}
					return popularItems;
				}
			};
		} else if (id == R.id.loader_new_popular_movies) {
			result = new AppAsyncTaskLoader<List<MovieEntity>>(mContext) {

				@Override
				public List<MovieEntity> loadInBackgroundImpl() {
					List<MovieEntity> popularItems = null;
					try {
						MoviesListEntity vodResponse = SL.get(getContext(), ServerApiService.class).getSearchResult(null, null,
								true, true, 0, 200);
						popularItems = vodResponse.getEntities();
					} catch (ApiException e) {
						DebugLog.d("ContentLoader - failed to get popular movies items: " + e.getMessage());
					}
					return popularItems;
				}
			};
		} else {
			// Reached for any id not matched above, so every loader id used with this class needs
			// its own branch.
			throw new IllegalArgumentException("You try to load unsupported loader");
		}
		return result;
	}

	/**
	 * Passes the loaded list, which may be null after a failed fetch, to the group callback
	 * together with the loader, so the receiver can tell which list arrived.
	 */
	@Override
	public void onLoadFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
		if (mCallBack != null) {
			mCallBack.onLoadGroupFinished(loader, data);
		}
	}

	/**
	 * Forwards the reset so the receiver can drop its references to that loader's data.
	 */
	@Override
	public void onLoaderReset(Loader<List<MovieEntity>> loader) {
		if (mCallBack != null) {
			mCallBack.onLoaderGroupReset(loader);
		}
	}

}
