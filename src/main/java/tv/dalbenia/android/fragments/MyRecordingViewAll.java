/*
 * Shows every recording in one grid, filled from the RecordingsList delivered by a ContentLoaders
 * loader. The lifecycle mirrors the per-pattern series screen: messages registered between attach
 * and detach force reloads, and each load clears and refills mData, which the adapter shares.
 * Entity selection is delegated to RecordingsList.getEntities, with the flag telling whether the
 * current section is my_recordings. An empty result shows the empty text instead of leaving the
 * screen.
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
import tv.dalbenia.android.api.model.RecordingsList;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.services.AppSettingsService;

public class MyRecordingViewAll
        extends AllAbsFragment
        implements LoaderGroupCallback<Object>, IRefreshable, Handler.Callback, ProjectBaseActivity.FragmentKey {

    public static final String KEY = "recordings_view_all";
    private final boolean recordingRemoved = false;
    /**
     * Backing list of mAdapter; it is refilled in place on every load so notifyDataSetChanged is
     * enough to update the grid.
     */
    private List<MovieEntity> mData;
    private TextView vEmptyText;
    private GridView vGrid;
    private GridAdapterNew mAdapter;
    private ContentLoaders mContentLoader;
    private String mSectionKey;
    /**
     * First visible grid position: restored from saved state, refreshed before each adapter
     * update, reapplied after each load.
     */
    private int scrollPosition;
    /**
     * Holds the most recent result from the pvr list loader.
     */
    private RecordingsList mRecordingsList;
    /**
     * Keeps the forced first load to once per fragment instance without saved state.
     */
    private boolean mAlreadyLoaded;

    public MyRecordingViewAll() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_my_recordings_series, container, false);
    }

    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // at first restore the data from save instance state
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scrollPosition");
        }

        mSectionKey = SL.get(getActivity(), AppSettingsService.class).getLastSectionKey();
        mData = new ArrayList<MovieEntity>();

        vGrid = (GridView) v.findViewById(R.id.grid);
        vGrid.setOnScrollListener(this);
        vEmptyText = (TextView) v.findViewById(R.id.contentMyRecordingsEmpty);
        // The empty message is hidden until a finished load produces no entries.
        vEmptyText.setText(getResources().getString(
                "my_recordings".equals(mSectionKey) ? R.string.empty_my_recordings : R.string.empty_my_recordings));
        vEmptyText.setVisibility(View.GONE);
        vGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MovieEntity m = (MovieEntity) vGrid.getAdapter().getItem(position);
                if (m.isFromLockedChannel()) {
                    ((ProjectBaseActivity)getActivity()).performLockUnlockOperation();
                } else {
                    // The copy lets locked-channel entities be dropped for the detail view while
                    // the grid keeps its full list; the tapped item's index is recomputed in the
                    // copy.
                    List<MovieEntity> data = new ArrayList<MovieEntity>(mData);
                    ParentalControl.removeEntitiesFromLockedChannels(getActivity(), data);
                    ((ProjectBaseActivity) getActivity()).openDetailFragmentTablet(
                            new GridAdapter(getActivity(), data, R.layout.item_grid_enlarged),
                            data.indexOf(m),
                            6,
                            false);
                    FlurryHelper.logEvent("my_recordings-entity-tapped");
                }
            }
        });

        // initialize ContentLoader
        mContentLoader = new ContentLoaders(getActivity(), this);
        // An existing loader with this id is reused, so a recreated view with saved state does not
        // force a reload.
        Loader<Object> loader =
                getLoaderManager().initLoader(R.id.loader_pvr_list, null, mContentLoader);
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
        // Registered here and removed in onDetach, so recording and watching messages only arrive
        // while attached.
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
        // Until the first load has built the adapter, messages are declined (false).
        if (getActivity() == null || !isAdded() || mAdapter == null) {
            return false;
        }
        LoaderManager lm = getLoaderManager();
        if (msg.what == R.id.message_recording_add || msg.what == R.id.message_recording_removed) {
            if (msg.what == R.id.message_recording_removed) {
                // A removal forces a reload and closes the detail fragment.
                lm.initLoader(R.id.loader_pvr_list, null, mContentLoader).forceLoad();
                ((ProjectBaseActivity) getActivity()).closeDetailFragment();
            } else if (msg.what == R.id.message_recording_add) {
                // An add with a null object triggers no reload, only the notify below.
                if (msg.obj != null) {
                    lm.initLoader(R.id.loader_pvr_list, null, mContentLoader).forceLoad();
                }
            }
            mAdapter.notifyDataSetChanged();
        } else if (msg.what == R.id.message_watching_ended) {
            // Watching ended only forces a reload; the grid updates when the load finishes.
            lm.initLoader(R.id.loader_pvr_list, null, mContentLoader).forceLoad();
        }
        return true;
    }

    // --------------- IRefreshable methods ---------------

    public void refresh() {
        // Skipped while offline or detached; the offline layout is then left unchanged.
        if (getActivity() == null || !isAdded() || !ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
            return;
        }
        getView().findViewById(R.id.layoutOffline).setVisibility(View.GONE);
        Loader loader = getLoaderManager().initLoader(R.id.loader_pvr_list, null, mContentLoader);
        if (loader != null){
            loader.forceLoad();
        }
    }

    public void onOffline() {
        if (!isAdded()) {
            return;
        }
        getView().findViewById(R.id.layoutOffline).setVisibility(View.VISIBLE);
    }

    // --------------- LoaderGroupCallback methods ---------------

    public void onLoadGroupFinished(Loader<Object> loader, Object data) {
        // A null result leaves the current grid contents in place.
        if (!isAdded() || data == null) {
            return;
        }
        if (loader.getId() == R.id.loader_pvr_list) {

            // Results for this loader id are expected to be a RecordingsList; any other type would
            // throw ClassCastException.
            mRecordingsList = (RecordingsList)data;

            if (mData != null) {
                mData.clear();
            }
            // getEntities gets true in the my_recordings section and false in every other section.
            mData.addAll(mRecordingsList.getEntities("my_recordings".equals(mSectionKey)));

            // The adapter, column count and column width are set up only on the first load.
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

            // Posted so the selection applies after the grid has handled the data change.
            vGrid.post(new Runnable() {
                public void run() {
                    vGrid.setSelection(scrollPosition);
                }
            });
            // Visibility is set again on every load, so the empty text disappears once entries
            // return.
            vEmptyText.setVisibility(mData.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void onLoaderGroupReset(Loader<Object> loader) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The first visible position is saved so onViewCreated can restore it on recreation.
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
