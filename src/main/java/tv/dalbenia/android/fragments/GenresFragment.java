/*
 * Shows one carousel row of movies per genre. A loader fetches the genre map (key to name) in the
 * background. When the map arrives, the genre spinner is filled once and a DownloadFilesTask walks
 * the genres in map order. The task fetches each genre's movies and publishes them one by one, so
 * rows are appended to the container on the UI thread. Each new task clears the container and
 * cancels the one still running. The scroll offset drives the action bar alpha, is saved with
 * state and is restored once all rows are in place, and a genre name passed in the arguments
 * scrolls to that row when it appears.
 */
package tv.dalbenia.android.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.view.CarouselSmall;
import tv.dalbenia.android.view.CustomSpinner;
import tv.dalbenia.android.view.MyScrollView;

public class GenresFragment extends AbsContentFragment implements LoaderManager.LoaderCallbacks<Object>, MyScrollView.OnScrollListener {

	private MyScrollView scrollView;
	private ViewGroup vContainer;
	private CustomSpinner vCustomSpinner;
	private SparseArray<String> mGenres;
	private final int currentGenreKey = 0;
	private final int mRowHeight = -1;
	private boolean isSpinnerInitialized = false;
	/**
	 * -1 means there is no saved offset; only values above 0 are applied in onPostExecute.
	 */
	private int mScrollPosition = -1;
	/**
	 * Compared case-insensitively with genre names and cleared after the first match, so later
	 * rows do not scroll again; it is only read from the arguments when there is no saved state.
	 */
	private String mSelectGenre;
	/** The task that fills the rows; a refresh cancels it, so its late rows do not join the new ones. */
	private DownloadFilesTask mDownloadTask;
	/**
	 * Argument key whose value is a genre name, not a genre key.
	 */
	public static final String SELECTED_GENRE_KEY = "selected_key";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// Kept rather than applied here, because the rows it points into are built later by
			// the download task.
			mScrollPosition = savedInstanceState.getInt("mScrollPosition");
		} else {
			if (getArguments() != null) {
				String genreName = getArguments().getString(SELECTED_GENRE_KEY);
				if (genreName != null) {
					this.mSelectGenre = genreName;
				}
			}
		}
		View view = inflater.inflate(R.layout.fragment_genres, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		scrollView = (MyScrollView) v.findViewById(R.id.scroll_view);
		vContainer = (ViewGroup) v.findViewById(R.id.genres_container);
		// After a configuration change initLoader reuses the existing loader, so the cached genre
		// map is delivered to onLoadFinished again without a new request.
		getLoaderManager().initLoader(R.id.loader_genres, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.common, menu);
		((ProjectBaseActivity) getActivity()).getActionbarControler().setCustomHome("movies_genres");
		if (scrollView != null) {
			// Only the fragment the activity reports as current drives the action bar alpha while
			// scrolling.
			if (((ProjectBaseActivity) getActivity()).getCurrentFragmentByTag() instanceof GenresFragment) {
				scrollView.setScrollListener(this);
			}
			((ProjectBaseActivity) getActivity()).getActionbarControler().setAlphaByPosition(scrollView.getScrollY());
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (scrollView != null) {
			outState.putInt("mScrollPosition", scrollView.getScrollY());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * t is the new vertical offset.
	 */
	@Override
	public void onScroll(int l, int t, int oldl, int oldt) {
		((ProjectBaseActivity) getActivity()).getActionbarControler().setAlphaByPosition(t);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		if (id == R.id.loader_genres) {
			AppAsyncTaskLoader<Object> objAppAsyncTaskLoader = new AppAsyncTaskLoader<Object>(getActivity()) {

				@Override
				public SparseArray<String> loadInBackgroundImpl() {
					SparseArray<String> entitiesGenres = null;
					try {
						entitiesGenres = SL.get(getContext(), ServerApiService.class).getEntitiesGenres();
					} catch (ApiException e) {
						DebugLog.e("Library Fragment: load genres failed:" + e.getClass().getSimpleName());
					}
					return entitiesGenres;
				}
			};
			return objAppAsyncTaskLoader;
		}
		// Any other loader id gets no loader.
		return null;
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {

	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		if (loader.getId() == R.id.loader_genres) {
			mGenres = (SparseArray<String>) data;
			if (mGenres != null) {
				// isSpinnerInitialized keeps the spinner from being filled twice when the loader
				// delivers its result again.
				if (vCustomSpinner != null && !isSpinnerInitialized) {
					initGenreSpinner();
					isSpinnerInitialized = true;
				}
				// Every delivery, including a redelivery, starts a fresh task that clears the rows
				// and rebuilds them all.
				DownloadFilesTask downloadFilesTask = new DownloadFilesTask(getActivity());
				downloadFilesTask.execute();
			}
		}
	}

	@Override
	public void refresh() {
		// Rebuilds the rows from the genre map already held; the map itself is not fetched again.
		if (mGenres != null && mGenres.size() > 0) {
			DownloadFilesTask downloadFilesTask = new DownloadFilesTask(getActivity());
			downloadFilesTask.execute();
		}
		super.refresh();
	}

	/**
	 * Builds one row; the genre key goes into the bundle as a string (key 12 becomes "12"), the
	 * form GenresViewAllFragment passes to its search.
	 */
	private View getViewPager(List<MovieEntity> entities, Integer genreKey) {
		CarouselSmall viewPager = (CarouselSmall) LayoutInflater.from(getActivity()).inflate(R.layout.view_carousel_small, null, false);
		Bundle b = new Bundle();
		b.putString(GenresViewAllFragment.SELECTED_GENRE, genreKey + "");
		viewPager.setContentWithTitle(mGenres.get(genreKey), entities, R.layout.item_grid_enlarged, GenresViewAllFragment.class, b, false);
		return viewPager;
	}

	/**
	 * Carries one genre's key and movies from the background thread to onProgressUpdate.
	 */
	public class GenreEntities {
		private Integer genreKey;
		private List<MovieEntity> entities;

		GenreEntities(Integer genreKey, List<MovieEntity> entities) {
			this.genreKey = genreKey;
			this.entities = entities;
		}

		public
		Integer getGenreKey() {
			return genreKey;
		}

		public void setGenreKey(Integer genreKey) {
			this.genreKey = genreKey;
		}

		public List<MovieEntity> getEntities() {
			return entities;
		}

		public void setEntities(List<MovieEntity> entities) {
			this.entities = entities;
		}
	}

	public class DownloadFilesTask extends AsyncTask<Integer, GenreEntities, GenreEntities> {
		Context context;

		/**
		 * Touches vContainer, so the task must be created on the UI thread; it clears old rows and
		 * cancels the previous task before it registers itself.
		 */
		public DownloadFilesTask(Context context) {
			this.context = context;
			vContainer.removeAllViews();
			if (mDownloadTask != null) {
				mDownloadTask.cancel(false);
			}
			mDownloadTask = this;
		}

		@Override
		protected GenreEntities doInBackground(Integer... urls) {
			try {
				// Posted with a delay; if the walk ends sooner, onPostExecute removes it before it
				// fires.
				SL.get(context, GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.update_service_progress_started, UpdateService.PROGRESS_START_NOTIFY_DELAY);
				// Checked before each genre, so a cancelled task stops before its next request,
				// though a request in flight still completes.
				for (int i = 0; i < mGenres.size() && !isCancelled(); i++) {
					Integer currentGenreKey = mGenres.keyAt(i);
					Bundle bundle = new Bundle();
					bundle.putInt("genre", currentGenreKey);
					MoviesListEntity data = SL.get(context, ServerApiService.class).getSearchVod("" + currentGenreKey);
					// A null result skips the genre and adds no row.
					if (data != null) {
						GenresFragment.GenreEntities genreEntities = new GenresFragment.GenreEntities(currentGenreKey, data.getEntities());
						publishProgress(genreEntities);
					}
					try {
						// Short pause between successive genre requests.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (ApiException e) {
				// An ApiException on any genre ends the whole walk; rows already published stay.
				DebugLog.e("Library Fragment: load genres failed:" + e.getClass().getSimpleName());
			}

			return null;
		}


		@Override
		protected void onProgressUpdate(GenreEntities... progress) {
			// Progress can arrive after the fragment is detached; without this check getViewPager
			// would use getActivity() and resources that are gone. A cancelled task's rows are
			// dropped.
			if (isAdded() && !isCancelled()) {
				if (progress[0] != null) {
					List<MovieEntity> entities = progress[0].getEntities();
					// Genres with no movies get no row, so the row count can be lower than the
					// genre count.
					if (entities.size() > 0) {
						Integer genreKey = progress[0].getGenreKey();
						vContainer.addView(getViewPager(entities, genreKey));
						if (mSelectGenre != null && mSelectGenre.equalsIgnoreCase(mGenres.get(genreKey))) {
							// The row just added is the last one in the container.
							scrollToPosition(vContainer.getChildCount() - 1, true);
							mSelectGenre = null;
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(GenreEntities result) {
			// Cancels the delayed "progress started" message in case it has not fired yet, then
			// sends "stopped" so the progress indicator is not left showing, also when the fragment
			// was left meanwhile.
			SL.get(context, GlobalHandlerService.class).removeMessages(R.id.update_service_progress_started);
			SL.get(context, GlobalHandlerService.class).sendEmptyMessage(R.id.update_service_progress_stoped);
			if (isAdded()) {
				// AsyncTask calls onPostExecute only for a task that was not cancelled, so only
				// the last full rebuild restores the offset.
				if (mScrollPosition > 0) {
					scrollToY(mScrollPosition,false);
				}
			}
		}
	}

	/**
	 * Spinner items follow map order, and a click scrolls to the row at the same index.
	 */
	private void initGenreSpinner() {
		if (mGenres != null) {
			List<String> genresList = new ArrayList<>();
			for (int i = 0; i < mGenres.size(); i++) {
				String currentGenre = mGenres.get(mGenres.keyAt(i));
				genresList.add(currentGenre);
			}
			vCustomSpinner.setItems(genresList);
			vCustomSpinner.setItemClickListener(new CustomSpinner.ItemClickListener() {
				@Override
				public void onItemClick(int position, int type) {
					scrollToPosition(position, true);
				}
			});
		}
	}

	/**
	 * Assumes every row is as tall as the first one: with row height 300, position 2 and an action
	 * bar of 56, y = 300 * 2 - 56 = 544.
	 */
	private void scrollToPosition(int position, final boolean smooth) {
		// With no rows the row height is unknown, so nothing is scrolled.
		if (vContainer.getChildCount() > 0) {
			int rowHeight = vContainer.getChildAt(0).getHeight();
			final int yPosition = (int) (rowHeight * position - getResources().getDimension(R.dimen.ab_height));
			scrollToY(yPosition, smooth);
		}
	}

	private void scrollToY(final int yPosition, final boolean smooth) {
		// Posting delays the scroll until pending layout has run, so rows that were just added
		// have their heights.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				if (smooth) {
					scrollView.smoothScrollTo(0, yPosition);
				} else {
					scrollView.scrollTo(0, yPosition);
				}
			}
		});
	}
}
