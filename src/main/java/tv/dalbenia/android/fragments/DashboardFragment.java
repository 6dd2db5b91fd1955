/*
 * Builds the dashboard menu and switches the main content between sections. Top and bottom section
 * lists from SectionsConfigService are drawn into two LinearLayouts, and a click on a menu item
 * either toggles a category, runs a special action, or asks the hosting MainActivity to replace
 * its content fragment. Three keys (activeFragment, prevFragment and expandedSection) hold the
 * menu state; they are saved across recreation and drive highlighting and back navigation.
 * onViewCreated registers GlobalHandlerService listeners, which onDetach removes again. Messages
 * on those listeners can rebuild the menu or switch sections.
 */
package tv.dalbenia.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.HashMap;
import java.util.List;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.SectionsConfig.Sections.Section;
import tv.dalbenia.android.api.model.SectionsConfig.Sections.Section.Subsection;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.fragments.dialog.ActionDialog;
import tv.dalbenia.android.fragments.dialog.ConfirmDialog;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.SectionsConfigService;
import tv.dalbenia.android.services.ServerApiService;

public class DashboardFragment extends Fragment implements View.OnClickListener, Handler.Callback, ActionDialog.ActionDialogCallback, ConfirmDialog.ConfirmDialogListener {

	/**
	 * Maps section and subsection keys to the fragment class each one opens. A key with no entry
	 * here is never switched to by replaceFragment. Both my_recordings keys open the same class.
	 */
	private final HashMap<String, Class> mFragments = new HashMap<String, Class>();
	/**
	 * Key of the section currently shown. It marks the highlighted menu item and is saved under
	 * "lastFragment".
	 */
	private String activeFragment = null;
	/**
	 * Key that was active before the last successful switch; message_prev_fragment returns to it.
	 */
	private String prevFragment = null;
	/**
	 * Key of the single category whose subsections are listed inline, or null when every category
	 * is collapsed.
	 */
	private String expandedSection = null;
	private GlobalHandlerService mHandler;
	private SectionsConfigService sectionConfig;
	/**
	 * Selects which container and item layout buildMenu uses; PART_BOTTOM gets the small item
	 * layout.
	 */
	public static final int PART_TOP = 0;
	public static final int PART_BOTTOM = 1;
	public AppSettingsService appSettingsService;
	private LinearLayout dashboardTopContainer;
	private LinearLayout dashboardBottomContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so any layout params on the XML root element are not applied.
		return inflater.inflate(R.layout.dashboard_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			activeFragment = savedInstanceState.getString("lastFragment");
			prevFragment = savedInstanceState.getString("prevFragment");
			expandedSection = savedInstanceState.getString("expandedSection");
		}
		// A ConfirmDialog restored by the fragment manager after recreation would otherwise have
		// no listener, and confirming a logout shown before recreation would never reach
		// sendLogoutMessage.
		final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("ConfirmDialog");
		if (fragment != null && fragment instanceof ConfirmDialog) {
			((ConfirmDialog) fragment).setConfirmDialogListener(this);
		}

		this.sectionConfig = SL.get(getActivity(), SectionsConfigService.class);
		this.mHandler = SL.get(getActivity(), GlobalHandlerService.class);
		// Every listener added here has a matching removeListener in onDetach; a new message id
		// needs both.
		this.mHandler.addListener(R.id.message_parental_control_lock_changed, this);
		this.mHandler.addListener(R.id.message_dashboard_loaded, this);
		this.mHandler.addListener(R.id.message_switch_section, this);
		this.mHandler.addListener(R.id.message_prev_fragment, this);
		this.appSettingsService = SL.get(getActivity(), AppSettingsService.class);

		// The containers must be assigned before prepareListData, because that method ends by
		// calling buildMenu.
		dashboardTopContainer = (LinearLayout) view.findViewById(R.id.dashboard_top_container);
		dashboardBottomContainer = (LinearLayout) view.findViewById(R.id.dashboard_bottom_container);

		prepareListData();
		// start replacing of frames only if this is starting activity
		if (((ProjectBaseActivity) getActivity()).getCurrentFragmentByTag() == null && ProjectBaseActivity.isLoadedAfterStart()) {
			replaceByInitSection();
		}
	}

	private void initLogoLayout(View view) {
		RelativeLayout logoLayout = (RelativeLayout) view.findViewById(R.id.dashboard_logo_layout);
		// A short click clears only the access token and the server cookie.
		logoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SL.get(getActivity(), AppSettingsService.class).clearAccessToken();
				SL.get(getActivity(), ServerApiService.class).clearCookie();
				DebugLog.d("!!! ACCESS TOKEN !!! was cleared");
			}
		});

		// Returning false leaves the long press unconsumed, so the framework may also run the
		// click listener on release.
		logoLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				SL.get(getActivity(), AppSettingsService.class).clearAccessTokens();
				SL.get(getActivity(), ServerApiService.class).clearCookie();
				DebugLog.d("!!! TOKENS !!! was cleared");

				return false;
			}
		});
	}

	@Override
	public void onClick(View arg0) {
		// Every menu view carries a SectionPosition under R.id.section_position, set in
		// putAdultItem, putSectionItem or putSubsectionItem.
		SectionPosition sectionPosition = (SectionPosition) arg0.getTag(R.id.section_position);
		switch (sectionPosition.getType()) {
			case SectionPosition.TYPE_SECTION:
				// Remote items keep the set-top box messagingId in the subsection key slot (see
				// putRemotControlSections).
				if ("section_remote".equalsIgnoreCase(sectionPosition.getSectionKey())) {
					remoteControlActions(sectionPosition.getSubSectionKey());
				} else {
					sectionAction(sectionPosition.getSectionKey(), sectionPosition.isEnabled());
				}
				// Activating any top-level section collapses whatever category was expanded.
				expandedSection = null;
				buildMenu();
				break;
			case SectionPosition.TYPE_SUBSECTION:
				subitemAction(sectionPosition.getSubSectionKey(), sectionPosition.isEnabled());
				break;
			case SectionPosition.TYPE_CATEGORY:
				// Toggles the category. For example, with "movies" expanded, clicking "movies"
				// collapses it, while clicking another category expands that one instead, so at
				// most one stays open.
				if (TextUtils.equals(expandedSection, sectionPosition.getSectionKey())) {
					expandedSection = null;
				} else {
					expandedSection = sectionPosition.getSectionKey();
				}
				buildMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * Closes the sliding menu and then plays on the chosen set-top box.
	 */
	private void remoteControlActions(String messagingId) {
		((MainActivity) getActivity()).toggle();
		((ProjectBaseActivity) getActivity()).playOnStb(messagingId);
	}

	private void sectionAction(String key, boolean isEnabled) {
		// Login, logout and adult-content keys run actions here; every other key goes to the
		// fragment map.
		if ("section_login".equalsIgnoreCase(key)) {
			mHandler.sendEmptyMessage(R.id.message_login);
		} else if ("section_logout".equalsIgnoreCase(key)) {
			showLogoutConfirmDialog();
		} else if ("adult_content".equalsIgnoreCase(key)) {
			((ProjectBaseActivity) getActivity()).performLockUnlockOperation();
		} else {
			replaceFragment(key, isEnabled);
		}
	}

	private void subitemAction(String key, boolean isEnabled) {
		replaceFragment(key, isEnabled);
	}

	private void buildMenu() {
		buildMenu(dashboardTopContainer, sectionConfig.getTopSections(), PART_TOP);
		buildMenu(dashboardBottomContainer, sectionConfig.getBottomSections(), PART_BOTTOM);
	}

	/**
	 * Clears the container and redraws every item on each call. When sections is null the
	 * container keeps its old views.
	 */
	private void buildMenu(ViewGroup container, List<Section> sections, int menuPart) {
		if (sections != null) {
			container.removeAllViews();
			for (int i = 0; i < sections.size(); i++) {
				Section section = sections.get(i);
				// Hidden sections are left out entirely, together with their subsections.
				if (sectionConfig.isSectionHidden(section.getKey())) {
					continue;
				}
				if ("adult_content".equalsIgnoreCase(section.getKey())) {
					putAdultItem(container, section);
				} else if ("section_remote".equals(section.getKey())) {
					putRemotControlSections(container, section, menuPart);
				} else if ("section_logout".equals(section.getKey()) && !sectionConfig.isFeatureEnabled("section_my")) {
					String name = getStringByName(section.getKey());
					String userName = SL.get(getActivity(), AppSettingsService.class).getUserName();
					if (!TextUtils.isEmpty(userName) && !userName.equals("null")) {
						name += " (" + userName + ")";
					}
					putSectionItem(container, section, null, name, menuPart);
				} else {
					ViewGroup parentItem = putSectionItem(container, section, null, getStringByName(section.getKey()), menuPart);
					if (section.getSubsectionsCount() != 0) {
						for (int subsectionPosition = 0; subsectionPosition < section.getSubsectionsCount(); subsectionPosition++) {
							Subsection subsection = (Subsection) section.getSubsections().get(subsectionPosition);
							if (sectionConfig.isSectionHidden(subsection.getKey())) {
								continue;
							}
							String subitemKey = subsection.getKey();
							// Subsections appear inline only under the expanded category. For a
							// collapsed category whose subsection is active, for example
							// activeFragment "movies_all", the parent row is highlighted instead.
							if (section.getKey().equals(expandedSection)) {
								putSubsectionItem(container, section.getKey(), subitemKey, getStringByName(subitemKey));
							} else {
								if (activeFragment != null && activeFragment.equals(subitemKey)) {
									FrameLayout selector = (FrameLayout) parentItem.findViewById(R.id.listSelector);
									selector.setBackgroundResource(R.drawable.sliding_menu_item_selector_active);
								}
							}
						}
					}
				}
			}
		}
	}

	private void putRemotControlSections(ViewGroup container, Section section, int menuPart) {
		// Adds one item per set-top box, each reusing the same section but carrying that box's
		// messagingId. The item is titled "TV " plus the device name.
		List<StbAccount> stbs = SL.get(getActivity(), ServerApiService.class).getStbsForRemote(getActivity());

		for (StbAccount stb : stbs) {
			String stbName = "TV " + stb.deviceName;
			putSectionItem(container, section, stb.messagingId, stbName, menuPart);
		}
	}

	private void putAdultItem(ViewGroup container, Section section) {
		ViewGroup vCheckboxLayout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dashboard_checkbox_item, container, false);

		TextView titleItem = (TextView) vCheckboxLayout.findViewById(R.id.titleItem);
		TextView stateItem = (TextView) vCheckboxLayout.findViewById(R.id.stateItem);
		ImageView icon = (ImageView) vCheckboxLayout.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_adult_content);

		titleItem.setText(getStringByName(section.getKey()));
		// Shows the current parental lock state; message_parental_control_lock_changed rebuilds
		// the menu so this text updates.
		stateItem.setText(appSettingsService.isParentalLockLocked() ? "ON" : "OFF");

		// The adult item is always marked enabled, so a click never reaches the login dialog.
		vCheckboxLayout.setTag(R.id.section_position, new SectionPosition(SectionPosition.TYPE_SECTION, section.getKey(), null, true));
		vCheckboxLayout.setOnClickListener(this);
		vCheckboxLayout.setClickable(true);
		vCheckboxLayout.setFocusable(true);
		container.addView(vCheckboxLayout);
	}

	private ViewGroup putSectionItem(ViewGroup container, Section section, String subsectionKey, String name, int menuPart) {
		int layoutId;
		if (menuPart == PART_BOTTOM) {
			layoutId = R.layout.dashboard_section_item_small;
		} else {
			layoutId = R.layout.dashboard_section_item;
		}
		ViewGroup vGroupItem = (ViewGroup) LayoutInflater.from(getActivity()).inflate(layoutId, container, false);

		TextView groupTitle = (TextView) vGroupItem.findViewById(R.id.listTitle);
		ImageView indicator = (ImageView) vGroupItem.findViewById(R.id.listviewIndicator);
		FrameLayout selector = (FrameLayout) vGroupItem.findViewById(R.id.listSelector);

		ImageView icon = (ImageView) vGroupItem.findViewById(R.id.listIcon);
		// Icons follow the naming rule "ic_" + section key. getIdentifier returns 0 when no
		// drawable exists, and the icon is then hidden.
		int resourceIdentifier = getResources().getIdentifier("ic_" + section.getKey(), "drawable", getActivity().getPackageName());
		if (resourceIdentifier > 0) {
			icon.setImageResource(resourceIdentifier);
		} else {
			icon.setVisibility(View.GONE);
		}

		// The section_my row ignores the name argument and shows the user name, or the anonymous
		// label for anonymous users.
		if (isMySection(section.getKey())) {
			if (appSettingsService.isAnonymUser()) {
				groupTitle.setText(getResources().getString(R.string.anonym_name));
			} else {
				groupTitle.setText(appSettingsService.getUserName());
			}
		} else {
			groupTitle.setText(name);
		}
		
		SectionPosition sectionPosition;
		// Sections with subsections, the remote section aside, become expandable categories that
		// toggle on click rather than opening a fragment.
		if (section.getSubsectionsCount() > 0 && !"section_remote".equals(section.getKey())) {
			sectionPosition =  new SectionPosition(SectionPosition.TYPE_CATEGORY, section.getKey(), subsectionKey, sectionConfig.isSectionEnabled(section.getKey()));			
		} else {
			sectionPosition =  new SectionPosition(SectionPosition.TYPE_SECTION, section.getKey(), subsectionKey, sectionConfig.isSectionEnabled(section.getKey()));			
		}
		vGroupItem.setTag(R.id.section_position, sectionPosition);
		vGroupItem.setOnClickListener(this);
		vGroupItem.setClickable(true);
		vGroupItem.setFocusable(true);

		container.addView(vGroupItem);
		// Section rows match activeFragment ignoring case, while subsection matches elsewhere in
		// this class are case-sensitive.
		if (activeFragment != null && activeFragment.equalsIgnoreCase(section.getKey())) {
			selector.setBackgroundResource(R.drawable.sliding_menu_item_selector_active);
		} else {
			selector.setBackgroundResource(R.drawable.sliding_menu_item_selector_passive);
		}

		// The arrow shows "less" for the expanded category and "more" for a collapsed one.
		if (section.getSubsectionsCount() != 0 && !"section_remote".equals(section.getKey())) {
			if (section.getKey().equals(expandedSection)) {
				indicator.setImageResource(R.drawable.main_menu_icon_less);
			} else {
				indicator.setImageResource(R.drawable.main_menu_icon_more);
			}
			indicator.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.GONE);
		}

		return vGroupItem;
	}

	private void putSubsectionItem(ViewGroup container, String sectionKey, String subitemKey, String string) {
		ViewGroup childItem = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dashboard_subsection_item, container, false);

		TextView childTitle = (TextView) childItem.findViewById(R.id.childTitle);
		FrameLayout childSelector = (FrameLayout) childItem.findViewById(R.id.childSelector);

		childTitle.setText(string);
		// Only the active subsection gets a background here; the others keep whatever the layout
		// defines.
		if (activeFragment != null && activeFragment.equals(subitemKey)) {
			childSelector.setBackgroundResource(R.drawable.sliding_menu_item_selector_active);
		}

		// A subsection's enabled flag is looked up by its own key, not by its parent's.
		childItem.setTag(R.id.section_position, new SectionPosition(SectionPosition.TYPE_SUBSECTION, sectionKey, subitemKey, sectionConfig.isSectionEnabled(subitemKey)));
		childItem.setOnClickListener(this);
		childItem.setClickable(true);
		childItem.setFocusable(true);

		container.addView(childItem);
	}

	private boolean isMySection(String key) {
		return "section_my".equalsIgnoreCase(key);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Refills the key-to-fragment map from scratch and redraws the menu. It runs on view creation,
	 * on message_dashboard_loaded, and from replaceFragment when the map is empty.
	 */
	private void prepareListData() {
		mFragments.clear();
		mFragments.put("section_search", SearchFragment.class);
		mFragments.put("section_welcome", WelcomeFragment.class);
		mFragments.put("tv_guide", TVFragment.class);
		mFragments.put("tv_channels", ChannelsTvFragment.class);
		mFragments.put("movies_popular", PopularMoviesFragment.class);
		mFragments.put("movies_all", AllMoviesFragment.class);
		mFragments.put("movies_new_releases", NewReleasesFragment.class);
		mFragments.put("movies_genres", GenresFragment.class);
		mFragments.put("my_purchased", MyMoviesFragment.class);
		mFragments.put("my_recordings", MyRecordingsFragment.class);
		mFragments.put("my_recordings_plan", MyRecordingsFragment.class);
		mFragments.put("my_recent", MyRecentFragment.class);
		mFragments.put("my_reminders", MyEventsFragment.class);
		mFragments.put("my_bookmarks", MyBookmarksFragment.class);
		mFragments.put("section_settings", SettingsFragment.class);
		mFragments.put("tv_channel_list", ChannelsGroupsFragment.class);

		buildMenu();
	}

	/**
	 * Treats the key as a string resource name and falls back to the raw key. For example,
	 * "tv_guide" resolves to R.string.tv_guide when that resource exists, and otherwise stays
	 * "tv_guide".
	 */
	private String getStringByName(String aString) {
		String packageName = getActivity().getPackageName();
		int resId = getActivity().getResources().getIdentifier(aString, "string", packageName);
		return resId > 0 ? getString(resId) : aString;
	}

	/**
	 * Fetches sectionConfig itself if it is still null, since it can be called from outside before
	 * onViewCreated has run.
	 */
	public void replaceByInitSection() {
		DebugLog.d("DashboardFragment.replaceByInitSection()");
		if (sectionConfig == null) {
			sectionConfig = SL.get(getActivity(), SectionsConfigService.class);
		}
		String initSection = sectionConfig.getInitSection();
		DebugLog.d("Start section: " + initSection);
		// The start section opens only for a signed-in user, or when anonymous use is enabled in
		// resources, and only if a start key is configured.
		if ((!appSettingsService.isAnonymUser() || getActivity().getResources().getBoolean(R.bool.anonym_enabled)) && !TextUtils.isEmpty(initSection)) {
			this.replaceFragment(sectionConfig.getInitSection(), true);
		}
	}

	private void replaceFragment(String key, boolean isEnabled) {
		replaceFragment(key, null, isEnabled);
	}

	/**
	 * Checks whether the section is enabled through the config, and does nothing until
	 * sectionConfig has been set.
	 */
	public void switchSection(String sectionKey, Bundle nextSectionArguments) {
		if (this.sectionConfig != null) {
			this.replaceFragment(sectionKey, nextSectionArguments, sectionConfig.isSectionEnabled(sectionKey));
		}
	}

	/**
	 * For a disabled section, a dialog offers login under request code message_login, which
	 * onDialogAction handles. An enabled key with no fragment class changes nothing.
	 */
	private void replaceFragment(String key, Bundle nextSectionArguments, boolean isEnabled) {
		if (!isEnabled) {
			ActionDialog.showMessage(getActivity().getSupportFragmentManager(), this, R.id.message_login, getString(R.string.ab_menu_login), getString(R.string.cancel),
					getString(R.string.dialog_section_only_for_user));

		} else {
			if (mFragments.size() == 0) {
				prepareListData();
			}

			if (mFragments.get(key) != null) {
				// prevFragment is only overwritten when something was active. Reselecting the
				// current key therefore makes prevFragment equal activeFragment.
				if (activeFragment != null) {
					prevFragment = activeFragment;
				}
				activeFragment = key;
				// The menu is rebuilt right away so the new highlight appears before the content
				// swap.
				buildMenu();

				if (UIUtils.isTabletAndHasHoneycomb(getActivity())) {
					((ProjectBaseActivity) getActivity()).closeDetailFragment();
					((ProjectBaseActivity) getActivity()).closeFacetDashboard();
				}

				((ProjectBaseActivity) getActivity()).initTouchLayer(key, true);

				((MainActivity) getActivity()).showContent();
				((MainActivity) getActivity()).setSlidingMenuTouchMode(0);
				// Stores the key as the last opened section.
				SL.get(getActivity(), AppSettingsService.class).setLastSectionKey(key);

				// The content is replaced 400 ms after showContent. The getActivity check skips
				// the swap if the fragment was detached during that delay.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (getActivity() != null && getFragmentClass(isEnabled, key) != null) {
							((MainActivity) getActivity()).clearContent();
							((ProjectBaseActivity) getActivity()).getActionbarControler().setActionbarBackground(key);
							((ProjectBaseActivity) getActivity()).setCurrentSectionName(key);

							((MainActivity) getActivity()).replaceFragment(getFragmentClass(isEnabled, key), nextSectionArguments, false, false);
						}
					}
				}, 400);

			}
		}
	}

	/**
	 * Falls back to DisabledFragment for a disabled or unmapped key. From replaceFragment,
	 * isEnabled is already true and the key is mapped, so the mapped class is returned.
	 */
	public Class getFragmentClass(boolean isEnabled, String key) {
		return isEnabled && mFragments.get(key) != null ? mFragments.get(key) : DisabledFragment.class;
	}

	/**
	 * Searches the top list first, then the bottom list. The first case-insensitive key match ends
	 * that list's search, and a hidden match counts as not found, so the bottom list is still
	 * searched.
	 */
	public Section getSection(String key) {
		Section section = null;
		for (Section sec : sectionConfig.getTopSections()) {
			if (key.equalsIgnoreCase(sec.getKey())) {
				if (!sectionConfig.isSectionHidden(sec.getKey())) {
					section = sec;
				}
				break;
			}
		}

		if (section == null) {
			for (Section sec : sectionConfig.getBottomSections()) {
				if (key.equalsIgnoreCase(sec.getKey())) {
					if (!sectionConfig.isSectionHidden(sec.getKey())) {
						section = sec;
					}
					break;
				}
			}
		}
		return section;
	}

	@Override
	public void onDetach() {
		// Mirrors the four registrations in onViewCreated.
		this.mHandler.removeListener(R.id.message_parental_control_lock_changed, this);
		this.mHandler.removeListener(R.id.message_dashboard_loaded, this);
		this.mHandler.removeListener(R.id.message_switch_section, this);
		this.mHandler.removeListener(R.id.message_prev_fragment, this);
		super.onDetach();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages arriving while the fragment is not added are ignored.
		if (!isAdded())
			return true;
		if (msg.what == R.id.message_parental_control_lock_changed) {
			buildMenu();
		} else if (msg.what == R.id.message_dashboard_loaded) {
			prepareListData();
			buildMenu();
			// The start section opens only if the activity still has no content fragment.
			if (((ProjectBaseActivity) getActivity()).getCurrentFragmentByTag() == null) {
				replaceByInitSection();
			}
		} else if (msg.what == R.id.message_switch_section) {
			// Setting activeFragment first makes replaceFragment copy this same key into
			// prevFragment. The section is treated as enabled without checking the config.
			activeFragment = (String) msg.obj;
			replaceFragment((String) msg.obj, true);
		} else if (msg.what == R.id.message_prev_fragment) {
			// Goes back to the previous section when it differs from the current one; otherwise
			// falls back to the configured start section.
			if (prevFragment != null && !prevFragment.equals(activeFragment))
				replaceFragment(prevFragment, sectionConfig.isSectionEnabled(prevFragment));
			else
				replaceByInitSection();
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys read back in onViewCreated.
		outState.putString("lastFragment", activeFragment);
		outState.putString("prevFragment", prevFragment);
		outState.putString("expandedSection", expandedSection);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDialogCancel(int requestCode) {
	}

	@Override
	public void onDialogAction(int requestCode) {
		// Only the login request code has an action; it forwards the login message to the global
		// handler.
		if (requestCode == R.id.message_login) {
			mHandler.sendEmptyMessage(R.id.message_login);
		}
	}

	@Override
	public void onDialogConfirm() {
		sendLogoutMessage();
	}

	@Override
	public void onDialogCancel() {

	}

	private void showLogoutConfirmDialog() {
		ConfirmDialog confirmDialog = ConfirmDialog.showMessage(getActivity().getSupportFragmentManager(), getActivity().getResources().getString(R.string.logout_dialog_message));
		// When showMessage returns null, logout is sent at once, without confirmation.
		if (confirmDialog == null) {
			sendLogoutMessage();
		} else {
			confirmDialog.setConfirmDialogListener(this);
		}
	}

	private void sendLogoutMessage() {
		Message msg = new Message();
		msg.what = R.id.message_logout;
		msg.arg1 = 1;
		SL.get(getActivity(), GlobalHandlerService.class).sendMessage(msg);
	}

	public String getCurrentSectionKey() {
		return activeFragment;
	}

	/**
	 * Immutable tag attached to each menu view, telling onClick how to treat the click.
	 */
	public class SectionPosition {

		/**
		 * A category toggles its expansion, a section runs an action or opens a fragment, and a
		 * subsection always opens a fragment.
		 */
		public static final int TYPE_CATEGORY = 0;

		public static final int TYPE_SECTION = 1;

		public static final int TYPE_SUBSECTION = 2;

		private final int type;

		private final String sectionKey;

		private final String subSectionKey;

		private final boolean enabled;

		public SectionPosition(int type, String sectionKey, String subsectionKey, boolean enabled) {
			super();
			this.sectionKey = sectionKey;
			// Holds the subsection key for subsection items, the messagingId for remote items, and
			// null otherwise.
			this.subSectionKey = subsectionKey;
			this.type = type;
			this.enabled = enabled;
		}

		public int getType() {
			return this.type;
		}

		public String getSectionKey() {
			return this.sectionKey;
		}

		public String getSubSectionKey() {
			return this.subSectionKey;
		}

		public boolean isEnabled() {
			return this.enabled;
		}
	}
}
