/*
 * Shows a grid of the movies from one named section of the welcome screen data. The section name
 * and portrait flag come from the fragment arguments on first creation and from saved state after
 * recreation. onViewCreated wires the grid, then either loads right away or waits for a content
 * observer on the subscribed-configuration URI to call refresh. The loader fetches every welcome
 * section, and onLoadFinished picks the one whose title matches the name and builds the adapter
 * and column layout. The observer registered in onViewCreated is unregistered in onDestroyView.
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
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.WrappedAsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.GridAdapterNew;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.exception.ForbiddenAccessException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.WelcomeObject;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.Contract;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;

public class WelcomeViewAllFragment extends AllAbsFragment implements LoaderManager.LoaderCallbacks<List<WelcomeObject>>,
        ProjectBaseActivity.FragmentKey {

    /**
     * Returned by getKey as this fragment's identifier for ProjectBaseActivity.FragmentKey.
     */
    public final static String KEY = "welcome_all_fragment";
    /**
     * Argument and saved-state keys, read back in onCreateView and written in onSaveInstanceState.
     */
    public static final String SELECTED_OBJECT = "selectedObject";
    public static final String IS_PORTRAIT = "isPortrait";

    private GridAdapterNew mAdapter;
    private GridView gridView;
    private TextView userNameView;
    /**
     * Receives the grid's getScrollY value in onSaveInstanceState and is read back from saved
     * state in onViewCreated.
     */
    private int scrollPosition;
    private final Handler mHandler = new Handler();
    /**
     * Non-null means the view was rebuilt from saved state, and refresh then does not force a
     * fresh load.
     */
    private Bundle mSavedInstanceSate;
    /**
     * Set once refresh forces a load; after that, refresh forces no further load and the
     * configuration observer stops calling refresh.
     */
    private boolean mAlreadyLoaded;
    private String objectName;
    private boolean mIsPortrait = true;
    /**
     * Kept so onDestroyView can unregister the same observer instance.
     */
    private ContentObserver mConfigObserver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // On recreation the values come from saved state, which onSaveInstanceState only fills
        // when the grid existed; without those keys objectName is null and mIsPortrait is false.
        if (savedInstanceState == null) {
            objectName = getArguments().getString(SELECTED_OBJECT);
            mIsPortrait = getArguments().getBoolean(IS_PORTRAIT);
        } else {
            objectName = savedInstanceState.getString(SELECTED_OBJECT);
            mIsPortrait = savedInstanceState.getBoolean(IS_PORTRAIT);
        }

        return inflater.inflate(R.layout.fragment_welcome_view_all, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the common menu is shown.
        menu.clear();
        inflater.inflate(R.menu.common, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (SL.get(getActivity(), AppSettingsService.class).isNormalUser()) {
            if (userNameView != null)
                userNameView.setText(SL.get(getActivity(), AppSettingsService.class).getUserName());
        }
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scrollPosition");
        }

        // Kept for refresh, which uses it to tell a fresh creation from a restored one.
        this.mSavedInstanceSate = savedInstanceState;

        gridView = (GridView) getView().findViewById(R.id.grid);

        gridView.setOnScrollListener(this);
        initGridView();

        // load data right away if the app has already finished its start-up loading
        if (ProjectBaseActivity.isLoadedAfterStart()) {
            DebugLog.d("WelcomeFragment.onViewCreated() - load data");
            // Without this branch, the first load waits for the configuration observer below.
            refresh();
        }
        // refresh data on configuration change
        getActivity().getContentResolver().registerContentObserver(
                Contract.getUriConfigurationSubscribed(getActivity().getApplicationContext()), false,
                mConfigObserver = new ContentObserver(mHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Only refreshes while no forced load has happened yet, so a configuration
                        // change after the first load does not reload the grid.
                        if (!mAlreadyLoaded) {
                            DebugLog.d("WelcomeFragment.onViewCreated() - load data after configuration changed");
                            refresh();
                        }
                    }
                });
    }

    /**
     * A tap opens the detail view for the tapped position and passes the grid's adapter; any
     * finger movement over the grid closes the detail view.
     */
    private void initGridView() {

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ((ProjectBaseActivity) getActivity()).openDetailFragmentTablet(gridView.getAdapter(), position, null, false);
            }
        });
        gridView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ((ProjectBaseActivity) getActivity()).closeDetailFragment();
                }
                // Returning false leaves the event unconsumed, so the grid still scrolls and
                // clicks still fire.
                return false;
            }
        });

    }


    /**
     * refresh data by reload data in fragment
     */
    @Override
    public void refresh() {
        // The fragment must be attached and online; when offline nothing changes, including the
        // offline layout's visibility.
        if (isAdded()) {
            if (ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
                getView().findViewById(R.id.layoutOffline).setVisibility(View.GONE);
                if (getActivity() != null) {
                    // initLoader returns the loader already registered under this id, or creates
                    // one through onCreateLoader, so repeated refresh calls never start a second
                    // loader.
                    Loader<List<WelcomeObject>> loader = getLoaderManager().initLoader(R.id.loader_welcome, null,
                            this);
                    // Example: a fresh creation with no earlier load forces the fetch and sets the
                    // flag; a second refresh, or a restored fragment, only reconnects through
                    // initLoader.
                    if (mSavedInstanceSate == null && !mAlreadyLoaded) {
                        loader.forceLoad();
                        mAlreadyLoaded = true;
                    }
                }
            }
        }
    }

    @Override
    public Loader<List<WelcomeObject>> onCreateLoader(int id, Bundle args) {
        DebugLog.d("WelcomeFragment.onCreateLoader()");
        if (getActivity() == null)
            return null;
        // loadInBackground runs off the main thread, and its return value is delivered to
        // onLoadFinished.
        return new WrappedAsyncTaskLoader<List<WelcomeObject>>(getActivity()) {
            @Override
            public List<WelcomeObject> loadInBackground() {
                List<WelcomeObject> welComeScreen;

                // Three outcomes: the server's list; an empty list when access is forbidden, which
                // finds no section and leaves the grid unchanged; or null on any other API error,
                // which onLoadFinished ignores.
                try {
                    DebugLog.d("WelcomeFragment start loader");
                    welComeScreen = SL.get(getContext(), ServerApiService.class).getWelComeScreen();
                } catch (ForbiddenAccessException e) {
                    welComeScreen = new ArrayList<>();
                } catch (ApiException e) {
                    DebugLog.e("Load welcome data failed", e);
                    welComeScreen = null;
                }
                return welComeScreen;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<WelcomeObject>> loader, List<WelcomeObject> data) {
        // Drops results that arrive after detaching, belong to another loader id, or come from a
        // failed load.
        if (!isAdded() || loader.getId() != R.id.loader_welcome || data == null)
            return;
        List<MovieEntity> entities = null;

        // The first section whose title equals objectName, ignoring case, wins; for example "new
        // releases" matches "New Releases". Sections with a null title are skipped.
        for (WelcomeObject welcomeObject : data) {
            if (welcomeObject.title != null && welcomeObject.title.equalsIgnoreCase(objectName)) {
                entities = welcomeObject.entities;
                break;
            }
        }
        // A missing or empty section leaves the grid as it was.
        if (entities != null && entities.size() > 0) {
            // The adapter, item layout, column width and column count are set up only on the first
            // non-empty result; later results reattach the same adapter.
            if (mAdapter == null) {
                int itemLayout = mIsPortrait ? R.layout.item_grid_enlarged : R.layout.item_grid_landscape;
                mAdapter = new GridAdapterNew(getActivity(), entities, itemLayout, 6, false);
                // The column count is derived from the adapter's item width, and centerGridView
                // receives the same count and width.
                int columnNum = getColumnsCount(mAdapter.getItemWidth());
                int widthItem = mAdapter.getItemWidth();
                centerGridView(gridView, columnNum, widthItem);
                gridView.setColumnWidth(widthItem);
                gridView.setNumColumns(columnNum);
            }
            gridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<WelcomeObject>> loader) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (gridView != null) {
            // Captures the grid's vertical scroll offset.
            scrollPosition = gridView.getScrollY();
            outState.putInt("scrollPosition", scrollPosition);
            outState.putString(SELECTED_OBJECT, objectName);
            outState.putBoolean(IS_PORTRAIT, mIsPortrait);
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

    @Override
    public void onDestroyView() {
        // Nulling the field after unregistering means a repeated call does not unregister again.
        if (mConfigObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mConfigObserver);
            mConfigObserver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
