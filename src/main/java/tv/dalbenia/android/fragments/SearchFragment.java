/*
 * Runs a searchable catalogue screen. It sends free text, selected facet values and an optional
 * start-time range to the server API through a loader, shows the results in a grid, and passes
 * facet counts to a refine fragment. Input comes from the action-bar search field, from facet
 * checkboxes and from global handler messages that set the calendar range. Each of these paths
 * updates the shared fields and then calls refreshSearch, which merges the date range into the
 * selected values and restarts the search loader. onLoadFinished filters and adjusts the entities,
 * rebuilds the facet counts and refreshes the grid. Search state is saved to the instance state
 * and restored in onCreate.
 */
package tv.dalbenia.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseSinglePaneActivity;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;
import eu.inmite.android.widgets.FooterableGridView;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.GridAdapter;
import tv.dalbenia.android.adapter.GridAdapterNew;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MoviesListEntity;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoadersForMovies;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;

/**
 * Loader callbacks serve both the search loader and the genres loader. Handler.Callback receives
 * global app messages. LoaderGroupCallback receives the recordings list that
 * ContentLoadersForMovies loads.
 */
public class SearchFragment extends AbsContentFragment implements LoaderManager.LoaderCallbacks<Object>,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, Handler.Callback,
        LoaderGroupCallback<List<MovieEntity>> {

    /**
     * Argument key that loadSearchBundle reads to prefill the query text when the fragment is
     * opened with arguments.
     */
    public static final String SEARCH_TEXT_KEY = "search_text";
    /**
     * Used both as a saved-state key for dateFrom and as a pseudo facet name that onLoadFinished
     * adds to mFacetFields with null counts.
     */
    public static final String FACET_FROM = "from";
    public static final String FACET_TO = "to";
    /**
     * Compared with msg.arg2 in the calendar messages to decide which end of the date range a
     * message sets.
     */
    public static final int REQUEST_FROM = 0;
    public static final int REQUEST_TO = 1;

    /**
     * Every search asks the server for the first page of at most mReturnedItemsCount items. The
     * same size is passed to the footer's item count.
     */
    private final int mOffset = 0;
    private final int mReturnedItemsCount = 200;

    /**
     * Set by replaceFacetDashboard, or found in onLoadFinished through the activity's current
     * fragment tag. It receives updateState with the rebuilt facet counts after each search.
     */
    private SearchRefineFragment mRefineFragment;

    private GridView vGrid;

    private ProgressBar vContentProgressBar;
    private FooterableGridView mFooterableGridView;

    private GridAdapterNew mAdapter;
    private ContentLoadersForMovies mContentLoader;
    /**
     * The last non-null search result. It stays null until the first successful load, and
     * refreshSearch empties its entity list before each forced reload.
     */
    private MoviesListEntity mData;
    /**
     * Genre id to name map from the genres loader. While it is null, translateGenre falls back to
     * the plain number.
     */
    private SparseArray<String> mGenres;

    /**
     * The search criteria below are read in the background by the search loader when it runs, not
     * copied when it is created.
     */
    private String mSearchText;
    private boolean mOrderByRating;
    private boolean mSearchOnlyNew;

    /**
     * Copied from mActiveFacetName each time a load finishes.
     */
    private String mLastFacetName;
    /**
     * The facet that was active at the last checkbox toggle. It is compared with mActiveFacetName
     * to decide when to snapshot mFacetFieldsWithoutLast.
     */
    private String mPrevFacetName;
    /**
     * The facet whose values the user is currently editing. Its checkbox toggles are stored under
     * this name in mFacetSelectedFieldsValues.
     */
    private String mActiveFacetName;

    // comming from BE
    private LinkedHashMap<String, Map<String, Integer>> mFacetFields;
    /**
     * Facet counts from the first search result this fragment receives, or from saved state. They
     * are assigned only while the field is null, and onLoadFinished uses them to zero-fill values
     * that have dropped out of a filtered response.
     */
    private LinkedHashMap<String, Map<String, Integer>> mFacetFieldsNoFiltres;
    /**
     * Facet counts captured before a filter on a newly chosen facet is applied. This lets that
     * facet keep listing its other options after the user narrows it.
     */
    private LinkedHashMap<String, Map<String, Integer>> mFacetFieldsWithoutLast;
    /**
     * Selected values per facet name, plus the range entry under "field.startTimestamp". It is the
     * map sent to the server, and after each load it is replaced by the server's echo.
     */
    private HashMap<String, HashSet<String>> mFacetSelectedFieldsValues;

    /**
     * "*" marks an open end. Otherwise the value is a millisecond timestamp string set by the
     * calendar messages or setFrom/setTo.
     */
    private String dateFrom = "*";
    private String dateTo = "*";

    private EditText vSearchField;
    private TextView emptySearch;

    /**
     * Set when saved facet state cannot be restored. onViewCreated then runs a fresh search and
     * clears the flag.
     */
    private boolean forcedReload = false;

    /**
     * A new watcher is created on every registration, so always remove the current instance before
     * replacing it.
     */
    private TextWatcher textWatcher;
    private Handler.Callback mParentalLockChangedCallback;

    private GlobalHandlerService globalHandlerService;

    private TextView menuTotalCount;

    /**
     * Zero means no finished recording is known yet. While it stays zero, each search result
     * starts the recordings loader again.
     */
    private long oldestPvrTimestamp = 0;

    /**
     * Grid position that setSelection restores. It is saved in the instance state and updated
     * before refreshes triggered by messages.
     */
    private int scrollPosition = 0;

    /**
     * Whether the facet dashboard is shown. It survives recreation, and onViewCreated and
     * onCreateOptionsMenu reopen the dashboard from it.
     */
    public boolean facetDashboardOpened = false;

    /**
     * Holds the result of openFacetDashboard(false), so the reopen attempt is repeated until it
     * succeeds.
     */
    public boolean isFacetDashboardInitialized = false;

    private MenuItem menuItemFilter;
    private MenuItem menuItemReset;

    private final List<MovieEntity> mEntities = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps the soft keyboard hidden when the screen opens, even though the search field sits
        // in the action bar.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (savedInstanceState != null) {
            dateFrom = savedInstanceState.getString(FACET_FROM);
            dateTo = savedInstanceState.getString(FACET_TO);

            mActiveFacetName = savedInstanceState.getString("mActiveFacetName");
            mPrevFacetName = savedInstanceState.getString("mPrevFacetName");

            mSearchText = savedInstanceState.getString("searchText");
            scrollPosition = savedInstanceState.getInt("scrollPosition");

            facetDashboardOpened = savedInstanceState.getBoolean("facetDashboardOpened");

            // The instanceof test also fails when the key is missing, because getSerializable then
            // returns null. In both cases a reload is forced and the field keeps its old value.
            Serializable s = savedInstanceState.getSerializable("facetSelectedFieldsValues");
            if (s instanceof HashMap) // WA => Java-7 need (HashMap<String, HashSet<String>>)
                mFacetSelectedFieldsValues = (HashMap<String, HashSet<String>>) s;
            else
                forcedReload = true;

            Serializable s1 = savedInstanceState.getSerializable("mFacetFieldsNoFiltres");
            if (s1 instanceof LinkedHashMap) // WA => Java-7 need (LinkedHashMap<String, Map<String, Integer>>)
                mFacetFieldsNoFiltres = (LinkedHashMap<String, Map<String, Integer>>) s1;
            else
                forcedReload = true;

            // This cast checks only the raw LinkedHashMap type. A missing value casts as null
            // without an exception, while a value of another class throws and forces a reload.
            Serializable s2 = savedInstanceState.getSerializable("mFacetFieldsWithoutLast");
            try {
                mFacetFieldsWithoutLast = (LinkedHashMap<String, Map<String, Integer>>) s2;
            } catch (Exception e) {
                forcedReload = true;
            }
        }

        // Passes this fragment as the group callback, so recordings loaded with
        // R.id.loader_my_recordings arrive in onLoadGroupFinished.
        mContentLoader = new ContentLoadersForMovies(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        DebugLog.v("SearchFragment.onViewCreated()");
        super.onViewCreated(v, savedInstanceState);

        vContentProgressBar = (ProgressBar) v.findViewById(R.id.content_progress_bar);

        mFooterableGridView = (FooterableGridView) v.findViewById(R.id.footarableGrid);
        vGrid = mFooterableGridView.getGridView();
        // Runs before layout, when the root view's width may still be zero. In that case
        // centerGridView falls back to the display width.
        centerGridView();
        emptySearch = (TextView) v.findViewById(R.id.contentSearchEmpty);
        emptySearch.setVisibility(View.GONE);

        // Dragging the grid closes any open detail and the facet dashboard. Returning false lets
        // the grid still handle the touch and scroll.
        vGrid.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    ((ProjectBaseActivity) getActivity()).closeDetailFragment();
                    ((ProjectBaseActivity) getActivity()).closeFacetDashboard();
                }
                return false;
            }
        });

        // Records the current grid position when the parental lock changes, so later setSelection
        // calls return to the same place.
        mParentalLockChangedCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isAdded()) {
                    scrollPosition = getFirstVisiblePosition();
                }
                return false;
            }
        };
        SL.get(getActivity(), GlobalHandlerService.class)
                .addListener(R.id.message_parental_control_lock_changed, mParentalLockChangedCallback);

        // On first creation, arguments prefill the criteria. Without arguments, a result held by
        // this same instance is shown again; otherwise a search starts.
        if (savedInstanceState == null) {
            Bundle searchBundle = getArguments();
            if (searchBundle != null)
                loadSearchBundle(searchBundle);
            else {
                if (mData == null)
                    refreshSearch(true, true);
                else {
                    updateMovieList();
                }
            }
        } else {
            // After recreation, initLoader reconnects to the existing search loader so its last
            // result is delivered again instead of searching anew.
            getLoaderManager().initLoader(R.id.loader_search, null, this);
            if (forcedReload) {
                refreshSearch(true, true);
                forcedReload = false;
            }
        }


        // Genres are loaded once per view so that facet values of type genre can be shown by name.
        getLoaderManager().initLoader(R.id.loader_genres, null, this);

        // Hands the current criteria to a new refine fragment. It must run after the saved state
        // has been restored above.
        replaceFacetDashboard();

        // Reopens the dashboard if it was open before recreation. If it cannot be opened yet,
        // onCreateOptionsMenu tries again.
        if (facetDashboardOpened && !isFacetDashboardInitialized)
            isFacetDashboardInitialized = ((ProjectBaseActivity) getActivity()).openFacetDashboard(false);
    }

    @Override
    public void refresh() {
        // force update when offline ended
        if (isAdded()) {
            // Hides the offline banner once a connection is available again. The search below runs
            // in every case.
            if (ConnectivityChangeReceiver.isConnectionAvailable(getActivity()))
                getView().findViewById(R.id.layoutOffline).setVisibility(View.GONE);
        }
        refreshSearch(true, true);
    }

    /**
     * Works out how many whole items fit across and pads the grid so the block of items is
     * centred. For example, items 300 wide on a 1080-pixel display with a zero-width view give 3
     * columns and a left padding of (1080 - 900) / 2 = 90.
     */
    private void centerGridView() {
        int gridItemWidth = SL.get(getActivity(), AppSettingsService.class).getGridItemWidth();
        // Integer division: a view narrower than one item gives zero columns, and the display
        // width is used instead.
        int columnsInGridTemp = getView().getWidth() / gridItemWidth;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        if (columnsInGridTemp == 0) {
            columnsInGridTemp = Math.max(1, displaymetrics.widthPixels / gridItemWidth);
        }
        int columnsInGrid = columnsInGridTemp;
        // Padding is always measured against the display width, even when the column count came
        // from the view width.
        int padding = (displaymetrics.widthPixels - columnsInGrid * gridItemWidth) / 2;
        vGrid.setPadding(padding, (int) getResources().getDimension(R.dimen.search_grid_padding_top), 0, 0);
    }

    private void registerTextWatcher() {
        // Only before and after events are handled. Each finished edit stores the text and starts
        // a new search, so a search runs on every keystroke.
        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Closes the open facet detail before the query changes, because its counts will
                // no longer match.
                if (mRefineFragment != null && mRefineFragment.isFacetDetailOpened()) {
                    mRefineFragment.closeFacetDetail();
                }

                if (getActivity() != null && ((ProjectBaseActivity) getActivity()).isDetailOpened()) {
                    // The detail is closed through closeDetailHandler, so it happens after this
                    // text callback returns rather than during it.
                    closeDetailHandler.sendEmptyMessage(R.id.message_close_detail);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                mSearchText = s.toString();
                DebugLog.d("SearchFragment.afterTextChanged() - search field updated:" + mSearchText);
                refreshSearch(true, true);
            }
        };
    }

    /**
     * Removes the watcher so setText does not start a search, then attaches a new watcher. It does
     * nothing until setSearchAB has created the field.
     */
    public void setSearchTextWithoutTextWatcher(String text) {
        if (vSearchField != null) {
            vSearchField.removeTextChangedListener(textWatcher);
            vSearchField.setText(text);
            registerTextWatcher();
            vSearchField.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Reads optional facet values and text from the fragment arguments. Search criteria are
     * updated only when at least one of them is present.
     */
    private void loadSearchBundle(Bundle bundle) {
        boolean updateSearchCriteria = false;
        boolean orderByRating = false;
        HashMap<String, HashSet<String>> keyValues = (HashMap<String, HashSet<String>>) bundle
                .getSerializable("facetSelectedFieldsValues");
        if (keyValues != null) {
            mFacetSelectedFieldsValues = keyValues;
            // Any "sortField" entry among the passed values switches ordering by rating on; its
            // content is not read.
            if (keyValues.get("sortField") != null)
                orderByRating = true;
            updateSearchCriteria = true;
        }

        String searchedText = "";
        // Empty or missing text leaves mSearchText unchanged and passes "" to
        // updateSearchCriteria.
        if (!TextUtils.isEmpty(bundle.getString(SEARCH_TEXT_KEY))) {
            searchedText = bundle.getString(SEARCH_TEXT_KEY);
            mSearchText = searchedText;
            updateSearchCriteria = true;
        }

        if (updateSearchCriteria) {
            updateSearchCriteria(mLastFacetName, searchedText, orderByRating, false, mFacetSelectedFieldsValues,
                    true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads. mFacetFields is not saved, because the
        // next load rebuilds it.
        outState.putInt("scrollPosition", getFirstVisiblePosition());
        outState.putString("searchText", mSearchText);
        outState.putString(FACET_FROM, dateFrom);
        outState.putString(FACET_TO, dateTo);

        outState.putString("mPrevFacetName", mPrevFacetName);
        outState.putString("mActiveFacetName", mActiveFacetName);

        outState.putSerializable("facetSelectedFieldsValues", mFacetSelectedFieldsValues);
        outState.putSerializable("mFacetFieldsNoFiltres", mFacetFieldsNoFiltres);
        outState.putSerializable("mFacetFieldsWithoutLast", mFacetFieldsWithoutLast);

        outState.putBoolean("facetDashboardOpened", facetDashboardOpened);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        DebugLog.v("SearchFragment.onStart()");
        super.onStart();
        // The click listener is rebuilt on each start because it depends on the activity.
        AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Works on a copy of the results with locked-channel entries removed. The detail
                // adapter's list can therefore differ from the grid's, and the start index is
                // looked up with indexOf.
                List<MovieEntity> data = new ArrayList<>(mData.getEntities());
                AppSettingsService prefs = SL.get(getActivity(), AppSettingsService.class);
                // filter entities by locked channels
                ParentalControl.removeEntitiesFromLockedChannels(getActivity(), data);

                MovieEntity m = (MovieEntity) vGrid.getAdapter().getItem(position);
                if (m != null) {
                    ((ProjectBaseActivity) getActivity()).closeFacetDashboard();
                    // While the parental lock is on, tapping a locked-channel item asks for
                    // unlocking instead of opening the detail.
                    if (m.isFromLockedChannel() && prefs.isParentalLockLocked()) {
                        ((ProjectBaseActivity) getActivity()).performLockUnlockOperation();
                    } else {
                        BaseAdapter adapter = new GridAdapter(getActivity(), data, R.layout.item_grid);
                        // I need to tell detail adapter from which position to start (as the entries differ)
                        ((ProjectBaseActivity) getActivity()).openDetailFragment(adapter, data.indexOf(m),
                                Integer.valueOf(1));
                    }
                    Map<String, String> flurryParams = new HashMap<>();
                    flurryParams.put("type", m.type);
                    FlurryHelper.logEvent("search-grid-tapped", flurryParams);
                }
                closeSoftKeyBoard();
            }
        };

        vGrid.setOnItemClickListener(mClickListener);
        // Every start reloads the search, so returning to the screen always shows fresh results.
        refreshSearch(true, true);
    }

    @Override
    public void onResume() {
        DebugLog.v("SearchFragment.onResume()");
        super.onResume();
    }

    /**
     * With dateEnable, the date range is merged into the selected values first. forceLoad empties
     * the shown entities so stale results vanish while the new search runs.
     */
    private void refreshSearch(boolean dateEnable, boolean forceLoad) {
        FragmentActivity activity = getActivity();
        // Without an activity nothing is loaded. Criteria changed meanwhile are kept in the fields
        // and used by the next refresh.
        if (activity != null) {
            DebugLog.d("refresh search", String.valueOf(forcedReload) + "/"
                    + String.valueOf(forceLoad));
            if (dateEnable)
                addFromToDates();
            if (forceLoad) {
                if (mAdapter != null && mData != null) {
                    mData.clearEntities();
                    mAdapter.notifyDataSetChanged();
                }
                // restartLoader drops the previous search loader and builds a new one through
                // onCreateLoader, which reads the current fields.
                getLoaderManager().restartLoader(R.id.loader_search, null, this).forceLoad();
            }
            else
                getLoaderManager().restartLoader(R.id.loader_search, null, this);
        }
    }

    /**
     * Replaces all criteria and starts a forced search. The map is stored by reference, so later
     * checkbox toggles and date merges change the caller's map too.
     */
    public void updateSearchCriteria(String activeFacetName, String searchText, boolean orderByRating,
            boolean searchOnlyNew, HashMap<String, HashSet<String>> facetSelectedFieldsValues, boolean dateEnable) {
        mSearchText = searchText;
        mOrderByRating = orderByRating;
        mSearchOnlyNew = searchOnlyNew;
        mActiveFacetName = activeFacetName;

        mFacetSelectedFieldsValues = facetSelectedFieldsValues;
        refreshSearch(true, true);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        AppAsyncTaskLoader loader = null;
        // The empty prompt or the progress bar is updated on the main thread when the loader is
        // created, before any background work starts.
        if (id == R.id.loader_search) {

            // keep loader progress but hide progressbar
            if (isSelectedFieldEmpty() && TextUtils.isEmpty(mSearchText)) {
                emptySearch.setText(getResources().getString(R.string.search_empty_request));
                emptySearch.setVisibility(View.VISIBLE);
                vContentProgressBar.setVisibility(View.GONE);
            } else {
                emptySearch.setVisibility(View.GONE);
                vContentProgressBar.setVisibility(View.VISIBLE);
            }
            loader = new AppAsyncTaskLoader<Object>(getActivity()) {
                @Override
                public MoviesListEntity loadInBackgroundImpl() {
                    MoviesListEntity searchResult = null;
                    try {
                        DebugLog.d("SearchFragment.onCreateLoader() - start search:" + mSearchText);
                        // An ApiException is logged and turns into a null result. onLoadFinished
                        // then detaches the grid adapter.
                        searchResult = SL.get(getContext(), ServerApiService.class).getSearchResult(mSearchText,
                                mFacetSelectedFieldsValues, mSearchOnlyNew, mOrderByRating, mOffset,
                                mReturnedItemsCount);

                    } catch (ApiException e) {
                        DebugLog.w("SearchFragment load data failed:" + e.getClass().getSimpleName());
                    }
                    return searchResult;
                }
            };
        } else if (id == R.id.loader_genres) {
            loader = new AppAsyncTaskLoader<Object>(getActivity()) {
                @Override
                public SparseArray<String> loadInBackgroundImpl() {
                    SparseArray<String> entitiesGenres = null;
                    try {
                        // A failed genre load leaves mGenres null, so genre facets fall back to
                        // their numbers.
                        entitiesGenres = SL.get(getContext(), ServerApiService.class).getEntitiesGenres();

                    } catch (ApiException e) {
                        DebugLog.e("Library Fragment: load genres failed:" + e.getClass().getSimpleName());
                    }
                    return entitiesGenres;
                }
            };
        }
        // Ids other than the two handled here return null.
        return loader;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader<Object> loader, Object result) {
        if (isAdded()) {
            // Every finished load, search or genres, copies the active facet name here.
            mLastFacetName = mActiveFacetName;
            if (loader.getId() == R.id.loader_search) {
                vContentProgressBar.setVisibility(View.GONE);
                if (result != null) {
                    MoviesListEntity data = (MoviesListEntity) result;
                    if (getActivity() != null) {
                        List<MovieEntity> entities = data.getEntities();
                        // Applies parental filtering to the response's own list before it is
                        // stored in mData.
                        ParentalControl.filterEntitiesSimple(getActivity(), entities);

                        Iterator<MovieEntity> iter = entities.iterator();
                        while (iter.hasNext()) {
                            MovieEntity e = iter.next();
                            // A PVR program's start moves later by its channel's epgStartOverlap.
                            // For example, a start of 1000 with an overlap of 300 becomes 1300.
                            // Unknown channels are left unchanged.
                            if (e.isPvrProgram()) {
                                // for pvr we must adjust startTimestamp
                                Channel ch = SL.get(getActivity(), ChannelInfoService.class).getChannel(e.channelKey);
                                if (ch != null)
                                    e.startTimestamp += ch.epgStartOverlap;
                            }
                        }
                        data.setEntities(entities);
                    }
                    mData = data;
                    // Only the first non-null result fills the snapshot, unless one was restored
                    // from saved state.
                    if (mFacetFieldsNoFiltres == null) {
                        mFacetFieldsNoFiltres = data.getSelectedFacetFields();
                    }

                    mFacetFields = new LinkedHashMap<String, Map<String, Integer>>(data.getSelectedFacetFields().size());
                    // Only facets the server lists as available and that have at least one count
                    // are added, in the server's order.
                    for (String facet : data.getAvailableFacetFields()) {
                        if (data.getSelectedFacetFields().get(facet) != null
                                && ((Map) data.getSelectedFacetFields().get(facet)).size() != 0) {
                            // For the facet last toggled, if it still has selected values, the
                            // counts from before its own filter are shown. This way its options do
                            // not shrink to just the chosen ones.
                            if (mPrevFacetName != null && mPrevFacetName.equals(facet)
                                    && mFacetFieldsWithoutLast != null
                                    && data.getSelectedFacetFieldsValues().containsKey(facet))
                                mFacetFields.put(facet, mFacetFieldsWithoutLast.get(facet));
                            else
                                mFacetFields.put(facet, data.getSelectedFacetFields().get(facet));
                            // A facet that was absent from the first unfiltered result has no
                            // entry in mFacetFieldsNoFiltres and keeps its current counts.
                            Map<String, Integer> noFiltres = mFacetFieldsNoFiltres.get(facet);
                            // Adds every value known from the unfiltered snapshot that is missing
                            // here, with a count of 0. For example, a snapshot {1:10, 2:5} and a
                            // response {1:10} give {1:10, 2:0}.
                            if (noFiltres != null) {
                                for (Map.Entry<String, Integer> entry : noFiltres.entrySet()) {
                                    if (!mFacetFields.get(facet).containsKey(entry.getKey()))
                                        mFacetFields.get(facet).put(entry.getKey(), 0);
                                }
                            }
                            // When this facet is the only one with selected values, its full
                            // unfiltered counts replace the zero-filled ones, so the {1:10, 2:0}
                            // above shows as {1:10, 2:5}.
                            if (noFiltres != null && data.getSelectedFacetFieldsValues().size() == 1
                                    && data.getSelectedFacetFieldsValues().get(facet) != null) {
                                mFacetFields.put(facet, mFacetFieldsNoFiltres.get(facet));
                            }
                        }
                    }
                    // When the server allows sorting by startTimestamp, from and to pseudo facets
                    // with null counts are added. LinkedHashMap keeps them after the real facets.
                    String[] availableSortFields = data.getAvailableSortFields();
                    for (String s : availableSortFields) {
                        if (s.equals("startTimestamp")) {
                            mFacetFields.put(FACET_FROM, null);
                            mFacetFields.put(FACET_TO, null);
                        }
                    }

                    // The server's echo of the selected values becomes the local map. Edits made
                    // while the load ran are replaced.
                    mFacetSelectedFieldsValues = data.getSelectedFacetFieldsValues();

                    if (mRefineFragment != null)
                        mRefineFragment
                                .updateState(mFacetFields, mFacetSelectedFieldsValues, data.totalCount);
                    else {
                        // The refine fragment may have been created by the activity rather than by
                        // replaceFacetDashboard, so it is looked up by tag here.
                        if (getActivity() != null
                                && ((BaseSinglePaneActivity) getActivity()).getCurrentFragmentByTag() instanceof SearchRefineFragment) {
                            mRefineFragment = (SearchRefineFragment) ((BaseSinglePaneActivity) getActivity())
                                    .getCurrentFragmentByTag();
                            if (mRefineFragment != null)
                                mRefineFragment.updateState(mFacetFields, mFacetSelectedFieldsValues,
                                        data.totalCount);
                        }
                    }

                    // Only normal users load recordings. initLoader reuses the same loader across
                    // results, and forceLoad runs it again each time.
                    if (oldestPvrTimestamp == 0 && getActivity() != null) {
                        if (SL.get(getActivity(), AppSettingsService.class).isNormalUser()) {
                            getLoaderManager().initLoader(R.id.loader_my_recordings, null, mContentLoader)
                                    .forceLoad();
                        }
                    }
                }
                // A null result removes the adapter, so the next successful load creates a new
                // GridAdapterNew.
                if (isAdded()) {
                    if (result != null) {
                        updateUI();
                    } else {
                        vGrid.setAdapter(null);
                        mAdapter = null;
                    }
                }
            }
            if (loader.getId() == R.id.loader_genres) {
                SparseArray<String> genres = (SparseArray<String>) result;
                mGenres = genres;
            }
            // Restores the saved position after both search and genres loads.
            setSelection(scrollPosition);

        }
    }

    /**
     * Chooses one of three states: a prompt when nothing was asked for, an empty message when the
     * server found zero items, or the grid with results.
     */
    private void updateUI() {
        final MoviesListEntity data = mData;
        DebugLog.d("SearchFragment.onLoadFinished() - update adapter");
        if (isSelectedFieldEmpty() && TextUtils.isEmpty(mSearchText)) {
            mFooterableGridView.setVisibility(View.GONE);
            emptySearch.setText(getResources().getString(R.string.search_empty_request));
            emptySearch.setVisibility(View.VISIBLE);
            setTotalCountVisibility(false);
        } else {
            if (data.totalCount == 0) {
                mFooterableGridView.setVisibility(View.GONE);
                emptySearch.setText(getResources().getString(R.string.empty_search));
                emptySearch.setVisibility(View.VISIBLE);
                setTotalCountVisibility(true);
            } else {
                mFooterableGridView.setVisibility(View.VISIBLE);
                emptySearch.setVisibility(View.GONE);
                // The footer receives the shown entity count, the page size and the server total.
                mFooterableGridView.setItemCount(data.getEntities().size(), mReturnedItemsCount, data.totalCount);
                setTotalCountVisibility(true);
                updateMovieList();
            }
        }

        DebugLog.d("SearchFragmentSearchFragment - selected faset values:" + mFacetSelectedFieldsValues.toString());
        // Formats with the default locale's grouping, so 12345 shows as "12,345" in an English
        // locale.
        setTotalCount(NumberFormat.getInstance().format(data.totalCount));
    }

    /**
     * A map holding only a null key counts as empty. That key appears when a checkbox is toggled
     * while no facet is active. A map holding only the date range entry is not empty.
     */
    private boolean isSelectedFieldEmpty() {
        return mFacetSelectedFieldsValues == null
                || mFacetSelectedFieldsValues.size() == 0
                || (mFacetSelectedFieldsValues.size() == 1 && mFacetSelectedFieldsValues.containsKey(null));
    }

    @SuppressLint("NewApi")
    private void updateMovieList() {
        // Shows the held result in the grid. When there is nothing to search for, the current
        // adapter content is left as it is.
        if (mData != null && mData.getEntities() != null) {
            setTotalCountVisibility(true);
            if (mData.totalCount == 0) {
                emptySearch.setVisibility(View.VISIBLE);
                mFooterableGridView.setVisibility(View.GONE);
            } else {
                mFooterableGridView.setVisibility(View.VISIBLE);
                emptySearch.setVisibility(View.GONE);
                if (!isSelectedFieldEmpty() || !TextUtils.isEmpty(mSearchText)) {
                    // The adapter is reused and only its entities are replaced. A new one is built
                    // only after the adapter was cleared or on the first result.
                    if (mAdapter != null)
                        mAdapter.updateResults(mData.getEntities());
                    else {
                        int layout;
                        // A bool resource chooses the enlarged or the landscape item layout. The
                        // grid's column width then follows the adapter's item width.
                        if (getResources().getBoolean(R.bool.behavior_portraitCoverInCombinedSections)) {
                            layout = R.layout.item_grid_enlarged;
                        } else {
                            layout = R.layout.item_grid_landscape;
                        }
                        mAdapter = new GridAdapterNew(getActivity(), mData.getEntities(), layout, 6, true);
                        vGrid.setColumnWidth(mAdapter.getItemWidth());
                        vGrid.setAdapter(mAdapter);
                    }
                }
            }
            setSelection(scrollPosition);
        }
    }

    private void setTotalCount(String totalCount) {
        // The action-bar count exists only on tablets. Other devices show the count in the footer
        // through setItemCount.
        if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
            menuTotalCount.setText(getResources().getString(R.string.search_results, totalCount));
        }
    }

    /**
     * Tablets toggle the action-bar count view; other devices toggle the footer count.
     */
    private void setTotalCountVisibility(boolean visible) {
        if (UIUtils.isTabletAndHasHoneycomb(getActivity()) && menuTotalCount != null) {
            menuTotalCount.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if (mFooterableGridView != null) {
            mFooterableGridView.setItemsCountVisibility(visible);
        }
    }

    /**
     * Keeps only the selected values that still appear in the facet's counts, translates them and
     * joins them with ", ". The list order follows the set's iteration order.
     */
    private String getSelectedFacetsString(Map.Entry<String, Map<String, Integer>> facets, Set<String> facetSelectedValues) {
        LinkedList<String> facetNames = new LinkedList<String>(facetSelectedValues);
        for (int i = 0; i < facetNames.size(); i++)
            if (mFacetFields.get(facets.getKey()).containsKey(facetNames.get(i))) {
                facetNames.set(i, translateByType(facets.getKey(), facetNames.get(i)));
            } else {
                // Stepping i back after a removal keeps the next element, which shifted into slot
                // i, from being skipped.
                facetNames.remove(i);
                i--;
            }
        return TextUtils.join(", ", facetNames);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Each checkbox's tag holds the facet value it stands for. Toggling it adds or removes that
     * value under the active facet and then reloads from the top.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Snapshots the current response's counts when the active facet differs from the previous
        // toggle. On the very first toggle mPrevFacetName is null, so no snapshot is taken.
        if (mPrevFacetName != null && !mPrevFacetName.equals(mActiveFacetName))
            mFacetFieldsWithoutLast = mData.getSelectedFacetFields();
        mPrevFacetName = mActiveFacetName;
        Set<String> f = getSelectedFacetFieldValues(mActiveFacetName);
        if (isChecked) {
            if (!f.contains(buttonView.getTag()))
                f.add((String) buttonView.getTag());
        } else
            f.remove(buttonView.getTag());

        scrollPosition = 0;
        refreshSearch(true, true);
    }

    /**
     * Creates the map and the facet's set on demand. The returned set is live, so changing it
     * changes the criteria sent on the next search.
     */
    private Set<String> getSelectedFacetFieldValues(String facetName) {
        if (mFacetSelectedFieldsValues == null)
            mFacetSelectedFieldsValues = new HashMap<String, HashSet<String>>();
        HashSet<String> f = mFacetSelectedFieldsValues.get(facetName);
        if (f == null) {
            f = new HashSet<String>();
            mFacetSelectedFieldsValues.put(facetName, f);
        }

        return f;
    }

    /**
     * Turns a raw facet value into display text according to its facet type. Values of unknown
     * types are returned unchanged.
     */
    private String translateByType(String type, String key) {
        if ("type".equals(type)) {
            key = translateType(key);
        } else if ("genre".equals(type)) {
            // Genre values must be numeric strings, because they are parsed as integers for the
            // genre lookup.
            key = translateGenre(Integer.parseInt(key));
        } else if ("contentType".equals(type)) {
            key = translate("contentType_" + key);
        } else if ("recordingState".equals(type)) {
            key = translate("recordingState_" + key);
        } else if ("channel".equals(type)) {
            Channel channel = SL.get(getActivity(), ChannelInfoService.class).getChannel(key);
            if (channel != null)
                key = channel.name;
        } else if ("contentProvider".equals(type)) {
            // A provider missing from the settings map is shown as the facet type name
            // "contentProvider", not as its key.
            String p = (String) SL.get(getActivity(), AppSettingsService.class).getContentProviders().get(key);
            if (p == null)
                p = type;
            key = p;
        } else if ("format".equals(type)) {
            key = translate(key.toLowerCase());
        } else if ("programAge".equals(type)) {
            // A value containing PREV or NEXT is shown as a day-count plural; other programAge
            // values are left as they are.
            if (key.contains("PREV")) {
                int dayCount = findDayNumber(key);
                key = getResources().getQuantityString(R.plurals.program_age_prev, dayCount, dayCount);
            } else if (key.contains("NEXT")) {
                int dayCount = findDayNumber(key);
                key = getResources().getQuantityString(R.plurals.program_age_next, dayCount, dayCount);
            }
        } else if ("group".equals(type)) {
            key = translate("group_" + key);
        } else if ("supportedDeviceType".equalsIgnoreCase(type)) {
            key = translate("supportedDeviceType_" + key);
        }
        return key;
    }

    private String translate(String name) {
        Resources r = getActivity().getResources();
        // Looks a string resource up by name. getIdentifier returns 0 when none exists, and then
        // the name itself is shown.
        int rsId = r.getIdentifier(name, "string", getActivity().getPackageName());
        DebugLog.v("SearchFragment.translate(" + name + ")" + " - " + getActivity().getPackageName() + "/"
                + getActivity().getPackageName() + ", found:" + rsId);
        return rsId > 0 ? r.getString(rsId) : name;
    }

    private String translateType(String typeName) {
        return translate("type_" + typeName);
    }

    private String translateGenre(int genreNumber) {
        // Missing genres, or a map that has not loaded yet, give the number as text.
        return mGenres == null ? ("" + genreNumber) : mGenres.get(genreNumber, "" + genreNumber);
    }

    /**
     * Returns the last run of digits in the text, or 1 when there is none. For example, "A12B3"
     * gives 3 and "ABC" gives 1, which selects the singular plural.
     */
    private int findDayNumber(String programAge) {
        String number = null;
        final Pattern p = Pattern.compile("\\d+");
        final Matcher m = p.matcher(programAge);
        while (m.find()) {
            number = m.group();
        }
        return !TextUtils.isEmpty(number) ? Integer.parseInt(number) : 1;
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.d("SearchFragment.onStop()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the parental-lock callback added in onViewCreated, so no callback remains
        // for a destroyed view.
        if (mParentalLockChangedCallback != null) {
            SL.get(getActivity(), GlobalHandlerService.class)
                    .removeListener(R.id.message_parental_control_lock_changed, mParentalLockChangedCallback);
            mParentalLockChangedCallback = null;
        }
        DebugLog.d("SearchFragment.onDestroyView()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.d("SearchFragment.onDestroy()");
    }

    protected int getFirstVisiblePosition() {
        return vGrid != null ? vGrid.getFirstVisiblePosition() : 0;
    }

    /**
     * Posting waits until the grid has handled pending layout. The runnable applies scrollPosition
     * as it stands when it runs.
     */
    protected void setSelection(final int selection) {
        if (vGrid != null) {
            vGrid.post(new Runnable() {
                @Override
                public void run() {
                    vGrid.setSelection(scrollPosition);
                }
            });
        }
    }

    /**
     * Merges the date range into the selected values as a single "field.startTimestamp" entry. For
     * example, from "*" and to "500" give "[* TO 500]", and two open ends remove the entry.
     * Nothing is merged while the map is null.
     */
    public void addFromToDates() {
        // once the start is set, or both ends are open, the types that an open start limited go back
        if (mRefineFragment != null && (!dateFrom.equals("*") || dateTo.equals("*"))) {
            mRefineFragment.restoreTypesBeforeOpenStart();
        }
        if (mFacetSelectedFieldsValues != null) {
            if (dateFrom.equals("*") && dateTo.equals("*"))
                mFacetSelectedFieldsValues.remove("field.startTimestamp");
            else {
                // The old entry is removed first, so the key always holds exactly one range value.
                mFacetSelectedFieldsValues.remove("field.startTimestamp");
                HashSet<String> values = new HashSet<String>();
                values.add("[" + dateFrom + " TO " + dateTo + "]");
                mFacetSelectedFieldsValues.put("field.startTimestamp", values);
            }
        }
    }

    public String getFrom() {
        return dateFrom;
    }

    public String getTo() {
        return dateTo;
    }

    /**
     * Only stores the value. It takes effect on the next refreshSearch called with dateEnable.
     */
    public void setFrom(String from) {
        dateFrom = from;
    }

    public void setTo(String to) {
        dateTo = to;
    }

    @Override
    public void onAttach(Activity activity) {
        // The service is looked up once and kept, so onDetach removes the listeners from the same
        // instance.
        if (globalHandlerService == null)
            globalHandlerService = SL.get(activity, GlobalHandlerService.class);

        // These five registrations are removed one for one in onDetach.
        globalHandlerService.addListener(R.id.message_watching_ended, this);
        globalHandlerService.addListener(R.id.message_recording_removed, this);
        globalHandlerService.addListener(R.id.message_calendar_switch_day, this);
        globalHandlerService.addListener(R.id.message_calendar_set_now, this);
        globalHandlerService.addListener(R.id.message_close_facets, this);

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        if (globalHandlerService != null) {
            globalHandlerService.removeListener(R.id.message_watching_ended, this);
            globalHandlerService.removeListener(R.id.message_recording_removed, this);
            globalHandlerService.removeListener(R.id.message_calendar_switch_day, this);
            globalHandlerService.removeListener(R.id.message_calendar_set_now, this);
            globalHandlerService.removeListener(R.id.message_close_facets, this);
        }

        super.onDetach();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages are ignored while the fragment is not attached to an activity.
        if (getActivity() != null && isAdded()) {
            if (msg.what == R.id.message_watching_ended) {
                // Keeps the current grid position before the reload triggered by refresh.
                scrollPosition = getFirstVisiblePosition();
                refresh();
            } else if (msg.what == R.id.message_recording_removed) {
                refresh();
                ((ProjectBaseActivity) getActivity()).closeDetailFragment();
            } else if (msg.what == R.id.message_calendar_switch_day) {
                // arg1 is a day offset from today and arg2 chooses the end. A from date snaps to
                // 00:00:00 of that day and a to date to 23:59:59. For example, arg1 = -1 with
                // REQUEST_FROM sets the start to yesterday's midnight.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, msg.arg1);

                Calendar normalizedCalendar = Calendar.getInstance();
                if (msg.arg2 == REQUEST_FROM) {
                    normalizedCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    dateFrom = "" + normalizedCalendar.getTimeInMillis();
                } else if (msg.arg2 == REQUEST_TO) {
                    normalizedCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                    dateTo = "" + normalizedCalendar.getTimeInMillis();
                }
                // A null active facet is passed, so later checkbox toggles go under a null key
                // until a facet is activated.
                updateSearchCriteria(null, mSearchText, mOrderByRating, mSearchOnlyNew, mFacetSelectedFieldsValues,
                        true);
            } else if (msg.what == R.id.message_calendar_set_now) {
                Calendar todayCalendar = Calendar.getInstance();

                Calendar normalizedCalendar = Calendar.getInstance();
                // Snaps the chosen end to the start of the current hour on today's date.
                normalizedCalendar.set(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH),
                        todayCalendar.get(Calendar.DAY_OF_MONTH), todayCalendar.get(Calendar.HOUR_OF_DAY), 0, 0);

                if (msg.arg2 == REQUEST_FROM) {
                    dateFrom = "" + normalizedCalendar.getTimeInMillis();
                } else if (msg.arg2 == REQUEST_TO) {
                    dateTo = "" + normalizedCalendar.getTimeInMillis();
                }
                updateSearchCriteria(null, mSearchText, mOrderByRating, mSearchOnlyNew, mFacetSelectedFieldsValues,
                        true);

            } else if (msg.what == R.id.message_close_facets) {
                ((ProjectBaseActivity) getActivity()).closeFacetDashboard();
            }
        }
        // Returns false for every message.
        return false;
    }

    /**
     * Takes the same counts snapshot as onCheckedChanged without toggling any value. mData must
     * already hold a result when the active facet has changed.
     */
    public void setDataWithoutLast() {
        if (mPrevFacetName != null && !mPrevFacetName.equals(mActiveFacetName))
            mFacetFieldsWithoutLast = mData.getSelectedFacetFields();
        mPrevFacetName = mActiveFacetName;
    }

    public void setActiveFacetName(String activeFacetName) {
        mActiveFacetName = activeFacetName;
    }

    @Override
    public void onLoadGroupFinished(Loader<List<MovieEntity>> loader, List<MovieEntity> data) {
        if (isAdded()) {
            if (loader.getId() == R.id.loader_my_recordings) {
                // Keeps the earliest start among recordings in the done state. For example, done
                // recordings at 500 and 300 leave 300, and other states are skipped.
                ParentalControl.filterEntitiesSimple(getActivity(), data);
                if (data != null) {
                    for (MovieEntity e : data) {
                        // remember the oldest finished recording
                        if ((oldestPvrTimestamp == 0 || e.startTimestamp < oldestPvrTimestamp)
                                && MovieEntity.RECORDING_STATE_DONE.equals(e.recordingState)) {
                            oldestPvrTimestamp = e.startTimestamp;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderGroupReset(Loader<List<MovieEntity>> loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.common, menu);

        // Tablets always get the search action bar. Phones get it only when neither the detail nor
        // the facet dashboard is open, because those use a back-style bar.
        if (UIUtils.isTabletAndHasHoneycomb(getActivity()) || (!((ProjectBaseActivity) getActivity()).isDetailOpened()
                && (!facetDashboardOpened))) {
            ((ProjectBaseActivity) getActivity()).getActionbarControler().setCustomHome("section_search");
            setSearchAB();
        }

        menuItemFilter = menu.findItem(R.id.menu_filter);
        if (menuItemFilter != null) {
            // The filter button is shown while the dashboard is closed, and the reset button while
            // it is open.
            menuItemFilter.setVisible(!facetDashboardOpened);
            TextView filterButton = (TextView) menuItemFilter.getActionView().findViewById(R.id.menuFilter);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Opening the filter closes the keyboard and any detail, then shows the
                    // dashboard. Phones also switch to the back-style bar titled with the filter
                    // label.
                    closeSoftKeyBoard();
                    ((ProjectBaseActivity) getActivity()).closeDetailFragment();
                    if (!UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                        setSearchRefineAB(getResources().getString(R.string.ab_menu_filter));
                    }
                    ((ProjectBaseActivity) getActivity()).openFacetDashboard(true);
                }
            });
        }

        menuItemReset = menu.findItem(R.id.menu_reset);
        if (menuItemReset != null) {
            menuItemReset.setVisible(facetDashboardOpened);
            TextView resetButton = (TextView) menuItemReset.getActionView().findViewById(R.id.menuReset);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    closeSoftKeyBoard();
                    // Reset clears the query without starting a text search and then resets the
                    // facets through the refine fragment. Without that fragment nothing is
                    // cleared.
                    if (mRefineFragment != null) {
                        mSearchText = "";
                        setSearchTextWithoutTextWatcher("");
                        mRefineFragment.resetFacets();
                    }
                }
            });
        }

        // Repeats the reopen attempt from onViewCreated, since the dashboard may only open once
        // the menu exists.
        if (facetDashboardOpened && !isFacetDashboardInitialized)
            isFacetDashboardInitialized = ((ProjectBaseActivity) getActivity()).openFacetDashboard(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Labels the filter button with the number of selected facets, for example the filter text
     * followed by "(2)" when two are selected.
     */
    private void setFiltersCount() {
        if (menuItemFilter != null) {
            TextView filterButton = (TextView) menuItemFilter.getActionView().findViewById(R.id.menuFilter);
            if (mRefineFragment != null && mRefineFragment.getSelectedFacetsCount() > 0) {
                filterButton.setText(getResources().getString(R.string.ab_menu_filter) + " ("
                        + mRefineFragment.getSelectedFacetsCount() + ")");
            } else {
                filterButton.setText(getResources().getString(R.string.ab_menu_filter));
            }
        }
    }

    private void closeSoftKeyBoard() {
        if (vSearchField != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Works only after setSearchAB has created the search field; before that, the call
            // does nothing.
            imm.hideSoftInputFromWindow(vSearchField.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the saved query before the watcher is attached, so restoring does not start a
     * search. The cursor is placed at the end of the text.
     */
    private void initSearchBox() {
        if (mSearchText != null && mSearchText.length() > 0) {
            vSearchField.setText(mSearchText);
            vSearchField.setSelection(mSearchText.length());
        }
        vSearchField.setVisibility(View.VISIBLE);
        vSearchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        registerTextWatcher();
        vSearchField.addTextChangedListener(textWatcher);

        vSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action is consumed without further work, because searches already run
                // on every text change.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        vSearchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    closeSoftKeyBoard();
                }
            }
        });

    }

    public EditText getSearchField() {
        return vSearchField;
    }

    /**
     * Packs the current criteria for a new refine fragment. The total is sent as 0, and real
     * counts arrive later through updateState after each load.
     */
    public void replaceFacetDashboard() {
        final Bundle b = new Bundle();
        b.putSerializable("facetFields", mFacetFields);
        b.putSerializable("facetSelectedFieldsValues", mFacetSelectedFieldsValues);
        b.putString("searchText", mSearchText);
        b.putBoolean("searchOnlyNew", mSearchOnlyNew);
        b.putBoolean("orderByRating", mOrderByRating);
        b.putInt("totalCount", 0);
        b.putLong("oldestPvr", oldestPvrTimestamp);

        mRefineFragment = ((ProjectBaseActivity) getActivity()).replaceFacetDashboard(b);
    }

    public void setMenuItemResetVisibility(boolean visibility) {
        if (menuItemReset != null)
            menuItemReset.setVisible(visibility);
    }

    /**
     * Replaces the action bar's custom view on each call, so vSearchField and menuTotalCount point
     * to new views. initSearchBox then attaches a new watcher.
     */
    private void setSearchAB() {
        getActivity().getActionBar().setCustomView(R.layout.ab_search);
        View abLayout = getActivity().getActionBar().getCustomView();
        View abHomeLayout = abLayout.findViewById(R.id.ab_home_layout);
        TextView abTitle = (TextView) abLayout.findViewById(R.id.ab_title);
        menuTotalCount = (TextView) abLayout.findViewById(R.id.items_count);
        if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
            abTitle.setText(this.getString(getResources().getIdentifier("section_search", "string",
                    getActivity().getPackageName())));
            menuTotalCount.setVisibility(View.VISIBLE);
        }

        // The home button toggles the side menu, closes the detail and the dashboard, and restores
        // the filter/reset menu state. It relies on the activity being a MainActivity.
        abHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((MainActivity) getActivity()).toggle();
                ((MainActivity) getActivity()).closeDetailFragment();
                ((ProjectBaseActivity) getActivity()).closeFacetDashboard();
                if (!UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                    setSearchAB();
                }
                menuItemReset.setVisible(false);
                menuItemFilter.setVisible(true);
            }
        });

        vSearchField = (EditText) abLayout.findViewById(R.id.searchField);
        initSearchBox();
    }

    public void setSearchRefineAB(String title) {
        ((ProjectBaseActivity) getActivity()).getActionbarControler().setAbBack(title);
    }

    /**
     * Switches between the dashboard bar and the search bar and records facetDashboardOpened. It
     * returns false without changing anything while the menu or the grid is not ready yet.
     */
    public boolean setSearchActionBar(boolean openDashboard, boolean animate) {
        boolean result = true;
        if (menuItemFilter == null || mFooterableGridView == null) {
            result = false;
        } else if (openDashboard) {
            if (!UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                setSearchRefineAB(getResources().getString(R.string.ab_menu_filter));
            }
            if (mRefineFragment != null)
                mRefineFragment.closeFacetDetail();

            menuItemFilter.setVisible(false);
            menuItemReset.setVisible(true);

            facetDashboardOpened = true;
        } else {
            if (!UIUtils.isTabletAndHasHoneycomb(getActivity())) {
                setSearchAB();
            }
            facetDashboardOpened = false;
            menuItemFilter.setVisible(true);
            menuItemReset.setVisible(false);
        }
        return result;
    }

    /**
     * Bound to the looper of the thread that creates the fragment. The text watcher uses it to
     * close the detail after the current text callback has finished.
     */
    private Handler closeDetailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == R.id.message_close_detail && getActivity() != null) {
                ((ProjectBaseActivity) getActivity()).closeDetailFragment();
            }
        }
    };
}
