/*
 * Wires the drawer, the section content and loading. onCreate adds the menu fragment and handles a
 * reminder only on a fresh start, because a restored activity gets its fragments back from the
 * FragmentManager; later reminders arrive through onNewIntent. The UpdateService callback starts
 * the config and channel update unless sLoadedAfterStart is set, and onConfigurationLoaded then
 * empties the content after a first load. Navigation goes through clearContent, which empties the
 * container, and addFragment, which stacks sub-screens or sends some of them to PhoneActivity on
 * phones.
 */
package tv.dalbenia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.fragments.ChannelsAbstractLockedFragment;
import tv.dalbenia.android.fragments.DashboardFragment;
import tv.dalbenia.android.guide.screens.GuideSwipeMenuOpen;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.UpdateService;

/**
 * The launcher. The menu (DashboardFragment) sits in a drawer; sections and sub-screens go into
 * R.id.root_container. On start it loads the configuration through the UpdateService; a reminder
 * notification opens it with the entity whose detail to show.
 */
public class MainActivity extends ProjectBaseActivity {

	/**
	 * The menu's touch mode that turns swiping off (the other modes let it open by a swipe).
	 */
	private static final int MENU_TOUCH_MODE_NONE = 2;
	private static final int REQUEST_PHONE_SCREEN = 1;
	private static final String EXTRA_ENTITY_ID = "entityId";
	private static final String EXTRA_ENTITY_TYPE = "entityType";

	private DrawerLayout mDrawer;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// This runs on every create, so after a rotation the settings hold the widths from the new
		// configuration's resources.
		storeGridItemWidths();
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.menu_container, new DashboardFragment(), DASHBOARD_FRAGMENT_TAG).commit();
			handleReminderIntent(getIntent());
		}
		showGuide(GuideSwipeMenuOpen.class.getName(), GuideSwipeMenuOpen.START_DELAY);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent instead of the one that started the
		// activity.
		setIntent(intent);
		handleReminderIntent(intent);
	}

	@Override
	protected void onUpdateServiceConnected(UpdateService service) {
		if (!sLoadedAfterStart) {
			service.updateConfigAndChannels();
		}
	}

	/**
	 * After a login the screen shown is dropped, so the menu opens the start section for the user
	 * once the dashboard has loaded.
	 */
	@Override
	protected void onConfigurationLoaded(boolean firstLoad) {
		Fragment root = getCurrentFragmentByTag();
		if (firstLoad && root != null) {
			clearContent();
			// commitAllowingStateLoss lets the removal go through even after the activity's state
			// was saved, where commit would throw.
			getSupportFragmentManager().beginTransaction().remove(root).commitAllowingStateLoss();
		}
	}

	/**
	 * The grid cell widths the grids and carousels read from the settings.
	 */
	private void storeGridItemWidths() {
		AppSettingsService settings = SL.get(this, AppSettingsService.class);
		settings.setGridItemWidth(getResources().getDimensionPixelSize(R.dimen.grid_item_width));
		settings.setGridItemWidthLandscape(getResources().getDimensionPixelSize(R.dimen.grid_item_width_landscape));
		settings.setRecentChannelsItemWidth(getResources().getDimensionPixelSize(R.dimen.grid_item_channel_width));
	}

	private void handleReminderIntent(Intent intent) {
		// Both extras must be present. A missing id reads as 0 and a missing type as null, and
		// either one skips the detail.
		int entityId = intent.getIntExtra(EXTRA_ENTITY_ID, 0);
		String entityType = intent.getStringExtra(EXTRA_ENTITY_TYPE);
		if (entityId != 0 && entityType != null) {
			openDetailFragment(entityId, entityType);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Menu
	// ---------------------------------------------------------------------------------------

	public void toggle() {
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		} else {
			mDrawer.openDrawer(GravityCompat.START);
		}
	}

	public void showContent() {
		mDrawer.closeDrawer(GravityCompat.START);
	}

	public void setSlidingMenuTouchMode(int touchMode) {
		// Only mode 2 locks the drawer closed; any other value unlocks it.
		mDrawer.setDrawerLockMode(touchMode == MENU_TOUCH_MODE_NONE ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
				: DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In back mode, home falls through to the superclass instead of toggling the menu.
		if (item.getItemId() == android.R.id.home && !getActionbarControler().isBackMode()) {
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void goBack() {
		// An open drawer takes the back press, so back first closes the menu before it leaves a
		// screen.
		if (mDrawer.isDrawerOpen(GravityCompat.START)) {
			mDrawer.closeDrawer(GravityCompat.START);
		} else {
			super.goBack();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Sections and sub-screens
	// ---------------------------------------------------------------------------------------

	/**
	 * Opens the section through the menu, as a click on its row would.
	 */
	public void switchSection(String sectionKey, Bundle args) {
		Fragment dashboard = getSupportFragmentManager().findFragmentByTag(DASHBOARD_FRAGMENT_TAG);
		// Nothing happens if the dashboard is missing or is of another type.
		if (dashboard instanceof DashboardFragment) {
			((DashboardFragment) dashboard).switchSection(sectionKey, args);
		}
	}

	/**
	 * Empties the content before a new section: detail, filter panel and the sub-screens and
	 * calendar on the back stack go.
	 */
	public void clearContent() {
		closeDetailFragment();
		FragmentManager fm = getSupportFragmentManager();
		Fragment facet = getFacetDashboardFragment();
		if (facet != null) {
			fm.beginTransaction().remove(facet).commitAllowingStateLoss();
		}
		forgetFacetDashboard();
		if (fm.getBackStackEntryCount() > 0) {
			// A null name with POP_BACK_STACK_INCLUSIVE pops every entry (asynchronously), so all
			// stacked sub-screens are undone and the hidden section is shown again.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Pushes a sub-screen over the section, which is hidden with its views kept until back shows it
	 * again. On phones the screens made for a separate host (those returning a result, the locked
	 * channels) open in a PhoneActivity.
	 */
	public void addFragment(int containerId, Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack) {
		closeDetailFragment();
		// The PhoneActivity route applies only when the device is not a Honeycomb-or-later tablet;
		// such tablets add every screen here.
		if (!UIUtils.isTabletAndHasHoneycomb(this) && isPhoneScreen(fragmentClass)) {
			startActivityForResult(PhoneActivity.createIntent(this, fragmentClass, args), REQUEST_PHONE_SCREEN);
		} else {
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), args);
			FragmentTransaction ft = fm.beginTransaction();
			Fragment below = fm.findFragmentById(containerId);
			if (below != null) {
				ft.hide(below);
			}
			ft.add(containerId, fragment, ROOT_FRAGMENT_TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			if (addToBackStack) {
				// Without addToBackStack, back cannot undo the push, and the hidden fragment stays
				// hidden.
				ft.addToBackStack(null);
			}
			// The title comes from the new fragment or from its args through BaseActivity, and
			// becomes the bread crumb this back stack entry reports.
			ft.setBreadCrumbTitle(getFragmentBreadCrumbTitle(fragment, args)).commit();
		}
	}

	private static boolean isPhoneScreen(Class<? extends Fragment> fragmentClass) {
		// isAssignableFrom also matches subclasses, so any fragment that extends either type
		// counts.
		return PhoneActivity.ReturnIntentInterface.class.isAssignableFrom(fragmentClass)
				|| ChannelsAbstractLockedFragment.class.isAssignableFrom(fragmentClass);
	}
}
