/*
 * Shows a grid of all movies in one genre; the genre id arrives as the SELECTED_GENRE string
 * argument and is kept in saved state. A loader runs the search for that id. A forbidden response
 * gives an empty list, while other API errors give null, which shows nothing. Loading starts in
 * onViewCreated if the activity reports it has loaded after start; otherwise it starts when the
 * subscribed-configuration URI changes and nothing has been loaded yet. The first result builds
 * the adapter and sets the grid's column width and count.
 */
package tv.dalbenia.android.fragments;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.WrappedAsyncTaskLoader;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.GridAdapterNew;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.services.ServerApiService;

public class GenresViewAllFragment extends AllAbsFragment implements LoaderManager.LoaderCallbacks<MoviesListEntity>, ProjectBaseActivity.FragmentKey {

    /**
     * Created on the thread that creates the fragment, so the observer's onChange runs there.
     */
    private final Handler mHandler = new Handler();
    public final static String KEY = "genres_view_all";
    public final static String SELECTED_GENRE = "selected_genre";
    private GridAdapterNew mAdapter;
    private GridView gridView;
    private String mGenreId;
    private int scrollPosition;
    /**
     * Set after the first forced load; it stops both the observer and later refresh calls from
     * forcing another one.
     */
    private boolean mAlreadyLoaded;
    /**
     * Non-null on a restore, where initLoader redelivers the existing result, so refresh does not
     * force a reload then.
     */
    private Bundle mSavedInstanceSate;
    private ContentObserver mConfigObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState == null) {
            // A fresh fragment needs its arguments; without them this line throws.
            mGenreId = getArguments().getString(SELECTED_GENRE);
        } else {
            mGenreId = savedInstanceState.getString(SELECTED_GENRE);
        }
        View v = inflater.inflate(R.layout.fragment_welcome_view_all, container, false);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before the common menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.common, menu);
        if (getArguments() != null) {
            if (getArguments().getString("title_bundle_key") != null) {
                ((ProjectBaseActivity) getActivity()).getActionbarControler().setAbBack(getArguments().getString("title_bundle_key"));
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scrollPosition");
        }
        mSavedInstanceSate = savedInstanceState;
        gridView = (GridView) getView().findViewById(R.id.grid);
        gridView.setOnScrollListener(this);
        initGridView();

        if (ProjectBaseActivity.isLoadedAfterStart()) {
            DebugLog.d("GenresViewAllFragment.onViewCreated() - load data");
            refresh();
        }
        mConfigObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                if (!mAlreadyLoaded) {
                    DebugLog.d("GenresViewAllFragment.onViewCreated() - load data after configuration changed");
                    refresh();
                }
            }
        };
        // notifyForDescendants is false, so only a change to this exact URI triggers onChange; the
        // observer is unregistered in onDestroyView.
        getActivity().getContentResolver().registerContentObserver(Contract.getUriConfigurationSubscribed(getActivity().getApplicationContext()), false, mConfigObserver);
    }

    @Override
    public void onDestroyView() {
        if (mConfigObserver != null) {
            // Runs before super.onDestroyView while getActivity still returns the host.
            getActivity().getContentResolver().unregisterContentObserver(mConfigObserver);
            mConfigObserver = null;
        }
        super.onDestroyView();
    }


    private void initGridView() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ProjectBaseActivity) getActivity()).openDetailFragmentTablet(gridView.getAdapter(), position, null,false);
            }
        });
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any drag on the grid closes the open detail panel; returning false lets the grid
                // still scroll and handle clicks.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ((ProjectBaseActivity) getActivity()).closeDetailFragment();
                }
                return false;
            }
        });

    }


    @Override
    public void refresh() {
        if (isAdded()) {
            if (ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
                //hide the offline view once the network is available
                getView().findViewById(R.id.layoutOffline).setVisibility(View.GONE);
                if (getActivity() != null) {
                    // Returns the existing loader if there is one, so repeated refresh calls do
                    // not create duplicates.
                    Loader<MoviesListEntity> loader = getLoaderManager().initLoader(R.id.loader_search_genres, null, this);
                    //force a load only once when not restored from saved state
                    if (mSavedInstanceSate == null && !mAlreadyLoaded) {
                        loader.forceLoad();
                        mAlreadyLoaded = true;
                    }
                }
            }
        }
    }

    @Override
    public Loader<MoviesListEntity> onCreateLoader(int id, Bundle args) {
        DebugLog.d("GenresViewAllFragment.onCreateLoader()");
        if (getActivity() != null && id == R.id.loader_search_genres) {
            WrappedAsyncTaskLoader<MoviesListEntity> loader = new WrappedAsyncTaskLoader<MoviesListEntity>(getActivity()) {
                @Override
                public MoviesListEntity loadInBackground() {
                    MoviesListEntity searchVod = null;
                    try {
                        DebugLog.d("GenresViewAllFragment start loader");
                        searchVod = SL.get(getContext(), ServerApiService.class).getSearchVod(mGenreId);
                    } catch (ForbiddenAccessException e) {
                        // Turns a forbidden response into an empty list, so onLoadFinished still
                        // builds a grid, while other ApiExceptions leave null and are ignored
                        // there.
                        searchVod = new MoviesListEntity();
                    } catch (ApiException e) {
                        DebugLog.e("Load GenresViewAllFragment data failed", e);
                    }
                    return searchVod;
                }
            };
            return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<MoviesListEntity> loader, MoviesListEntity data) {
        // Skips null results and results that arrive after the fragment has been detached.
        if (isAdded() && loader.getId() == R.id.loader_search_genres && data != null) {
            // Only the first result builds the adapter and sizes the grid; later calls set the
            // same adapter again.
            if (mAdapter == null) {
                mAdapter = new GridAdapterNew(
                        getActivity(),
                        data.getEntities(),
                        R.layout.item_grid_enlarged, 4, false);
                // The column count is derived from the adapter's item width, and the same width is
                // used for centering and for each column.
                int columnsCount = getColumnsCount(mAdapter.getItemWidth());
                int itemWidth = mAdapter.getItemWidth();
                centerGridView(gridView, columnsCount, itemWidth);
                gridView.setColumnWidth(mAdapter.getItemWidth());
                gridView.setNumColumns(columnsCount);
            }
            gridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<MoviesListEntity> loader) {

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (gridView != null) {
            // The genre id is saved together with the offset, so both are written only when a grid
            // exists.
            scrollPosition = gridView.getScrollY();
            outState.putInt("scrollPosition", scrollPosition);
            outState.putString(SELECTED_GENRE, mGenreId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public AbsListView getContentView() {
        return gridView;
    }

    @Override
    public String getKey() {
        return KEY;
    }
}
