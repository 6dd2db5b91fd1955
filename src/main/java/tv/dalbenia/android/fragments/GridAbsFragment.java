/*
 * Shows a grid of movie entities whose contents come from a loader keyed by the subclass's loader
 * id. onViewCreated wires up the grid and starts the loader. Results arrive in
 * onLoadGroupFinished, which refills the shared mData list, builds or updates the adapter, sizes
 * and centers the columns, and restores the saved scroll position. refresh restarts the same
 * loader, so a subclass changes what is shown by altering state read in the load callback or in
 * the abstract getters and then calling refresh. Scrolling drives the action bar alpha, and a tap
 * opens a detail view over the grid's unlocked entities.
 */
package tv.dalbenia.android.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.utils.UIUtils;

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

/**
 * Fragment for any grid of movie entities. Loads data, creates the adapter and centers the grid.
 * <p/>
 * You have to implement:
 * <ul>
 * <li>Item layout id</li>
 * <li>Subitem type and type icon visibility</li>
 * <li>Loader id</li>
 * <li>Section tag</li>
 * </ul>
 */
public abstract class GridAbsFragment extends AbsContentFragment implements AbsListView.OnScrollListener, LoaderGroupCallback<List<MovieEntity>>, AdapterView.OnItemClickListener, IRefreshable {

    /**
     * Data source for adapter
     */
    private List<MovieEntity> mData;

    /**
     * Loaders handler for content
     */
    private ContentLoadersForMovies mContentLoader;

    /**
     * Save scroll position in Grid (GridView)
     */
    private int mScrollPosition;

    /**
     * View
     */
    private GridView vGrid;
    /**
     * Shown with a section-specific message when a load yields no entities, and hidden when it
     * yields some.
     */
    private TextView vTxtEmpty;

    /**
     * Adapter
     */
    private GridAdapterNew mAdapter;

    /**
     * Flag for loader
     */
    private boolean mAlreadyLoaded;

    /**
     * Return default layout id
     *
     * @return layout id - integer
     */
    public abstract int getItemLayoutId();

    /**
     * Return subitem type for icon.
     *
     * @return subitem type
     */
    public abstract int getSubitemType();

    /**
     * Return loader id.
     *
     * @return loader id
     */
    public abstract Integer getLoaderId();

    /**
     * Set visibility of live/replay/recording icon. See also {@link #getSubitemType()}
     *
     * @return true if visible, false if invisible
     */
    public abstract boolean isTypeIconVisible();

    /**
     * Return unique section tag for actionbar
     *
     * @return section tag as string
     */
    public abstract String getSectionTag();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the first visible position saved by onSaveInstanceState;
            // onLoadGroupFinished scrolls to it once data is set.
            mScrollPosition = savedInstanceState.getInt("mScrollPosition");
        }
        vGrid = (GridView) view.findViewById(R.id.grid);
        vGrid.setOnScrollListener(this);
        vGrid.setOnItemClickListener(this);

        vTxtEmpty = (TextView) view.findViewById(R.id.txtEmpty);

        // A fresh list is made on each view creation, and the adapter keeps this reference, so
        // later loads clear and refill it in place instead of replacing it.
        mData = new ArrayList<MovieEntity>();

        mContentLoader = new ContentLoadersForMovies(getActivity(), this);
        // initLoader returns the existing loader for this id if one is still alive, so after a
        // rotation its result is delivered again rather than fetched again.
        Loader<List<MovieEntity>> loader = getLoaderManager().initLoader(getLoaderId(), null, mContentLoader);
        // Forces the first fetch only once per fragment instance; mAlreadyLoaded outlives the
        // view, so coming back from the back stack does not reload.
        if (savedInstanceState == null && !mAlreadyLoaded) {
            loader.forceLoad();
            mAlreadyLoaded = true;
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ((ProjectBaseActivity) getActivity()).getActionbarControler().setCustomHome(getSectionTag());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void refresh() {
        if (getActivity() == null) {
            return;
        }
        // Hides the offline banner only when the fragment is attached and a connection exists; the
        // reload below runs either way.
        if (isAdded() && ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
            getView().findViewById(R.id.layoutOffline).setVisibility(View.GONE);
        }
        // restartLoader discards the old loader's data, and forceLoad makes the new one fetch at
        // once.
        getLoaderManager().restartLoader(getLoaderId(), null, mContentLoader).forceLoad();
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The pixel offset from the grid's top is passed on so the action bar can fade as the
        // content scrolls.
        int scrollPositionY = getScrollPosition();
        ((ProjectBaseActivity) getActivity()).getActionbarControler().setAlphaByPosition(scrollPositionY);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    private int getScrollPosition() {
        int scrolly = 0;
        View firstItem = vGrid.getChildAt(0);

        if (firstItem != null && vGrid != null) {
            // Approximates the scrolled distance: with first child top -50, first visible position
            // 6, child height 200 and top padding 10, it gives 50 + 1200 + 10 = 1260.
            scrolly = -firstItem.getTop() + vGrid.getFirstVisiblePosition() * firstItem.getHeight() + vGrid.getPaddingTop();
        }
        return scrolly;
    }

    @Override
    public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
        // Ignores results that arrive after the fragment has been removed, and results from any
        // other loader sharing this callback.
        if (!isAdded()) {
            return;
        }
        if (loader.getId() != getLoaderId()) {
            return;
        }
        if (mData != null) {
            mData.clear();
        }
        // A null result and an empty result both clear the grid and show the empty text.
        if (data != null && data.size() > 0) {
            mData.addAll(data);
            vTxtEmpty.setVisibility(View.GONE);
        } else {
            // no data
            setEmptyTextVisible();
        }
        // The adapter is reused only when the layout id is unchanged; a different layout, as when
        // a subclass switches content type, needs a new adapter with a new item width, column
        // count and padding.
        if (vGrid.getAdapter() != null && getItemLayoutId() == mAdapter.getmLayoutId()) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new GridAdapterNew(getActivity(), mData, getItemLayoutId(), getSubitemType(), isTypeIconVisible());

            // Example: a 1080 px wide display and 300 px items give 1080 / 300 = 3.6, truncated to
            // 3 columns; if centerGridView's metrics also report 1080, the left padding is (1080 -
            // 900) / 2 = 90.
            int columnsCount = getColumnsCount(mAdapter.getItemWidth());
            int itemWidth = mAdapter.getItemWidth();

            centerGridView(columnsCount, itemWidth);

            vGrid.setColumnWidth(itemWidth);
            vGrid.setNumColumns(columnsCount);
            vGrid.setAdapter(mAdapter);
        }

        if (mScrollPosition > 0) {

            // Posted so that the selection runs after the grid has laid out the new data.
            vGrid.post(new Runnable() {
                @Override
                public void run() {
                    vGrid.setSelection(mScrollPosition);
                }
            });
        }
    }

    private void centerGridView(int columnsCount, int itemWidth) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Only the left padding is set from the leftover width; top, right and bottom keep their
        // current values.
        int spaceInDP = displaymetrics.widthPixels - columnsCount * itemWidth;
        int padding = spaceInDP / 2;
        vGrid.setPadding(padding, vGrid.getPaddingTop(), vGrid.getPaddingRight(), vGrid.getPaddingBottom());
    }

    private int getColumnsCount(int itemWidth) {
        return (int) ((float) UIUtils.getDisplayWidth(getActivity()) / itemWidth);
    }

    @Override
    public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {

    }

    /**
     * Each section has special empty text, create string id and call this method.
     * This method set empty string as empty view.
     */
    private void setEmptyTextVisible() {
        // Looks up a string named empty_ plus the section tag, e.g. empty_my_bookmarks;
        // getIdentifier returns 0 when no such string exists, and then the empty text is left
        // unchanged.
        String stringId = "empty_" + getSectionTag();
        int resId = getResources().getIdentifier(stringId, "string", getActivity().getPackageName());
        if (resId > 0) {
            vTxtEmpty.setText(getString(resId));
            vTxtEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MovieEntity m = (MovieEntity) vGrid.getAdapter().getItem(position);
        // A locked entity starts the lock/unlock flow instead of opening details.
        if (m.isFromLockedChannel()) {
            ((ProjectBaseActivity) getActivity()).performLockUnlockOperation();
            return;
        }

        // Works on a copy so that removing locked-channel entities for the detail view leaves the
        // grid's data untouched; the start index is the tapped entity's position in that filtered
        // copy.
        List<MovieEntity> data = new ArrayList<MovieEntity>(mData);
        ParentalControl.removeEntitiesFromLockedChannels(getActivity(), data);

        ((ProjectBaseActivity) getActivity()).openDetailFragmentTablet(new GridAdapter(getActivity(), data, R.layout.item_grid_enlarged),
                data.indexOf(m), 0, false);
        FlurryHelper.logEvent("my_recordings-entity-tapped");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (vGrid != null) {
            // Stores the first visible adapter position, not a pixel offset; onViewCreated reads
            // it back.
            outState.putInt("mScrollPosition", vGrid.getFirstVisiblePosition());
        }
        super.onSaveInstanceState(outState);
    }
}
