/*
 * Shows the user's recordings either as finished recordings or as planned ones, chosen by the last
 * section key in app settings, with a carousel of single recordings above a grid of series
 * patterns. onViewCreated wires the views and forces the pvr list loader only on the first fresh
 * creation. Results arrive in onLoadGroupFinished, which refills mRecordings and mPatterns in
 * place and updates the carousel, grid, empty text and storage panel. Messages registered in
 * onAttach and the refresh() call force the same loader to load again. Scrolling sets the action
 * bar alpha from the vertical offset.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;
import java.util.List;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.PatternsGridAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.MyRecordingStorageInfo;
import tv.dalbenia.android.api.model.PvrEntityPattern;
import tv.dalbenia.android.api.model.RecordingsList;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.MovieCollectionsUtils;
import tv.dalbenia.android.view.CarouselSmall;
import tv.dalbenia.android.view.CustomScrollView;

/**
 * Fragment showing user live stream recordings and series recording plans.
 */
public class MyRecordingsFragment extends AbsContentFragment implements LoaderGroupCallback<Object>,IRefreshable,
		Handler.Callback,AdapterView.OnItemClickListener,CustomScrollView.ScrollViewListener {

	/**
	 * Receives the loaded recordings and is hidden when that list is empty.
	 */
	private CarouselSmall mCarousel;
	private CustomScrollView vScrolllLayout;
	private View vHeaderSeries;
	private GridView vGridPatterns;
	private TextView vEmptyText;
	private TextView vRecordingsSpaceLeft;
	private ProgressBar vRecordingsSpaceProgress;
	private RelativeLayout vRecoringsSpacePanel;

	private ContentLoaders mContentLoaders;
	/**
	 * Last pvr list result, the source of both the recordings and the series patterns.
	 */
	private RecordingsList mRecordingsList;

	/**
	 * Stays null until the first pvr list result arrives, and handleMessage ignores messages while
	 * it is null.
	 */
	private PatternsGridAdapter mPatternsAdapter;
	private List<MovieEntity> mData;
	/**
	 * Both lists are reused across loads: they are cleared and refilled rather than replaced,
	 * because the grid adapter is built once over mPatterns and afterwards only notified.
	 */
	private List<MovieEntity> mRecordings;
	private List<PvrEntityPattern> mPatterns;

	/**
	 * "my_recordings" selects recorded entities, recorded patterns and matching texts, and any
	 * other value selects planned ones; "my_recordings_plan" can also show the storage panel.
	 */
	private String mSectionKey;
	/**
	 * Keeps a re-created view of the same fragment instance from forcing a second initial load.
	 */
	private boolean mAlreadyLoaded;
	private final boolean recordingRemoved = false;
	private boolean isContentLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_my_recordings, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		setHasOptionsMenu(true);

		mData = new ArrayList<MovieEntity>();
		// The section key is read before anything that depends on it, such as the empty text and
		// the loader result handling.
		initCurrentSection();

		mCarousel = (CarouselSmall) v.findViewById(R.id.carousel);

		vScrolllLayout = (CustomScrollView) v.findViewById(R.id.scroll_layout);
		vScrolllLayout.setScrollViewListener(this);
		vHeaderSeries = v.findViewById(R.id.headerSeries);
		vGridPatterns = (GridView) v.findViewById(R.id.gridPatterns);
		vGridPatterns.setOnItemClickListener(this);
		// Column count and width both come from the adjusted display width, so the columns fill
		// that width evenly.
		vGridPatterns.setNumColumns(getColumnCount());
		vGridPatterns.setColumnWidth(getColumnWidth());

		//horizontaly center gridview
		centerGridView(vGridPatterns);

		//grid view has to be set to false, and handle manualy itemClickListener
		vGridPatterns.setFocusable(false);
		vEmptyText = (TextView) v.findViewById(R.id.contentMyRecordingsEmpty);
		vEmptyText.setVisibility(View.GONE);

		vRecordingsSpaceProgress = (ProgressBar) v.findViewById(R.id.recordingsSpaceProgress);
		vRecordingsSpaceLeft = (TextView) v.findViewById(R.id.recordingsSpaceLeft);
		vRecoringsSpacePanel = (RelativeLayout) v.findViewById(R.id.recordingsSpacePanel);
		vRecoringsSpacePanel.setVisibility(View.GONE);

		mContentLoaders = new ContentLoaders(getActivity(), this);
		// initLoader reuses an existing loader for this id, so it does not start loading on its
		// own.
		Loader<Object> recordingsLoader =  getLoaderManager().initLoader(R.id.loader_pvr_list, null, mContentLoaders);

		// The load is forced only on a fresh start; otherwise initLoader hands back the existing
		// loader and its data.
		if (savedInstanceState == null && !mAlreadyLoaded) {
			recordingsLoader.forceLoad();
			mAlreadyLoaded = true;
		}
	}

	/**
	 * Splits the adjusted display width evenly, e.g. 1020 px over 3 columns gives 340 px per
	 * column.
	 */
	private int getColumnWidth(){
		
		return (int)((float)getDisplayWidth() / getColumnCount());
	}

	/**
	 * Divides the adjusted display width by the item width times a padding factor and truncates,
	 * e.g. 1020 / (200 × 1.3 = 260) gives 3.92, so 3 columns; with item width 150 and factor 2.3
	 * it gives 1020 / 345 = 2.96, so 2.
	 */
	private int getColumnCount(){

		int itemWidth;
		float paddingConstant;

		if(getResources().getBoolean(R.bool.behavior_landscapeCoverInEpgSections)){

			itemWidth = SL.get(getActivity(), AppSettingsService.class).getGridItemWidthLandscape();
			paddingConstant = 1.3f;
		}
		else{

			itemWidth = SL.get(getActivity(), AppSettingsService.class).getGridItemWidth();
			paddingConstant = 2.3f;
		}

		return (int)((float)getDisplayWidth() / (itemWidth * paddingConstant));
	}

	/**
	 * Only the left padding changes: it becomes half the gap between the real screen width and the
	 * columns' total width, e.g. (1080 − 3 × 340) / 2 = 30 px.
	 */
	private void centerGridView(View gridView){

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int gridContentWidth = getColumnCount() * getColumnWidth();
		int padding = (displaymetrics.widthPixels - gridContentWidth) / 2;

		gridView.setPadding(padding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
	}

	/**
	 * Screen width minus twice the left content padding plus twice the grid row spacing, truncated
	 * to int, e.g. 1080 − 2 × 40 + 2 × 10 = 1020.
	 */
	private int getDisplayWidth(){

		Display display = getActivity().getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		return (int)((float)(size.x - (getResources().getDimension(R.dimen.content_padding_left) * 2)) + (getResources().getDimension(R.dimen.grid_row_spaces_width) * 2));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.common, menu);

		// Reads the section key again if it has not been set yet.
		if(mSectionKey == null)
			initCurrentSection();
		
		// Re-applies the alpha for the current scroll offset so the rebuilt menu matches the
		// scroll position.
		if(vScrolllLayout != null)
			((ProjectBaseActivity) getActivity()).getActionbarControler().setAlphaByPosition(vScrolllLayout.getScrollY());
		
		((ProjectBaseActivity) getActivity()).getActionbarControler().setCustomHome(mSectionKey);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void initCurrentSection(){

		mSectionKey = SL.get(getActivity(), AppSettingsService.class).getLastSectionKey();
	}

	// handles click events for grid view with series
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// Only clicks from the series grid are handled.
		if (adapterView.getId() == R.id.gridPatterns) {
			// on series item click open detail fragment
			PvrEntityPattern pvrEntityPattern = (PvrEntityPattern) vGridPatterns.getAdapter().getItem(position);
			
			// Patterns from a locked channel start the activity's lock or unlock step instead of
			// opening the series.
			if(pvrEntityPattern.isFromLockedChannel())
				((ProjectBaseActivity)getActivity()).performLockUnlockOperation();
			else
			{
				MainActivity activity = (MainActivity) getActivity();
				Class<? extends Fragment> clazz = MyRecordingSeriesFragment.class;
				// The series fragment gets the pattern id and name, and the name also serves as
				// its title.
				Bundle b = new Bundle();
				b.putInt("pvrPatternId", pvrEntityPattern.getPatternId());
				b.putString("pvrPatternName", pvrEntityPattern.getName());
				b.putString("title_bundle_key", pvrEntityPattern.getName());

				((MainActivity) getActivity()).addFragment(R.id.root_container, clazz , b, true);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Until the fragment is attached and the first load has created the adapter, messages are
		// not consumed (false is returned).
		if (getActivity() == null || !isAdded() || mCarousel == null || mPatternsAdapter == null)
			return false;

		LoaderManager slm = getLoaderManager();

		if (msg.what == R.id.message_recording_add || msg.what == R.id.message_recording_removed) {

			if(msg.what == R.id.message_recording_removed)
			{
				// A removal reloads the list and closes the open detail fragment.
				slm.initLoader(R.id.loader_pvr_list, null, mContentLoaders).forceLoad();
				((ProjectBaseActivity)getActivity()).closeDetailFragment();
			}

			// programmatically add recording	
			if(msg.what == R.id.message_recording_add && msg.obj != null)
			{
				// An add with a payload reloads the list and sorts mData by start time.
				slm.initLoader(R.id.loader_pvr_list, null, mContentLoaders).forceLoad();

				MovieCollectionsUtils.sortByStartTimestamp(mData);
			}

			// Views are notified right away with the current lists; the reloaded data arrives
			// later through onLoadGroupFinished.
			mCarousel.notifyDataSetChanged();
			mPatternsAdapter.notifyDataSetChanged();
		}
		else if (msg.what == R.id.message_watching_ended) {

			slm.initLoader(R.id.loader_pvr_list, null, mContentLoaders).forceLoad();
		}

		// Once ready, every message counts as handled, including ids that matched no branch.
		return true;
	}

	@Override
	public void refresh() {

		// Does nothing while detached or offline.
		if(getActivity() != null && isAdded() && ConnectivityChangeReceiver.isConnectionAvailable(getActivity())){

			getView().findViewById(R.id.layoutOffline).setVisibility(View.GONE);

			// restartLoader discards the old loader for this id, so fresh data is fetched instead
			// of any cached result.
			Loader<Object> l = getLoaderManager().restartLoader(R.id.loader_pvr_list, null, mContentLoaders);
			if (l != null)
				l.forceLoad();
		}
	}

	@Override
	public void onLoadGroupFinished(Loader<Object> loader, Object data) {

		// A missing result shows the empty text but leaves the previous lists and views as they
		// are.
		if(!isAdded() || data == null)
		{
			setEmptyTextVisiblity(true);
			return;
		}
		
		if(loader.getId() == R.id.loader_pvr_list)
		{

			mRecordingsList = (RecordingsList) data;

			if(mRecordings != null)
				mRecordings.clear();
			else
				mRecordings = new ArrayList<MovieEntity>();

			if(mPatterns != null)
				mPatterns.clear();
			else
				mPatterns = new ArrayList<PvrEntityPattern>();

			// Passes true when the section is "my_recordings", so the same list yields either
			// recorded or planned entities.
			List<MovieEntity> entities = mRecordingsList.getEntities("my_recordings".equals(mSectionKey));
			mRecordings.addAll(entities);
			if("my_recordings".equals(mSectionKey))
				mPatterns.addAll(mRecordingsList.getPvrEntityPatternsRecorded());
			else
				mPatterns.addAll(mRecordingsList.getPvrEntityPatternsPlanned());

			if(mRecordings != null && mRecordings.size() > 0){ 

				// The item layout follows the same landscape-cover flag that sets the grid column
				// widths.
				int i = getResources().getBoolean(R.bool.behavior_landscapeCoverInEpgSections) ? R.layout.item_grid_landscape : R.layout.item_grid_enlarged;
				mCarousel.setContentWithTitle(getRecordingsHeaderTitle(), mRecordings, i, MyRecordingViewAll.class, new Bundle(), true);
				mCarousel.setVisibility(View.VISIBLE);
			}
			else 
			{
				mCarousel.setVisibility(View.GONE);
			}

			// The adapter is built once with the section key of the first load; later loads only
			// notify it.
			if (vGridPatterns.getAdapter() == null) 
			{
				mPatternsAdapter = new PatternsGridAdapter(getActivity(), mPatterns, mSectionKey);
				vGridPatterns.setAdapter(mPatternsAdapter);
			}
			else
				mPatternsAdapter.notifyDataSetChanged();


			setSeriesHeader();
			// The empty text shows only when both recordings and series are empty.
			setEmptyTextVisiblity(mRecordings.size() + mPatterns.size() == 0);

			// The storage panel appears only in the plan section and only when the resource flag
			// allows it.
			if ("my_recordings_plan".equals(mSectionKey) && getResources().getBoolean(R.bool.behavior_showRecordingRemainTime)) 
				setRemainingTimeProgressBar();

			isContentLoaded = true;
		}
	}

	@Override
	public void onLoaderGroupReset(Loader<Object> loader) {}
	
	/**
	 * The text is set only when showing; hiding just changes visibility.
	 */
	private void setEmptyTextVisiblity(boolean visible){
		
		if(visible)
			vEmptyText.setText("my_recordings".equals(mSectionKey) ? R.string.empty_my_recordings : R.string.empty_my_recording_plans);
		vEmptyText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// display series header only if there are some series
	private void setSeriesHeader() {

		// The count shown is the number of patterns from the latest load.
		if (mPatterns.size() > 0) {
			TextView title = (TextView) vHeaderSeries.findViewById(R.id.title);
			TextView totalCount = (TextView) vHeaderSeries.findViewById(R.id.totalCount);

			title.setText(getActivity().getResources().getString(R.string.recordings_series));
			totalCount.setText(mPatterns.size() + ""); 
			vHeaderSeries.setVisibility(View.VISIBLE);
		}
		else
			vHeaderSeries.setVisibility(View.GONE);
	}

	// get carousel header title
	private String getRecordingsHeaderTitle() {

		return getString("my_recordings".equals(mSectionKey) ? 
				R.string.recordings_other : R.string.recordings_plans_other);
	}

	// sets remaining time in the progress bar
	private void setRemainingTimeProgressBar() {

		// With no storage info nothing changes, and the panel keeps its current visibility.
		MyRecordingStorageInfo si = SL.get(getActivity(), ServerApiService.class).getMyRecordingsStorageInfo();

		if (si != null) 
		{
			int totalMin = si.recordingTimeRemaining / 60; //convert to minutes

			// The bar uses the raw values, used out of used plus remaining, while the label uses
			// whole minutes.
			vRecordingsSpaceProgress.setMax(si.recordingTimeUsed + si.recordingTimeRemaining);
			vRecordingsSpaceProgress.setProgress(si.recordingTimeUsed);

			// show hours and minutes in progress bar
			String r;
			// Only more than 60 minutes is split, so 60 shows as 60 minutes; 7500 remaining gives
			// 125 minutes, shown as 2 hours and 5 minutes.
			if (totalMin > 60) {
				int hours = totalMin / 60;
				int minutes = totalMin % 60;
				r = getResources().getQuantityString(R.plurals.length_in_hours, hours, hours);
				r += " " + getString(R.string.and) + " ";
				r += getResources().getQuantityString(R.plurals.length_in_minutes, minutes, minutes);
			} 
			else 
			{
				int minutes = totalMin;
				r = getResources().getQuantityString(R.plurals.length_in_minutes, minutes, minutes);
			}
			vRecordingsSpaceLeft.setText(getResources().getString(R.string.movie_rent_remaining, r));

			// The slide-in animation runs only the first time the panel becomes visible.
			if(vRecoringsSpacePanel.getVisibility() != View.VISIBLE)
			{
				vRecoringsSpacePanel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_top));
				vRecoringsSpacePanel.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Registers for the three message ids that handleMessage reacts to; onDetach removes the
		// same three.
		GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
		gh.addListener(R.id.message_recording_add, this);
		gh.addListener(R.id.message_recording_removed, this);
		gh.addListener(R.id.message_watching_ended, this);			
	}

	@Override
	public void onDetach() {
		super.onDetach();

		GlobalHandlerService gh = SL.get(getActivity(), GlobalHandlerService.class);
		gh.removeListener(R.id.message_recording_add, this) ;
		gh.removeListener(R.id.message_recording_removed, this);
		gh.removeListener(R.id.message_watching_ended, this);		
	}

	/**
	 * The new vertical offset t sets the action bar alpha, as in onCreateOptionsMenu.
	 */
	@Override
	public void onScrollChanged(CustomScrollView scrollView, int l, int t, int oldl, int oldt) {
		
		((ProjectBaseActivity) getActivity()).getActionbarControler().setAlphaByPosition(t);
	}
}
