/*
 * Base activity that ties the app-wide layers to one shell. onCreate registers one Handler
 * callback for every id in SHELL_MESSAGES, plus a back-stack listener, and onDestroy removes both;
 * the UpdateService is bound from onStart to onStop. A back press first peels layers in
 * closeTopLayer's order and only then pops the back stack. The static sLoadedAfterStart is shared
 * by every instance: the first configuration-loaded message sets it and logout clears it. It
 * decides whether load failures show a dialog and whether going online reloads the configuration.
 * While the activity is not resumed, messages only update progress and that flag.
 */
package tv.dalbenia.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import eu.inmite.android.fw.App;
import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.acitivity.BaseSinglePaneActivity;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.OAuthTokenResponse;
import tv.dalbenia.android.core.Application;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;
import tv.dalbenia.android.core.ICloseableDetail;
import tv.dalbenia.android.fragments.CalendarFragment;
import tv.dalbenia.android.fragments.DetailFragment;
import tv.dalbenia.android.fragments.RemoteFragment;
import tv.dalbenia.android.fragments.SearchFragment;
import tv.dalbenia.android.fragments.SearchRefineFragment;
import tv.dalbenia.android.fragments.dialog.ConfirmDialog;
import tv.dalbenia.android.fragments.dialog.LoadConfigFailedDialog;
import tv.dalbenia.android.fragments.dialog.LoginFragmentDialog;
import tv.dalbenia.android.fragments.dialog.MessageFragmentDialog;
import tv.dalbenia.android.fragments.dialog.OfflineDialog;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.guide.GuideOverlay;
import tv.dalbenia.android.guide.screens.GuideParentalLock;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.services.UpdateServiceConnection;
import tv.dalbenia.android.view.FacetContainer;
import tv.dalbenia.android.view.FloatingBtnLayout;

/**
 * Base of the app's activities. It binds the UpdateService, hosts the layers over the content
 * (item detail, facet dashboard, calendar, remote bar, floating button, guides), runs the parental
 * PIN flow and handles the app-wide messages no screen handles: login and logout, configuration
 * loaded or failed, connectivity, server notices and progress.
 */
public abstract class ProjectBaseActivity extends BaseSinglePaneActivity implements
		PasswordDialog.PasswordDialogCallback, LoadConfigFailedDialog.LoadConfigFailedDialogCallback {

	/**
	 * Implemented by sub-screens that report their own key instead of the section's.
	 */
	public interface FragmentKey {
		String getKey();
	}

	/**
	 * Set when the configuration has loaded since start (or since login); screens load at once
	 * when it is set and otherwise wait for the dashboard-loaded message.
	 */
	public static boolean sLoadedAfterStart = false;

	public static boolean isLoadedAfterStart() {
		return sLoadedAfterStart;
	}

	/**
	 * This string is both the fragment tag and the back-stack name of the calendar, and
	 * isCalendarOpened checks it.
	 */
	private static final String CALENDAR_FRAGMENT_TAG = "calendar_fragment";
	/**
	 * Bundle key that keeps mCurrentSectionName across recreation.
	 */
	private static final String STATE_SECTION = "currentSection";
	/**
	 * Request code of the PIN dialog for a plain unlock.
	 */
	private static final int UNLOCK_REQUEST = 0;
	/**
	 * Static, so it is shared by every activity instance for the whole process. It is set by the
	 * first incompatible-version message that reaches a resumed activity and is never cleared in
	 * this class.
	 */
	private static boolean sUpdatePromptShown;

	/**
	 * The ids handleShellMessage answers. The same array drives registration in onCreate and
	 * removal in onDestroy, so an id added here is both handled and unregistered.
	 * message_parental_lock_cancel is only sent from here, never listened for.
	 */
	private static final int[] SHELL_MESSAGES = {
			R.id.message_login, R.id.message_logout, R.id.message_configuration_loaded,
			R.id.message_configuration_loading_failed, R.id.message_connectivity_offline,
			R.id.message_connectivity_online, R.id.message_forbidden, R.id.message_country_not_permitted,
			R.id.message_devices_not_enabled, R.id.message_devices_limit_exceeded,
			R.id.message_devices_add_limit_exceeded, R.id.message_device_replacement_not_allowed,
			R.id.message_application_incompatible_version, R.id.update_service_progress_started,
			R.id.update_service_progress_stoped, R.id.message_parental_control_lock_changed };

	/**
	 * Carries results from background threads back to the UI thread. onDestroy drops any posts
	 * still pending at that moment.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Forwards each connect to the overridable onUpdateServiceConnected. It is bound in onStart
	 * and unbound in onStop.
	 */
	private final UpdateServiceConnection mServiceConnection = new UpdateServiceConnection(
			new UpdateServiceConnection.Listener() {
				@Override
				public void onUpdateServiceConnected(UpdateService service) {
					ProjectBaseActivity.this.onUpdateServiceConnected(service);
				}
			});
	private final Handler.Callback mShellCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			handleShellMessage(msg);
			// other listeners of the same messages still get them
			return false;
		}
	};
	/**
	 * Every back-stack change, such as the calendar pushed or popped or the sub-screen changed,
	 * re-evaluates the floating button for the new top screen's key. Until initTouchLayer has run
	 * once the layer is null and nothing happens.
	 */
	private final FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			if (mTouchLayer != null) {
				initTouchLayer(getCurrentSectionKey(), true);
			}
		}
	};

	private ActionBarController mActionbarControler;
	private GuideOverlay mGuides;
	private FloatingBtnLayout mTouchLayer;
	/**
	 * The user kind the current touch layer was built for. initTouchLayer compares it to decide
	 * whether to rebuild the layer after a login or logout.
	 */
	private boolean mTouchLayerAnonymous;
	/**
	 * Set by callers when a section opens, and saved in the instance state.
	 */
	private String mCurrentSectionName;
	/**
	 * True from onResumeFragments to onPause. handleShellMessage uses it so dialogs and navigation
	 * only start once fragments have resumed.
	 */
	private boolean mResumed;
	/**
	 * The last panel committed by replaceFacetDashboard. It is used when the lookup by tag finds
	 * nothing, for example before that commit has run.
	 */
	private Fragment mFacetDashboard;
	/**
	 * A detail whose removal is committed but may not have run yet. closeDetailFragment and
	 * isDetailOpened skip it, so repeated close calls queue one removal and the detail counts as
	 * closed at once.
	 */
	private Fragment mClosingDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionbarControler = new ActionBarController(this);
		// Created per activity; onDestroy cancels it.
		mGuides = new GuideOverlay(this);
		if (savedInstanceState != null) {
			mCurrentSectionName = savedInstanceState.getString(STATE_SECTION);
		}
		// Each id gets the same callback object, which is what lets onDestroy remove exactly these
		// listeners.
		GlobalHandlerService gh = SL.get(this, GlobalHandlerService.class);
		for (int what : SHELL_MESSAGES) {
			gh.addListener(what, mShellCallback);
		}
		getSupportFragmentManager().addOnBackStackChangedListener(mBackStackListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mServiceConnection.bind(this);
		// Enabled again in onResume as well, because onPause disables it and a pause-resume cycle
		// does not pass through onStart.
		ConnectivityChangeReceiver.enable(this, true);
	}

	/**
	 * Locks the parental lock again when the app was away longer than the autolock time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ConnectivityChangeReceiver.enable(this, true);
		AppSettingsService settings = SL.get(this, AppSettingsService.class);
		long lastUse = settings.getLastAppUseTimestamp();
		int autoLock = settings.getParentalAutoLockTimeInMs();
		// Example: with autolock 600000 ms and the last use stamped 900000 ms ago, 900000 >
		// 600000, so the lock is set. An autolock of 0, or a timestamp of 0 (never stamped), never
		// triggers it.
		if (autoLock > 0 && lastUse > 0 && System.currentTimeMillis() - lastUse > autoLock
				&& !settings.isParentalLockLocked()) {
			settings.setParentLockStatus(true, true);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Set here rather than in onResume because handleShellMessage commits fragment
		// transactions, and those belong after fragments have resumed.
		mResumed = true;
	}

	@Override
	protected void onPause() {
		mResumed = false;
		// Stamps the last-use time that onResume compares with the autolock time.
		SL.get(this, AppSettingsService.class).setLastAppUseTimestamp();
		ConnectivityChangeReceiver.enable(this, false);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bind in onStart.
		mServiceConnection.unbind(this);
	}

	@Override
	protected void onDestroy() {
		// The same ids and callback as in onCreate. Without this the callback would stay
		// registered with the service after the activity is destroyed.
		GlobalHandlerService gh = SL.get(this, GlobalHandlerService.class);
		for (int what : SHELL_MESSAGES) {
			gh.removeListener(what, mShellCallback);
		}
		getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
		mGuides.cancel();
		// A null token removes every pending post and message, including results from
		// openDetailFragment and processLogin that are still queued.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_SECTION, mCurrentSectionName);
	}

	/**
	 * No pane of its own; MainActivity opens sections itself, PhoneActivity and the player
	 * override or ignore it.
	 */
	@Override
	protected Fragment onCreatePane() {
		return null;
	}

	/**
	 * Called each time the UpdateService binding is made.
	 */
	protected void onUpdateServiceConnected(UpdateService service) {
	}

	/**
	 * Called when the configuration has loaded; firstLoad is true for the first load since start
	 * or login.
	 */
	protected void onConfigurationLoaded(boolean firstLoad) {
	}

	/**
	 * The bound UpdateService, or null before the binding is made.
	 */
	public UpdateService getService() {
		return mServiceConnection.getService();
	}

	public ActionBarController getActionbarControler() {
		return mActionbarControler;
	}

	/**
	 * getCurrentSectionKey falls back to this key when the top fragment reports none.
	 */
	public void setCurrentSectionName(String key) {
		mCurrentSectionName = key;
	}

	/**
	 * The key of the sub-screen on top when it reports one, else the section's key.
	 */
	public String getCurrentSectionKey() {
		Fragment fragment = getCurrentFragmentByTag();
		if (fragment instanceof FragmentKey) {
			return ((FragmentKey) fragment).getKey();
		}
		return mCurrentSectionName;
	}

	/**
	 * The action bar items of R.menu.common, all hidden; the screens show the ones they use.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up button backs out like the back key, one layer per tap.
		if (item.getItemId() == android.R.id.home) {
			goBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Routed through goBack so open layers close before the activity's own back behavior runs.
		goBack();
	}

	// ---------------------------------------------------------------------------------------
	// Back navigation
	// ---------------------------------------------------------------------------------------

	/**
	 * Closes one layer per call: a closeable detail (remote panel, facet dashboard), the calendar,
	 * the item detail, the facet dashboard, a sub-screen; with none left the activity goes back.
	 */
	public void goBack() {
		if (closeTopLayer()) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			// Calls super directly because this class's onBackPressed would call goBack again.
			super.onBackPressed();
		}
	}

	/**
	 * Pops without closing any layers first, unlike goBack.
	 */
	public void goToBackFragment() {
		getSupportFragmentManager().popBackStack();
	}

	/**
	 * Returns true when it closed something. First, each visible closeable fragment may close an
	 * inner detail, in the order remote bar, facet dashboard, current screen; the first that
	 * reports true ends the call. Otherwise the calendar, the item detail and the facet dashboard
	 * are closed, in that order of priority.
	 */
	private boolean closeTopLayer() {
		// instanceof also rejects nulls, so fragments that are absent are skipped.
		Fragment[] closeables = { getRemoteFragment(), getFacetDashboardFragment(), getCurrentFragmentByTag() };
		for (Fragment fragment : closeables) {
			if (fragment instanceof ICloseableDetail && fragment.isVisible()
					&& ((ICloseableDetail) fragment).closeActivateDetail()) {
				return true;
			}
		}
		if (isCalendarOpened()) {
			// The calendar was pushed with addToBackStack, so popping the stack removes it.
			getSupportFragmentManager().popBackStack();
		} else if (isDetailOpened()) {
			closeDetailFragment();
		} else if (isFacetDashboardOpened()) {
			closeFacetDashboard();
		} else {
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Item detail
	// ---------------------------------------------------------------------------------------

	/**
	 * Opens the detail of the adapter's item at the position, paging through the adapter's other
	 * items; items that are no MovieEntity (headers, separators) are left out. startPosition is
	 * not used.
	 */
	public void openDetailFragment(Adapter adapter, int position, Integer startPosition) {
		// Example: with items [separator, A, B, header, C] and position 4, A, B and C are kept and
		// shown becomes 2, which is C's index in the list. With position 3, the header, shown
		// stays -1 and nothing opens.
		ArrayList<MovieEntity> entities = new ArrayList<MovieEntity>();
		int shown = -1;
		// A null adapter gives an empty list and no detail.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof MovieEntity && !(item instanceof MovieEntity.MovieEntityTitleSeparator)) {
				// Evaluated before add, so size() is the index the item is about to get.
				shown = i == position ? entities.size() : shown;
				entities.add((MovieEntity) item);
			}
		}
		if (shown >= 0) {
			showDetail(entities, shown, false);
		}
	}

	/**
	 * Same as openDetailFragment; the tablet width is chosen in showDetail.
	 */
	public void openDetailFragmentTablet(Adapter adapter, int position, Integer startPosition, boolean unused) {
		openDetailFragment(adapter, position, startPosition);
	}

	/**
	 * Shows the entity's detail over the content: full width on phones, the fixed-width right
	 * panel on tablets.
	 */
	public void openDetailFragment(MovieEntity entity) {
		// Wrapped in a new ArrayList because showDetail and DetailFragment.newInstance take an
		// ArrayList.
		showDetail(new ArrayList<MovieEntity>(Collections.singletonList(entity)), 0, false);
	}

	/**
	 * Every detail open ends here, and position must be a valid index of entities. A null entity
	 * at that index, a layout without detail_container, or a finishing activity ends the call with
	 * only a log entry. replace drops any detail already shown, so at most one exists under the
	 * tag.
	 */
	private void showDetail(ArrayList<MovieEntity> entities, int position, boolean loaded) {
		View container = findViewById(R.id.detail_container);
		if (container == null || entities.get(position) == null || isFinishing()) {
			DebugLog.w("ProjectBaseActivity.showDetail() - no detail here");
			return;
		}
		ViewGroup.LayoutParams lp = container.getLayoutParams();
		// The width is set on every open because the same container serves both phones and
		// tablets.
		lp.width = UIUtils.isTabletAndHasHoneycomb(this) ? (int) getResources().getDimension(R.dimen.detail_width)
				: ViewGroup.LayoutParams.MATCH_PARENT;
		container.setLayoutParams(lp);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.detail_container, DetailFragment.newInstance(entities, position, loaded), DETAIL_FRAGMENT_TAG)
				.commitAllowingStateLoss();
	}

	/**
	 * Loads the entity by id and type, then shows its detail.
	 */
	public void openDetailFragment(final int id, final String entityType) {
		// The server call runs on a new thread, and the result returns to the UI thread through
		// mHandler. A failure is only logged, with no message to the user. This is the only caller
		// that passes loaded as true.
		runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					final MovieEntity entity = SL.get(ProjectBaseActivity.this, ServerApiService.class).getEntityDetail(id, entityType);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// If the activity is finishing by then, showDetail returns without
							// opening anything.
							showDetail(new ArrayList<MovieEntity>(Collections.singletonList(entity)), 0, true);
						}
					});
				} catch (ApiException e) {
					DebugLog.e("ProjectBaseActivity.openDetailFragment(" + id + ", " + entityType + ") failed", e);
				}
			}
		});
	}

	/**
	 * Removes the detail; cheap and a no-op when none is open, as callers call it on every scroll.
	 */
	public void closeDetailFragment() {
		Fragment detail = getSupportFragmentManager().findFragmentByTag(DETAIL_FRAGMENT_TAG);
		// isRemoving covers a removal made anywhere; mClosingDetail covers one committed here that
		// has not run yet, while isRemoving may still be false.
		if (detail != null && detail != mClosingDetail && !detail.isRemoving()) {
			mClosingDetail = detail;
			getSupportFragmentManager().beginTransaction().remove(detail).commitAllowingStateLoss();
		}
	}

	public boolean isDetailOpened() {
		Fragment detail = getSupportFragmentManager().findFragmentByTag(DETAIL_FRAGMENT_TAG);
		// A detail counts as open only while it is added and no removal has been committed for it,
		// here or elsewhere.
		return detail != null && detail != mClosingDetail && detail.isAdded() && !detail.isRemoving();
	}

	// ---------------------------------------------------------------------------------------
	// Facet dashboard (search filters)
	// ---------------------------------------------------------------------------------------

	/**
	 * Puts a new filter panel in place, hidden unless the previous one was shown.
	 */
	public SearchRefineFragment replaceFacetDashboard(Bundle args) {
		SearchRefineFragment fragment = new SearchRefineFragment();
		fragment.setArguments(args);
		// Without the container, the fragment is returned unattached and mFacetDashboard keeps its
		// old value.
		if (findViewById(R.id.facet_dashboard_container) == null) {
			return fragment;
		}
		// Read before the replace, so the new panel inherits the old one's state: shown stays
		// shown, while hidden or absent starts hidden.
		boolean shown = isFacetDashboardOpened();
		android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
				.replace(R.id.facet_dashboard_container, fragment, FACET_DASHBOARD_FRAGMENT_TAG);
		if (!shown) {
			ft.hide(fragment);
		}
		ft.commitAllowingStateLoss();
		// Kept so getFacetDashboard finds the panel before the commit has run and the tag lookup
		// can see it.
		mFacetDashboard = fragment;
		return fragment;
	}

	/**
	 * Shows the filter panel over the search; false while the search screen is not ready yet, so
	 * the caller tries again later.
	 */
	public boolean openFacetDashboard(boolean animate) {
		Fragment facet = getFacetDashboard();
		Fragment current = getCurrentFragmentById();
		// Short-circuiting means setSearchActionBar runs only when a panel and a SearchFragment
		// both exist. Its false result stops the call before the panel is shown.
		if (facet == null || !(current instanceof SearchFragment)
				|| !((SearchFragment) current).setSearchActionBar(true, animate)) {
			return false;
		}
		// a panel closed by a swipe comes back in place
		if (facet.getView() instanceof FacetContainer) {
			((FacetContainer) facet.getView()).stopFly();
		}
		getSupportFragmentManager().beginTransaction().show(facet).commitAllowingStateLoss();
		return true;
	}

	public void closeFacetDashboard() {
		if (!isFacetDashboardOpened()) {
			return;
		}
		// The search action bar is switched back, without animation, before the panel hides.
		Fragment current = getCurrentFragmentById();
		if (current instanceof SearchFragment) {
			((SearchFragment) current).setSearchActionBar(false, false);
		}
		// The panel is hidden, not removed, so it and its filters remain for the next
		// openFacetDashboard.
		getSupportFragmentManager().beginTransaction().hide(getFacetDashboard()).commitAllowingStateLoss();
	}

	private Fragment getFacetDashboard() {
		Fragment facet = getFacetDashboardFragment();
		// The fragment found under the tag wins; the remembered one only fills in when the lookup
		// finds nothing.
		return facet != null ? facet : mFacetDashboard;
	}

	private boolean isFacetDashboardOpened() {
		Fragment facet = getFacetDashboard();
		// An absent panel, a hidden one, or one being removed all count as closed.
		return facet != null && !facet.isHidden() && !facet.isRemoving();
	}

	/**
	 * Forgets the filter panel after it has been removed.
	 */
	protected void forgetFacetDashboard() {
		// Without this, getFacetDashboard would keep returning the removed panel.
		mFacetDashboard = null;
	}

	// ---------------------------------------------------------------------------------------
	// Calendar
	// ---------------------------------------------------------------------------------------

	public void openCalendarFragment(int dayOffset, boolean showRecordings) {
		// -1 means no tag.
		openCalendarFragment(dayOffset, showRecordings, -1);
	}

	/**
	 * Pushes the day picker; it pops itself and reports the day with the tag (if not negative)
	 * as arg2 of its messages.
	 */
	public void openCalendarFragment(int dayOffset, boolean showRecordings, int tag) {
		// On layouts without calendar_container the call is ignored.
		if (findViewById(R.id.calendar_container) == null) {
			return;
		}
		Calendar day = Calendar.getInstance();
		// add rolls over month and year boundaries, and negative offsets go back in days. Example:
		// landing on the first day of the first month gives YEAR-0-1, because MONTH counts from 0.
		day.add(Calendar.DATE, dayOffset);
		CalendarFragment calendar = new CalendarFragment();
		// the format of CalendarCell.getDateString(): zero-based month, no padding
		calendar.setSelectedDate(day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DAY_OF_MONTH));
		calendar.showRecordings(showRecordings);
		if (tag >= 0) {
			calendar.setTag(tag);
		}
		// Added over the screen rather than replacing it, and pushed onto the back stack under its
		// tag. That is what lets isCalendarOpened see it on top and lets back pop it.
		getSupportFragmentManager().beginTransaction().add(R.id.calendar_container, calendar, CALENDAR_FRAGMENT_TAG)
				.addToBackStack(CALENDAR_FRAGMENT_TAG).commitAllowingStateLoss();
	}

	public boolean isCalendarOpened() {
		return isFragmentOnTopOfBackStack(CALENDAR_FRAGMENT_TAG);
	}

	// ---------------------------------------------------------------------------------------
	// Remote control
	// ---------------------------------------------------------------------------------------

	/**
	 * Opens the remote bar for the box and has it play the entity from the position (0 start,
	 * Integer.MIN_VALUE resume, -1 live).
	 */
	public void playOnStb(MovieEntity entity, String stbMessagingId, int position) {
		// The box is saved even on layouts that have no remote bar.
		SL.get(this, AppSettingsService.class).saveLastusedStbMessagingId(stbMessagingId);
		// Reuses an open bar, otherwise creates one.
		RemoteFragment remote = showRemoteFragment();
		if (remote != null) {
			remote.setPlayData(entity, stbMessagingId, position);
		}
	}

	/**
	 * Opens the remote bar for the box without new content.
	 */
	public void playOnStb(String stbMessagingId) {
		// Read before showRemoteFragment, to tell an already open bar from one this call creates;
		// a new bar gets no play data here.
		Fragment shown = getRemoteFragment();
		SL.get(this, AppSettingsService.class).saveLastusedStbMessagingId(stbMessagingId);
		RemoteFragment remote = showRemoteFragment();
		if (remote != null && remote == shown) {
			// an open bar is switched over to the box
			remote.setPlayData(null, stbMessagingId, Integer.MIN_VALUE);
		}
	}

	/**
	 * Returns the existing bar if there is one. Otherwise it commits a new bar and returns it at
	 * once, before the commit has run. Returns null when the layout has no remote_container.
	 */
	private RemoteFragment showRemoteFragment() {
		Fragment remote = getRemoteFragment();
		if (remote instanceof RemoteFragment) {
			return (RemoteFragment) remote;
		}
		if (findViewById(R.id.remote_container) == null) {
			DebugLog.w("ProjectBaseActivity.showRemoteFragment() - no remote bar here");
			return null;
		}
		RemoteFragment fragment = new RemoteFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.remote_container, fragment, REMOTE_FRAGMENT_TAG)
				.commitAllowingStateLoss();
		return fragment;
	}

	public void hideRemoteFragment() {
		Fragment remote = getRemoteFragment();
		if (remote != null) {
			getSupportFragmentManager().beginTransaction().remove(remote).commitAllowingStateLoss();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Parental lock
	// ---------------------------------------------------------------------------------------

	public void performLockUnlockOperation() {
		// UNLOCK_REQUEST is 0, which never equals a resource id, so onPasswordAuthorize does no
		// set-top box unlock for this request.
		performLockUnlockOperation(UNLOCK_REQUEST);
	}

	/**
	 * Locked: asks for the PIN and unlocks; unlocked: locks again.
	 */
	public void performLockUnlockOperation(int requestCode) {
		AppSettingsService settings = SL.get(this, AppSettingsService.class);
		if (settings.isParentalLockLocked()) {
			showPinDialog(requestCode);
		} else {
			// Locking needs no PIN.
			settings.setParentLockStatus(true, true);
		}
	}

	/**
	 * Asks for the PIN and unlocks; the PIN is also asked when already unlocked, as the set-top
	 * box needs it.
	 */
	public void performUnlockOperation() {
		showPinDialog(UNLOCK_REQUEST);
	}

	private void showPinDialog(int requestCode) {
		// The dialog is sized to the current PIN length. Its answer arrives in onPasswordAuthorize
		// or onPasswordCancel with the same request code.
		PasswordDialog.show(getSupportFragmentManager(),
				SL.get(this, AppSettingsService.class).getCurrentParentalPinLength(), requestCode);
	}

	/**
	 * Checks the parental PIN; a right PIN unlocks the parental lock (and, for the remote's
	 * request, the set-top box's lock).
	 */
	@Override
	public boolean onPasswordAuthorize(String pin, int requestCode) {
		AppSettingsService settings = SL.get(this, AppSettingsService.class);
		// A wrong PIN returns false and leaves the lock unchanged.
		if (!settings.verifyParentalPin(pin)) {
			return false;
		}
		settings.setParentLockStatus(false, true);
		// The instanceof check also rejects a missing remote bar.
		if (requestCode == R.id.rc_parental_dialog_id && getRemoteFragment() instanceof RemoteFragment) {
			((RemoteFragment) getRemoteFragment()).unlockSTBParentalLock();
		}
		return true;
	}

	@Override
	public void onPasswordCancel(int requestCode) {
		// Cancelling is only broadcast; this shell does not listen for that message itself.
		SL.get(this, GlobalHandlerService.class).sendEmptyMessage(R.id.message_parental_lock_cancel);
	}

	// ---------------------------------------------------------------------------------------
	// Touch layer and guides
	// ---------------------------------------------------------------------------------------

	/**
	 * Shows or hides the floating lock/login button for the screen.
	 */
	public void initTouchLayer(String sectionKey, boolean animate) {
		// The layer is built once, then only shown or hidden per section key. It is rebuilt only
		// when the user kind changes.
		boolean anonymous = SL.get(this, AppSettingsService.class).isAnonymUser();
		// over the screen's layers but under the menu drawer
		ViewGroup content = (ViewGroup) findViewById(R.id.shell_layers);
		// Layouts without shell_layers fall back to the window's content view.
		if (content == null) {
			content = (ViewGroup) findViewById(android.R.id.content);
		}
		if (mTouchLayer != null && mTouchLayerAnonymous != anonymous) {
			// the button's icon (login or lock) is chosen when it is made
			content.removeView(mTouchLayer);
			mTouchLayer = null;
		}
		if (mTouchLayer == null) {
			mTouchLayer = new FloatingBtnLayout(this);
			mTouchLayerAnonymous = anonymous;
			content.addView(mTouchLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The layer itself decides for each key whether it appears.
		boolean enabled = mTouchLayer.isEnabled(sectionKey);
		mTouchLayer.setVisibility(enabled ? View.VISIBLE : View.GONE);
		if (enabled) {
			mTouchLayer.setBtnVisibility(View.VISIBLE, animate);
			if (!anonymous) {
				showGuide(GuideParentalLock.class.getName(), GuideParentalLock.START_DELAY);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A visible layer sees every touch first, then the event is dispatched as usual. The layer
		// cannot consume it here, because the super result is what gets returned.
		if (mTouchLayer != null && mTouchLayer.getVisibility() == View.VISIBLE) {
			mTouchLayer.updateTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Shows the guide (class name of a GuideInterface) once, after the delay, after any guide
	 * already waiting.
	 */
	public void showGuide(String guideClassName, int delayMs) {
		mGuides.show(guideClassName, delayMs);
	}

	// ---------------------------------------------------------------------------------------
	// Login and logout
	// ---------------------------------------------------------------------------------------

	/**
	 * Exchanges the OAuth code for tokens off the UI thread, then reloads the configuration.
	 */
	public void processLogin(final String code) {
		// On a new thread, the code is exchanged, the tokens are stored, the user is marked as not
		// anonymous, and the cookie and identities are refreshed. An ApiException or a null
		// response counts as failure.
		runInBackground(new Runnable() {
			@Override
			public void run() {
				ServerApiService api = SL.get(ProjectBaseActivity.this, ServerApiService.class);
				AppSettingsService settings = SL.get(ProjectBaseActivity.this, AppSettingsService.class);
				boolean loggedIn = false;
				try {
					OAuthTokenResponse tokens = api.getAccessToken(code);
					if (tokens != null) {
						settings.setAccessToken(tokens.access_token);
						settings.setRefreshToken(tokens.refresh_token);
						settings.setAnonymUser(false);
						api.updateCookie();
						api.loadIdentities();
						// Set only after every step has returned. An exception in a later step
						// still reports failure, even though the tokens are already stored.
						loggedIn = true;
					}
				} catch (ApiException e) {
					DebugLog.e("ProjectBaseActivity.processLogin() failed", e);
				}
				// Copied into a final local so the posted runnable can read it.
				final boolean success = loggedIn;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!success) {
							MessageFragmentDialog.showMessage(getSupportFragmentManager(), getString(R.string.error_network_error));
						} else if (getService() != null) {
							// Without a bound service, nothing reloads here.
							getService().updateConfigAndChannels();
						}
					}
				});
			}
		});
	}

	/**
	 * Drops the session and all user data, then starts over with the launcher.
	 */
	private void logout() {
		DebugLog.i("ProjectBaseActivity.logout()");
		if (getService() != null) {
			getService().stopAll();
		}
		SL.get(this, AppSettingsService.class).clearAccessTokens();
		SL.get(this, ServerApiService.class).clearCookie();
		((Application) getApplication()).reset();
		// Cleared so the next configuration load counts as the first again and load failures show
		// their dialog again.
		sLoadedAfterStart = false;
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP finishes any activities above an existing MainActivity in the task; this
		// activity finishes itself as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	// ---------------------------------------------------------------------------------------
	// App-wide messages
	// ---------------------------------------------------------------------------------------

	private void handleShellMessage(Message msg) {
		int what = msg.what;
		if (what == R.id.message_configuration_loaded) {
			// This runs in every registered instance, resumed or not. The flag is set by whichever
			// instance handles the message first, and only that one sees firstLoad as true.
			boolean firstLoad = !sLoadedAfterStart;
			sLoadedAfterStart = true;
			onConfigurationLoaded(firstLoad);
		}
		// Progress is updated even in paused activities, so the indicator is correct when they
		// return. The return keeps progress ids away from showNotice.
		if (what == R.id.update_service_progress_started || what == R.id.update_service_progress_stoped) {
			View progress = findViewById(R.id.shell_progress);
			if (progress != null) {
				progress.setVisibility(what == R.id.update_service_progress_started ? View.VISIBLE : View.GONE);
			}
			return;
		}
		// dialogs and navigation only in the activity in front
		if (!mResumed) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		if (what == R.id.message_login) {
			LoginFragmentDialog.showDialog(fm, null);
		} else if (what == R.id.message_logout) {
			logout();
		} else if (what == R.id.message_configuration_loaded || what == R.id.message_parental_control_lock_changed) {
			if (what == R.id.message_configuration_loaded) {
				// The failure dialog is removed once a load succeeds, using the same tag string
				// that is checked on failure.
				dismissDialog(LoadConfigFailedDialog.TAG + 0);
			}
			// the button depends on the lock and, after a login, on the kind of user
			if (mTouchLayer != null) {
				initTouchLayer(getCurrentSectionKey(), false);
			}
		} else if (what == R.id.message_configuration_loading_failed) {
			// A dialog shows only before any successful load and only if none is already there.
			// After a first load, failures pass without a dialog.
			if (!sLoadedAfterStart && fm.findFragmentByTag(LoadConfigFailedDialog.TAG + 0) == null) {
				LoadConfigFailedDialog.showMessage(fm);
				// each failed attempt reports; the next report must find this dialog
				fm.executePendingTransactions();
			}
		} else if (what == R.id.message_connectivity_offline) {
			Fragment current = getCurrentFragmentByTag();
			if (current instanceof IRefreshable) {
				((IRefreshable) current).onOffline();
			}
			// The current screen hears onOffline before the dialog appears.
			OfflineDialog.showMessage(fm);
		} else if (what == R.id.message_connectivity_online) {
			onOnline();
		} else if (what == R.id.message_application_incompatible_version) {
			showUpdatePrompt();
		} else {
			// The remaining ids are the forbidden and device notices; showNotice ignores anything
			// else.
			showNotice(what);
		}
	}

	private void onOnline() {
		// The connection is checked again; without one, the message does nothing.
		if (!ConnectivityChangeReceiver.isConnectionAvailable(this)) {
			return;
		}
		dismissDialog(OfflineDialog.TAG);
		Fragment current = getCurrentFragmentByTag();
		if (current instanceof IRefreshable && current.isAdded()) {
			((IRefreshable) current).refresh();
		}
		// Before any successful load, going online retries the configuration. After one, only the
		// current screen refreshes.
		if (!sLoadedAfterStart && getService() != null) {
			getService().updateConfigAndChannels();
		}
	}

	/**
	 * Forbidden and device-limit notices from the server.
	 */
	private void showNotice(int what) {
		int text;
		if (what == R.id.message_country_not_permitted) {
			text = R.string.error_country_not_permited;
		} else if (what == R.id.message_devices_not_enabled) {
			text = R.string.error_devices_not_enabled;
		} else if (what == R.id.message_devices_limit_exceeded) {
			text = R.string.error_devices_limit_exceeded;
		} else if (what == R.id.message_devices_add_limit_exceeded) {
			text = R.string.error_devices_add_limit_exceeded;
		} else if (what == R.id.message_device_replacement_not_allowed) {
			text = R.string.error_device_replacement_not_allowed;
		} else if (what == R.id.message_forbidden) {
			text = R.string.error_forbidden;
		} else {
			return;
		}
		// the message id as request code: a repeated notice replaces its own dialog only
		MessageFragmentDialog.showMessage(getSupportFragmentManager(), getString(text), null, what);
	}

	/**
	 * Asks once per run to update the app in the store.
	 */
	private void showUpdatePrompt() {
		if (sUpdatePromptShown) {
			return;
		}
		// The flag is set before the dialog, so even a dialog that came back null is not asked for
		// again.
		sUpdatePromptShown = true;
		ConfirmDialog dialog = ConfirmDialog.showMessage(getSupportFragmentManager(), getString(R.string.error_incompatible_version));
		if (dialog != null) {
			dialog.setConfirmDialogListener(new ConfirmDialog.ConfirmDialogListener() {
				@Override
				public void onDialogConfirm() {
					try {
						// If no activity handles the first intent, the one from
						// App.getOpenPlayIntent is started instead.
						startActivity(App.getOpenMarketIntent(ProjectBaseActivity.this));
					} catch (ActivityNotFoundException e) {
						startActivity(App.getOpenPlayIntent(ProjectBaseActivity.this));
					}
				}

				@Override
				public void onDialogCancel() {
				}
			});
		}
	}

	/**
	 * Tags with no fragment, or with one that is not a DialogFragment, are ignored.
	 */
	private void dismissDialog(String tag) {
		Fragment dialog = getSupportFragmentManager().findFragmentByTag(tag);
		if (dialog instanceof android.support.v4.app.DialogFragment) {
			((android.support.v4.app.DialogFragment) dialog).dismissAllowingStateLoss();
		}
	}

	@Override
	public void onLoadConfigDialogRetry(int requestCode) {
		// Without a bound service, a retry does nothing.
		if (getService() != null) {
			getService().updateConfigAndChannels();
		}
	}

	@Override
	public void onLoadConfigDialogCancel(int requestCode) {
		// Giving up on the configuration closes this activity.
		finish();
	}

	private void runInBackground(Runnable task) {
		// Each call starts a new thread with a fixed name; callers post their results back through
		// mHandler.
		new Thread(task, "ProjectBaseActivity").start();
	}
}
