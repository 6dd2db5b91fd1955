/*
 * Shows a grid of the recordings that belong to one recording pattern, whose id and name arrive in
 * the fragment arguments. Data comes from a ContentLoadersForMovies loader. Its result reaches
 * onLoadGroupFinished, which filters it and refills mData in place. That same list backs the
 * GridAdapterNew, so each refill only needs notifyDataSetChanged. Between onAttach and onDetach,
 * recording added, recording removed and watching ended messages from GlobalHandlerService force
 * new loads through handleMessage. When a load leaves nothing to show, the fragment navigates back
 * on its own.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.GridAdapter;
import tv.dalbenia.android.adapter.GridAdapterNew;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.util.MovieCollectionsUtils;

public class MyRecordingSeriesFragment
        extends AllAbsFragment
        implements LoaderGroupCallback<List<MovieEntity>>, IRefreshable, Handler.Callback, ProjectBaseActivity.FragmentKey {

    public static final String KEY = "recordings_series";
    private final boolean recordingRemoved = false;
    /**
     * List shared with mAdapter: each load clears and refills it instead of replacing it, so the
     * adapter built on the first load keeps pointing at current content.
     */
    private List<MovieEntity> mData;
    private TextView vEmptyText;
    private GridView vGrid;
    private GridAdapterNew mAdapter;
    /**
     * Stays -1 when the argument is missing; the load filter compares each entity's pattern ids
     * against this value.
     */
    private int mPvrPatternId = -1;
    private String mPvrPatternName;
    private ContentLoadersForMovies mContentLoader;
    private String mSectionKey;
    /**
     * First visible grid position: read from saved state, captured again before each adapter
     * refresh, and applied after every load.
     */
    private int scrollPosition;

    /**
     * Keeps the forced first load to once per fragment instance when there is no saved state.
     */
    private boolean mAlreadyLoaded;

    public MyRecordingSeriesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_my_recordings_series, container, false);
    }

    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // the pattern id and name come from the arguments, which are kept across recreation
        mPvrPatternId = getArguments().getInt("pvrPatternId", -1);
        mPvrPatternName = getArguments().getString("pvrPatternName");
        // on restore the scroll position is read back from the saved instance state
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scrollPosition");
        }

        // The section key picks both the empty text and which recording states the load filter
        // accepts.
        mSectionKey = SL.get(getActivity(), AppSettingsService.class).getLastSectionKey();
        mData = new ArrayList<MovieEntity>();

        // prepare GridView
        vGrid = (GridView) v.findViewById(R.id.grid);
        vGrid.setOnScrollListener(this);
        vEmptyText = (TextView) v.findViewById(R.id.contentMyRecordingsEmpty);
        // Both empty strings are formatted with the pattern name as their argument.
        vEmptyText.setText(getResources().getString(
                "my_recordings".equals(mSectionKey) ? R.string.empty_my_recordings_series
                        : R.string.empty_my_recordings_series_plan, mPvrPatternName));
        vEmptyText.setVisibility(View.GONE);
        vGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MovieEntity m = (MovieEntity) vGrid.getAdapter().getItem(position);
                if (m.isFromLockedChannel()) {
                    ((ProjectBaseActivity)getActivity()).performLockUnlockOperation();
                } else {
                    // open the detail of the tapped entity, without entities from locked channels
                    List<MovieEntity> data = new ArrayList<MovieEntity>(mData);
                    ParentalControl.removeEntitiesFromLockedChannels(getActivity(), data);
                    ((ProjectBaseActivity)getActivity()).openDetailFragmentTablet(
                            new GridAdapter(getActivity(), data, R.layout.item_grid_enlarged),
                            data.indexOf(m),
                            6,
                            false);
                    FlurryHelper.logEvent("my_recordings-entity-tapped");
                }
            }
        });

        // initialize ContentLoader
        mContentLoader = new ContentLoadersForMovies(getActivity(), this);
        // initLoader reuses an existing loader with this id, so on recreation or with saved state
        // no forced reload happens here.
        Loader<List<MovieEntity>> loader =
                getLoaderManager().initLoader(R.id.loader_my_recordings, null, mContentLoader);
        if(savedInstanceState == null && !mAlreadyLoaded) {
            loader.forceLoad();
            mAlreadyLoaded = true;
        }

        // Connectivity
        getView().findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                SL.get(getActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id.message_connectivity_online);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Listeners live from onAttach to onDetach, so messages only reach this fragment while it
        // is attached.
        final GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        gh.addListener(R.id.message_recording_add, this);
        gh.addListener(R.id.message_recording_removed, this);
        gh.addListener(R.id.message_watching_ended, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        final GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
        gh.removeListener(R.id.message_recording_add, this);
        gh.removeListener(R.id.message_recording_removed, this);
        gh.removeListener(R.id.message_watching_ended, this);
    }

    public boolean handleMessage(Message msg) {
        // Before the first load has created the adapter, or when detached, the message is left
        // unhandled (false).
        if (getActivity() == null || !isAdded() || mAdapter == null) {
            return false;
        }
        LoaderManager lm = getLoaderManager();
        if (msg.what == R.id.message_recording_add || msg.what == R.id.message_recording_removed) {
            if (msg.what == R.id.message_recording_removed) {
                // A removal forces a reload and also closes the detail fragment.
                lm.initLoader(R.id.loader_my_recordings, null, mContentLoader).forceLoad();
                ((ProjectBaseActivity) getActivity()).closeDetailFragment();
            } else if (msg.what == R.id.message_recording_add) {
                // An add message with no object causes no reload, only the notifyDataSetChanged
                // below.
                if (msg.obj != null) {
                    lm.initLoader(R.id.loader_my_recordings, null, mContentLoader).forceLoad();
                    MovieCollectionsUtils.sortByStartTimestamp(mData);
                }
            }
            mAdapter.notifyDataSetChanged();
        } else if (msg.what == R.id.message_watching_ended) {
            // Watching ended forces a reload without notifying the adapter here; the refresh
            // happens when the load finishes.
            lm.initLoader(R.id.loader_my_recordings, null, mContentLoader).forceLoad();
        }
        return true;
    }

    // --------------- IRefreshable methods ---------------

    public void refresh() {
        // When offline or detached, nothing changes and the offline layout keeps whatever state it
        // has.
        if (getActivity() == null || !isAdded() || !ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
            return;
        }
        getView().findViewById(R.id.layoutOffline).setVisibility(View.GONE);
        Loader loader = getLoaderManager().initLoader(R.id.loader_my_recordings, null, mContentLoader);
        if (loader != null){
            loader.forceLoad();
        }
    }

    public void onOffline() {
        if (!isAdded()) {
            return;
        }
        // onOffline only shows the offline layout; the grid and its data stay as they are.
        getView().findViewById(R.id.layoutOffline).setVisibility(View.VISIBLE);
    }

    // --------------- LoaderGroupCallback methods ---------------

    public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
        // A null result is ignored, so the previous list stays on screen.
        if (!isAdded() || data == null) {
            return;
        }
        if (loader.getId() == R.id.loader_my_recordings) {
            // The parental filter works on the loader's own list before any entity is copied into
            // mData.
            ParentalControl.filterEntitiesSimple(getActivity(), data);

            if (mData != null) {
                mData.clear();
            }

            boolean recorded = "my_recordings".equals(mSectionKey);
            for (MovieEntity e : data) {
                // Keeps entities that have at least one pattern and the right state: DONE in the
                // my_recordings section, NEW or RUNNING elsewhere. For example, with mPvrPatternId
                // 7, a DONE entity with patterns [3, 7] is kept in my_recordings, but is skipped
                // there if its state is NEW.
                if (e.pvrPatterns != null && e.pvrPatterns.size() > 0 &&
                        (recorded
                                ? MovieEntity.RECORDING_STATE_DONE.equals(e.recordingState)
                                : (MovieEntity.RECORDING_STATE_NEW.equals(e.recordingState)
                                        || MovieEntity.RECORDING_STATE_RUNNING.equals(e.recordingState)))) {
                    // An entity is added once per matching id, so a pattern id listed twice adds
                    // the entity twice.
                    for (int pvrPatternId : e.pvrPatterns) {
                        // add only entities with specific patternId
                        if (pvrPatternId == mPvrPatternId) {
                            mData.add(e);
                        }
                    }
                }
            }

            // The adapter and column layout are set up only on the first delivered load; later
            // loads reuse them.
            if (vGrid.getAdapter() == null) {
                // initialize Adapter
                int layout = (getResources().getBoolean(R.bool.behavior_landscapeCoverInEpgSections)) ?
                        R.layout.item_grid_landscape:
                        R.layout.item_grid_enlarged;

                mAdapter = new GridAdapterNew(
                        getActivity(),
                        mData,
                        layout,
                        1,
                        false);

                // center GridView
                int columnsCount = getColumnsCount(mAdapter.getItemWidth());
                int itemWidth    = mAdapter.getItemWidth();

                centerGridView(vGrid, columnsCount, itemWidth);
                vGrid.setColumnWidth(itemWidth);
                vGrid.setNumColumns(columnsCount);
                vGrid.setAdapter(mAdapter);
            } else {
                // update Adapter
                scrollPosition = vGrid.getFirstVisiblePosition();
                mAdapter.notifyDataSetChanged();
            }

            // Posting defers the selection until the grid has processed the data change; without
            // it the scroll could be reset.
            vGrid.post(new Runnable() {
                public void run() {
                    vGrid.setSelection(scrollPosition);
                }
            });

            // if there is no data left, go back automatically
            if (mData.size() == 0) {
                // The Handler uses the current thread's looper, so goBack runs after this callback
                // returns, and only if an activity is still attached.
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        if (msg.what == 1 && getActivity() != null) {
                            ((ProjectBaseActivity)getActivity()).goBack();
                        }
                    }
                };
                handler.sendEmptyMessage(1);
            }
        }
    }

    public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The first visible position is saved so onViewCreated can scroll back to it on restore.
        outState.putInt("scrollPosition", vGrid.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public AbsListView getContentView() {
        return vGrid;
    }
}
