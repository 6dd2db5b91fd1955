/*
 * Builds the settings screen at runtime as a vertical stack of cards in one scroll view, then
 * routes every tap through a single click handler keyed on view tags. Settings guarded by the
 * parental lock are not changed directly. The tapped tag is remembered, the activity's unlock flow
 * is started, and the click is replayed when a lock-changed message arrives through the global
 * handler. Device rows are filled later, when the devices loader delivers its list. The saved
 * scroll position is restored and also drives the action bar alpha.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.AudienceEnum;
import tv.dalbenia.android.api.model.Device;
import tv.dalbenia.android.api.model.StbAccount;
import tv.dalbenia.android.core.Application;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.fragments.dialog.RenameDeviceFragmentDialog;
import tv.dalbenia.android.fragments.pin.ChangePasswordDialog;
import tv.dalbenia.android.fragments.pin.ChangePurchasePasswordDialog;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.SectionsConfigService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.view.CustomScrollView;

/**
 * The fragment is its own click, loader, rename-dialog, PIN-dialog, handler and scroll listener,
 * so all events come back into this one instance.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, LoaderGroupCallback<Object>, RenameDeviceFragmentDialog.RenameDeviceFragmentDialogCallback, Handler.Callback, ChangePasswordDialog.ChangePasswodDialogCallback, ChangePurchasePasswordDialog.ChangePurchasePasswodDialogCallback, CustomScrollView.ScrollViewListener {

	/**
	 * These string constants serve twice: as the tags set on the rows and as the keys stored in
	 * mUnlockAction. handleMessage finds a row again through findViewWithTag with the same key.
	 */
	private static final String PURCHASE_PIN = "purchase_pin";
	
	private static final String NETWORK_TYPE = "network_type";

	private static final String CHANNEL_LISTS = "channel_lists";
	private static final String LOCKED_CHANNELS = "locked_channels";

	private static final String AUTOLOCK = "autolock";
	private static final String AUDIENCE_LEVEL = "audience_level";
	private static final String AUDIENCE_LEVEL_PLAYBACK = "audience_level_playback";
	private static final String HIDE_ADULT_CONTENT = "hide_adult_content";
	private static final String PARENTAL_PIN = "parental_pin";
	public static final String OTHER_PAIRED_DEVICES = "other_paired_devices";
	public static final String PAIRED_STBS = "paired_stbs";
	private static final String CURRENT_DEVICE = "current_device";

	/**
	 * Stored in ButtonObject.action so that onClick can tell a delete button from a rename button
	 * on the same device row.
	 */
	private static final String ACTION_RENAME = "action_rename";
	private static final String ACTION_DELETE = "action_delete";

	private AppSettingsService mAppSettingsService;
	private LinearLayout vSettingsContainer, vPairedStbsLayout, vOtherPairedDevicesLayout, vCurrentDeviceLayout;
	private TextView audienceLevelInfo;
	/**
	 * mUnlockAction holds the tag of the row whose edit is waiting on a parental unlock. It is
	 * null when no unlock is pending.
	 */
	private String mCurrentPin,mUnlockAction;
	/**
	 * Passed as the action id of every item in a quick action menu, so onItemClick can pick which
	 * setting the chosen position belongs to.
	 */
	private static final int ID_AUTOLOCK = 0;
	private static final int ID_AUDIENCE_LEVEL = 1;
	private static final int ID_AUDIENCE_LEVEL_PLAYBACK = 2;
	/**
	 * Kept so that changing the listing audience can also overwrite the text shown on the playback
	 * row.
	 */
	private View vAudiencePlaybackRow;
	
	private CustomScrollView mScrollView;
	/**
	 * Restored from the saved state in onViewCreated and written back in onSaveInstanceState under
	 * the key "mLastScrollPosition".
	 */
	private int mLastScrollPosition = 0;
	
	/**
	 * The tag object for the delete and rename buttons on device rows. It carries the row group
	 * tag, the action, the device id and the shown name, so onClick needs no lookup.
	 */
	public class ButtonObject {
		private String title;
		private String action;
		private String id;
		private String tag;

		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getAction() {
			return action;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public String getTag() {
			return tag;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The settings service is fetched here because every card built in onViewCreated reads
		// from it.
		setHasOptionsMenu(true);
		mAppSettingsService = SL.get(this.getActivity(), AppSettingsService.class);
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent; the returned view is attached by the fragment
		// machinery.
		return inflater.inflate(R.layout.fragment_settings, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// A saved position exists only after a recreation. On a first show the position stays 0,
		// so the list opens at the top with the matching alpha.
		if( savedInstanceState != null ) {
			mLastScrollPosition = savedInstanceState.getInt("mLastScrollPosition",0);
		}
		
		mScrollView = (CustomScrollView)view.findViewById(R.id.settings_scroll_layout);
		mScrollView.setScrollViewListener(this);
		
		vSettingsContainer = (LinearLayout) view.findViewById(R.id.settings_container);
		initContent();
		
		// restore the saved scroll position and the matching action bar alpha
		mScrollView.scrollTo(0, mLastScrollPosition);
		((ProjectBaseActivity) getActivity()).getActionbarControler().setAlphaByPosition(mLastScrollPosition);
		
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		((ProjectBaseActivity) this.getActivity()).getActionbarControler().setCustomHome("section_settings");
		if( mScrollView != null ) {
			((ProjectBaseActivity) this.getActivity()).getActionbarControler().setAlphaByPosition(mLastScrollPosition);
		}
		super.onCreateOptionsMenu(menu, inflater);
		
	}

	private void initContent() {
		// Clearing first lets this run again on a refresh message without duplicating cards. Each
		// run creates new device containers, and the loader result then fills them.
		vSettingsContainer.removeAllViews();
		initNetworkTypeInfo();
		initChannelsCard();
		initParentalCard();
		initPinCard();
		initPairedStbsCard();
		initCurrentDeviceCard();
		initOtherDevicesCard();
		initAboutCard();
		// This must come last, because onLoadGroupFinished writes into vCurrentDeviceLayout and
		// vOtherPairedDevicesLayout, which initCurrentDeviceCard and initOtherDevicesCard create.
		refreshDeviceLoader();
	}

	private void refreshDeviceLoader() {
		ContentLoaders contentLoader = new ContentLoaders(this.getActivity(), this);
		// On a repeat call initLoader hands back the loader already registered under this id.
		// forceLoad then makes it fetch the device list again.
		Loader<Object> groupLoader = this.getLoaderManager().initLoader(tv.dalbenia.android.R.id.loader_devices, null, contentLoader);
		groupLoader.forceLoad();
	}

	private void initNetworkTypeInfo() {
		boolean state = mAppSettingsService.getConnectionChangedWarning();
		View networkInfo = addCheckbox(NETWORK_TYPE, getString(R.string.connection_change_checkbox_info), state, R.drawable.list_item_bg_selector_even);
		int marginLeft = (int) getResources().getDimension(R.dimen.card_margin_left);
		int marginRight = (int) getResources().getDimension(R.dimen.card_margin_right);
		// This row sits directly in the container rather than inside a card. The card side margins
		// are therefore copied into its padding so it lines up with the cards.
		networkInfo.setPadding(marginLeft, networkInfo.getPaddingTop(), marginRight, networkInfo.getPaddingBottom());
		vSettingsContainer.addView(networkInfo);
	}

	private void initChannelsCard() {
		LinearLayout channelsCard = getCardLayout();
		channelsCard.addView(addSettingsTitle(getString(R.string.settings_channels).toUpperCase(), R.drawable.icon_settings_channels));
		// The shading is picked by the card's current child count. The title makes the count 1, so
		// the locked channels row gets the odd selector, and the channel lists row (count 2) gets
		// the even one.
		channelsCard.addView(initLockedChannels(getBackgroundSelector(channelsCard)));
		channelsCard.addView(initChannelLists(getBackgroundSelector(channelsCard)));
		vSettingsContainer.addView(channelsCard);
	}

	private void initParentalCard() {
		LinearLayout parentalCard = getCardLayout();
		parentalCard.addView(addSettingsTitle(getString(R.string.settings_parental).toUpperCase(), R.drawable.icon_settings_parental_control));
		parentalCard.addView(initAutoLock(getBackgroundSelector(parentalCard)));
		parentalCard.addView(initHideAdultContent(getBackgroundSelector(parentalCard)));
		parentalCard.addView(initAudienceLevel(getBackgroundSelector(parentalCard)));
		parentalCard.addView(initAudienceLevelPlayback(getBackgroundSelector(parentalCard)));
		parentalCard.addView(initAudienceLevelInfo(getBackgroundSelector(parentalCard)));
		// The warning row exists only after initAudienceLevelInfo above, so the visibility update
		// has to follow it.
		updateAudienceLevelInfoVisibility();
		vSettingsContainer.addView(parentalCard);
	}

	private void initPinCard() {
		LinearLayout pinCard = getCardLayout();
		pinCard.addView(addSettingsTitle(getString(R.string.settings_pins).toUpperCase(), R.drawable.icon_settings_pin_codes));
		pinCard.addView(initParentalPin(getBackgroundSelector(pinCard)));
		// The purchase PIN row is added only when the purchase feature is enabled in the sections
		// config.
		if (SL.get(getActivity(), SectionsConfigService.class).isFeatureEnabled("feature.purchase")) {
			pinCard.addView(initPurchasePin(getBackgroundSelector(pinCard)));
		}
		vSettingsContainer.addView(pinCard);
	}

	private void initPairedStbsCard() {
		ServerApiService api = SL.get(getActivity(), ServerApiService.class);
		List<StbAccount> stbs = api.getStbsForEdit();
		// The whole card is left out when the service returns no STBs or null.
		if (stbs != null && !stbs.isEmpty()) {
			LinearLayout pairedStbsCard = getCardLayout();
			pairedStbsCard.addView(addSettingsTitle(getString(R.string.settings_paired_stbs).toUpperCase(), R.drawable.icon_settings_stb));
			pairedStbsCard.addView(initPairedStbsLayout());
			vSettingsContainer.addView(pairedStbsCard);
		}
	}

	private void initCurrentDeviceCard() {
		LinearLayout currentDeviceCard = getCardLayout();
		currentDeviceCard.addView(addSettingsTitle(getString(R.string.settings_currrent_device).toUpperCase(), UIUtils.isTabletAndHasHoneycomb(getActivity()) ? R.drawable.icon_settings_this_device_tablet : R.drawable.icon_settings_this_device_tablet_phone));
		currentDeviceCard.addView(initCurrentDevice());
		vSettingsContainer.addView(currentDeviceCard);
	}

	private void initOtherDevicesCard() {
		LinearLayout otherDevicesCard = getCardLayout();
		otherDevicesCard.addView(addSettingsTitle(getString(R.string.settings_other_paired_devices).toUpperCase(), R.drawable.icon_settings_devices));
		otherDevicesCard.addView(initOtherPairedDevices());
		vSettingsContainer.addView(otherDevicesCard);
	}

	private void initAboutCard() {
		// Index 0 holds the version name and index 1 the formatted build date, as filled by
		// getPackageInfo.
		String [] packageInfo = getPackageInfo();
		LinearLayout aboutCard = getCardLayout();
		aboutCard.addView(addSettingsTitle(getString(R.string.settings_about).toUpperCase(), R.drawable.icon_settings_about));
		aboutCard.addView(addRowWithText(getString(R.string.settings_version), packageInfo[0], R.color.list_item_bg_odd));
		aboutCard.addView(addRowWithText(getString(R.string.settings_date),packageInfo[1], android.R.color.transparent));
		vSettingsContainer.addView(aboutCard);
	}

	private LinearLayout getCardLayout() {
		LinearLayout cardLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int marginSmall = (int) getResources().getDimension(R.dimen.channels_card_margin_small);
		int marginLeft = (int) getResources().getDimension(R.dimen.card_margin_left);
		int marginRight = (int) getResources().getDimension(R.dimen.card_margin_right);
		// The small margin goes top and bottom, so two neighbouring cards are separated by twice
		// that value.
		params.setMargins(marginLeft, marginSmall, marginRight, marginSmall);
		cardLayout.setLayoutParams(params);
		cardLayout.setOrientation(LinearLayout.VERTICAL);
		cardLayout.setBackgroundResource(R.drawable.card_bg);
		return cardLayout;
	}

	private View initLockedChannels(int backgroundResource) {
		return addClickableRowWithText(LOCKED_CHANNELS, getString(R.string.settings_locked_channels),
				getString(R.string.edit).toUpperCase(), backgroundResource);
	}

	private View initChannelLists(int backgroundResource) {
		return addClickableRowWithText(CHANNEL_LISTS, getString(R.string.tv_channel_list),
				getString(R.string.edit).toUpperCase(), backgroundResource);
	}

	private View initAutoLock(int backgroundResource) {
		int autoLockValue = mAppSettingsService.getParentalAutoLock();
		// The stored number is turned into a resource name. A value of 5, for example, looks up
		// the string "lock_5", so a string with that exact name must exist for every stored value.
		int autolockIdentifier = getResources().getIdentifier("lock_" + autoLockValue, "string",getActivity().getPackageName());
		return addClickableRowWithText(AUTOLOCK, getString(R.string.pc_autolock_title),
				getString(autolockIdentifier).toUpperCase(), backgroundResource);
	}

	private View initHideAdultContent(int backgroundResource) {
		boolean state = mAppSettingsService.getParentalDontShowLocksHideEntirely();
		return addCheckbox(HIDE_ADULT_CONTENT, getString(R.string.pc_hide_parental_content), state, backgroundResource);
	}

	private View initAudienceLevel(int backgroundResource) {
		String value = mAppSettingsService.getParentalListingAudience(true);
		// The audience value is lower-cased and given the suffix "_short" to find its short label.
		// getIdentifier returns 0 when no such string exists.
		int valueIdentifier = getResources().getIdentifier(value.toLowerCase() + "_short", "string",getActivity().getPackageName());
		String valueText="";
		// When no short label is found the row shows an empty value instead of failing.
		if(valueIdentifier > 0)
			valueText=getString(valueIdentifier).toUpperCase();
		return addClickableRowWithText(AUDIENCE_LEVEL, getString(R.string.pc_audience_listing_title), valueText, backgroundResource);
	}

	private View initAudienceLevelPlayback(int backgroundResource) {
		String value = mAppSettingsService.getParentalPlaybackAudience(true);
		int valueIdentifier = getResources().getIdentifier(value.toLowerCase() + "_short", "string",getActivity().getPackageName());
		String valueText="";
		if(valueIdentifier > 0)
			valueText=getString(valueIdentifier).toUpperCase();
		// The row is assigned to vAudiencePlaybackRow and returned in one step, so the listing
		// audience handler can reach it.
		return vAudiencePlaybackRow=addClickableRowWithText(AUDIENCE_LEVEL_PLAYBACK, getString(R.string.pc_audience_playback_title), valueText, backgroundResource);
	}

	private View initAudienceLevelInfo(int backgroundResource) {
		audienceLevelInfo = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.layout_settings_info_text,
				null, false);
		audienceLevelInfo.setText(getString(R.string.pc_audience_warning));
		audienceLevelInfo.setBackgroundResource(backgroundResource);
		return audienceLevelInfo;
	}

	private void updateAudienceLevelInfoVisibility() {
		if (audienceLevelInfo != null) {
			// The warning is hidden only when neither the playback nor the listing audience equals
			// INDECENT (ignoring case). If either one does, it is shown.
			if (!AudienceEnum.INDECENT.toString().equalsIgnoreCase(mAppSettingsService.getParentalPlaybackAudience(true))
					&& !AudienceEnum.INDECENT.toString().equalsIgnoreCase(mAppSettingsService.getParentalListingAudience(true)))
				audienceLevelInfo.setVisibility(View.GONE);
			else
				audienceLevelInfo.setVisibility(View.VISIBLE);
		}
	}

	private View initParentalPin(int backgroundResource) {
		return addClickableRowWithText(PARENTAL_PIN, getString(R.string.settings_parental_pin),"****", backgroundResource);
	}

	private View initPurchasePin(int backgroundResource) {
		return addClickableRowWithText(PURCHASE_PIN, getString(R.string.settings_purchase_pin),"****", backgroundResource);
	}

	private View initCurrentDevice() {
		vCurrentDeviceLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		vCurrentDeviceLayout.setLayoutParams(params);
		vCurrentDeviceLayout.setOrientation(LinearLayout.VERTICAL);
		return vCurrentDeviceLayout;
	}

	private View initOtherPairedDevices() {
		vOtherPairedDevicesLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		vOtherPairedDevicesLayout.setLayoutParams(params);
		vOtherPairedDevicesLayout.setOrientation(LinearLayout.VERTICAL);
		return vOtherPairedDevicesLayout;
	}

	private View initPairedStbsLayout() {
		vPairedStbsLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		vPairedStbsLayout.setLayoutParams(params);
		vPairedStbsLayout.setOrientation(LinearLayout.VERTICAL);
		// Only rename can be offered here: the delete flag is false, and the rename button appears
		// only when the settings report this identity as master.
		List<StbAccount> stbs = SL.get(getActivity(), ServerApiService.class).getStbsForEdit();
		boolean isIdentityMaster = SL.get(getActivity(), AppSettingsService.class).isIdentityMaster();
		for (StbAccount stbAccount : stbs) {
			addRowWithButtons(PAIRED_STBS, stbAccount.code, stbAccount.deviceName, vPairedStbsLayout, false,
					isIdentityMaster, getBackgroundSimple(vPairedStbsLayout));
		}
		return vPairedStbsLayout;
	}

	private View addCheckbox(String tag, String title, boolean state, int backgroundResource) {
		RelativeLayout row = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_settings_checkbox, null, false);
		TextView title_ = (TextView) row.findViewById(R.id.title);
		title_.setText(title);
		setCheckboxState(row, state);
		row.setTag(tag);
		row.setOnClickListener(this);
		row.setBackgroundResource(backgroundResource);
		return row;
	}

	private boolean getCheckBoxState(View checkBox) {
		TextView checkBoxState = (TextView) checkBox.findViewById(R.id.state);
		// The yes/no state is stored as a Boolean in the tag of the state TextView rather than
		// read from its text. setCheckboxState must have run on the row before this is called.
		boolean state = (Boolean) checkBoxState.getTag();
		return state;
	}

	private void setCheckboxState(View checkBox, boolean state) {
		TextView checkBoxState = (TextView) checkBox.findViewById(R.id.state);
		checkBoxState.setText(state ? getString(R.string.yes).toUpperCase() : getString(R.string.no).toUpperCase());
		// The text and the Boolean tag are always written together, so getCheckBoxState matches
		// what is displayed.
		checkBoxState.setTag(state);
	}

	private View addSettingsTitle(String title, int iconResource) {
		LinearLayout titleLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_settings_title, null, false);
		TextView vTitle = (TextView) titleLayout.findViewById(R.id.title);
		ImageView vIcon = (ImageView) titleLayout.findViewById(R.id.icon);
		vIcon.setImageResource(iconResource);
		vTitle.setText(title);
		return titleLayout;
	}

	private View addClickableRow(String tag, String title, int backgroundResource) {
		View row = LayoutInflater.from(getActivity()).inflate(R.layout.layout_settings_clickable, null, false);
		TextView title_ = (TextView) row.findViewById(R.id.title);
		title_.setText(title);
		row.setTag(tag);
		row.setOnClickListener(this);
		row.setBackgroundResource(backgroundResource);
		return row;
	}
	
	private View addClickableRowWithText(String tag, String title, String value, int backgroundResource) {
		View row = LayoutInflater.from(getActivity()).inflate(R.layout.layout_settings_with_text, null, false);
		TextView title_ = (TextView) row.findViewById(R.id.title);
		TextView value_ = (TextView) row.findViewById(R.id.value);
		title_.setText(title);
		value_.setText(value);
		row.setTag(tag);
		row.setOnClickListener(this);
		row.setBackgroundResource(backgroundResource);
		return row;
	}

	private View addRowWithText(String title, String value, int backgroundResource) {
		View row = LayoutInflater.from(getActivity()).inflate(R.layout.layout_settings_with_text, null, false);
		TextView title_ = (TextView) row.findViewById(R.id.title);
		TextView value_ = (TextView) row.findViewById(R.id.value);
		title_.setText(title);
		value_.setText(value);
		row.setBackgroundResource(backgroundResource);
		return row;
	}

	/**
	 * Each enabled button gets its own ButtonObject with the same tag, id and title but a
	 * different action. A hidden button keeps no tag and no listener.
	 */
	private void addRowWithButtons(String tag, String id, String title, LinearLayout parent, boolean showDeleteBtn,
			boolean showRenameButton, int backgroundResource) {
		RelativeLayout row = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_settings_with_buttons, null, false);
		TextView title_ = (TextView) row.findViewById(R.id.title);
		ImageButton deleteBtn = (ImageButton) row.findViewById(R.id.delete);
		if (showDeleteBtn) {
			ButtonObject deleteObject = new ButtonObject();
			deleteObject.setTag(tag);
			deleteObject.setAction(ACTION_DELETE);
			deleteObject.setId(id);
			deleteObject.setTitle(title);
			deleteBtn.setTag(deleteObject);
			deleteBtn.setOnClickListener(this);
			deleteBtn.setVisibility(View.VISIBLE);
		} else {
			deleteBtn.setVisibility(View.GONE);
		}

		ImageButton renameBtn = (ImageButton) row.findViewById(R.id.rename);
		if (showRenameButton) {
			ButtonObject renameObject = new ButtonObject();
			renameObject.setTag(tag);
			renameObject.setAction(ACTION_RENAME);
			renameObject.setId(id);
			renameObject.setTitle(title);
			renameBtn.setTag(renameObject);
			renameBtn.setOnClickListener(this);
			renameBtn.setVisibility(View.VISIBLE);
		} else {
			renameBtn.setVisibility(View.GONE);
		}

		title_.setText(title);
		// The row itself gets a plain string tag too. None of onClick's string branches match the
		// device tags, so a tap on the row body does nothing and only the buttons act.
		row.setTag(tag);
		row.setOnClickListener(this);
		row.setBackgroundResource(backgroundResource);
		parent.addView(row);
	}

	private int getBackgroundSelector(ViewGroup parent) {
		// An even count gives the even selector and an odd count the odd one. A card holding just
		// its title (count 1) therefore gives its first row the odd selector.
		return (parent.getChildCount() % 2 == 0) ? R.drawable.list_item_bg_selector_even : R.drawable.list_item_bg_selector_odd;

	}
	private int getBackgroundSimple(ViewGroup parent) {
		// An empty container (count 0) gives its first row the list_item_bg_odd colour, the second
		// row is transparent, and so on in turn.
		return (parent.getChildCount() % 2 == 0) ? R.color.list_item_bg_odd : android.R.color.transparent;
	}

	private void doRenameAction(String name, String id, boolean isStbDevice) {
		Bundle bundle = new Bundle();
		String deviceName;
		// Only an STB with an empty or null name falls back to the default STB name; other devices
		// pass the name through unchanged.
		if(isStbDevice && TextUtils.isEmpty(name)) {
			deviceName = this.getActivity().getResources().getString(R.string.devices_default_stb_name);
		} else {
			deviceName = name;
		}
		bundle.putString("title", getString(R.string.rename_item));
		bundle.putString("message", getString(R.string.rename_item_name_to, new Object[] { deviceName }));
		bundle.putString("hint", getString(R.string.rename_item_new_name));
		bundle.putString("defaultInput", deviceName);
		bundle.putString("id", id);
		bundle.putBoolean("isStb", isStbDevice);
		// The id and isStb values in the bundle come back through onRenameDeviceDialogClose, which
		// is how the new name reaches the right device.
		RenameDeviceFragmentDialog.showMessage(this.getActivity().getSupportFragmentManager(), bundle, this, 0);
	}

	/**
	 * Display quick action view with options
	 * @param view The view that should be beside the QuickActions; its text is updated with the chosen value
	 * @param prefValues strings.xml reference values of the actions
	 * @param actionId the action to perform
	 */
	public void showQuickActions(final View view, String [] prefValues, final int actionId) {
		QuickAction quickAction = new QuickAction(this.getActivity());
		ActionItem actionItem;
		int identifier;
		// Each name in prefValues is resolved as a string resource for the item title. The item's
		// position in the menu is what onItemClick later uses to index its own values array.
		for(String prefValue: prefValues) {
			actionItem = new ActionItem();
			identifier = getResources().getIdentifier(prefValue, "string",getActivity().getPackageName());
			actionItem.setTitle(getString(identifier));
			actionItem.setActionId(actionId);
			quickAction.addActionItem(actionItem);
		}
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				int identifier = 0;
				String [] values = null;
				switch (actionId) {
				// For autolock and listing audience, onClick passes the same array that is read
				// here, so pos points at the entry the user tapped.
				case ID_AUTOLOCK:
					values = getResources().getStringArray(R.array.pc_pref_autolock_entries);
					//parse autolock value
					mAppSettingsService.setParentAutoLock(Integer.valueOf(values[pos].replace("lock_", "")));
					identifier = getResources().getIdentifier(values[pos].toLowerCase(), "string",getActivity().getPackageName());
					break;
				case ID_AUDIENCE_LEVEL:
					values = getResources().getStringArray(R.array.pc_pref_audience_entries);
					identifier = getResources().getIdentifier(values[pos].toLowerCase() + "_short", "string",getActivity().getPackageName());
					// The same value is written as both the listing and the playback audience. The
					// playback row is then labelled indecent_short, the same label the playback
					// branch shows when the two are equal.
					mAppSettingsService.setParentalAudienceLevel(values[pos], values[pos]);
					TextView audiencePlaybackValue = (TextView) vAudiencePlaybackRow.findViewById(R.id.value);
					if (audiencePlaybackValue !=null)
						audiencePlaybackValue.setText(getResources().getString(R.string.indecent_short).toUpperCase());
					((ProjectBaseActivity) getActivity()).getService().changeParentalAudience(mAppSettingsService.getParentalListingAudience(true),mAppSettingsService.getParentalPlaybackAudience(true));
					updateAudienceLevelInfoVisibility();
					break;
				case ID_AUDIENCE_LEVEL_PLAYBACK:
					values = getResources().getStringArray(R.array.pc_pref_audience_entries);
					// The listing audience stays as it is; only the playback level is replaced by
					// the chosen entry.
					mAppSettingsService.setParentalAudienceLevel(mAppSettingsService.getParentalListingAudience(true),values[pos]);
					updateAudienceLevelInfoVisibility();
					// When the new playback level equals the listing audience (ignoring case), the
					// row shows the indecent_short label instead of the entry's own short label.
					if(mAppSettingsService.getParentalListingAudience(true).equalsIgnoreCase(values[pos]))
						identifier = R.string.indecent_short;
					else
						identifier = getResources().getIdentifier(values[pos].toLowerCase() + "_short", "string",getActivity().getPackageName());
					((ProjectBaseActivity) getActivity()).getService().changeParentalAudience(mAppSettingsService.getParentalListingAudience(true),mAppSettingsService.getParentalPlaybackAudience(true));
					break;
				default:
					break;
				}
				// The view passed to showQuickActions is the value TextView of the row. It is left
				// unchanged when no label resource was found, because identifier stays 0.
				TextView value = (TextView) view;
				if (identifier>0)
					value.setText(getString(identifier).toUpperCase());
			}
		});
		quickAction.show(view);
	}
	
	@Override
	public void onClick(View view) {
		// The device buttons carry a ButtonObject tag, so they are handled before any string tag
		// check.
		if (view.getTag() instanceof ButtonObject) {
			ButtonObject buttonObject = (ButtonObject) view.getTag();
			if (OTHER_PAIRED_DEVICES.equals(buttonObject.getTag())) {
				if (ACTION_DELETE.equals(buttonObject.getAction())) {
					((ProjectBaseActivity) getActivity()).getService().removePairedDevice(buttonObject.getId());
				} else if (ACTION_RENAME.equals(buttonObject.getAction())) {
					doRenameAction(buttonObject.getTitle(), buttonObject.getId(), false);
				}
			} else if (CURRENT_DEVICE.equals(buttonObject.getTag())) {
				doRenameAction(buttonObject.getTitle(), buttonObject.getId(), false);
			} else if (PAIRED_STBS.equals(buttonObject.getTag())) {
				doRenameAction(buttonObject.getTitle(), buttonObject.getId(), true);
			}
		} else if (NETWORK_TYPE.equals("" + view.getTag())){
			mAppSettingsService.setConnectionChangedWarning(!(getCheckBoxState(view)));
			// This second read still returns the old state, because setCheckboxState has not run
			// yet, so the service and the display are both flipped to the same new value.
			setCheckboxState(view, !(getCheckBoxState(view)));
		} else if (HIDE_ADULT_CONTENT.equals("" + view.getTag())) {
			// While the parental lock is on, the edit is deferred: the tag is recorded and the tap
			// is replayed from handleMessage after a successful unlock.
			if (mAppSettingsService.isParentalLockLocked()) {
				performUnlockOperation(HIDE_ADULT_CONTENT);
			} else {
				mAppSettingsService.setParentalDontShowLocksHideEntirely(!(getCheckBoxState(view)));
				setCheckboxState(view, !(getCheckBoxState(view)));
			}
		} else if (LOCKED_CHANNELS.equals("" + view.getTag())) {
			if (mAppSettingsService.isParentalLockLocked()) {
				performUnlockOperation(LOCKED_CHANNELS);
			} else {
				((MainActivity) getActivity()).addFragment(R.id.root_container, ChannelsLockedFragment.class, null, true);
			}
		} else if (CHANNEL_LISTS.equals("" + view.getTag())) {
			if (mAppSettingsService.isParentalLockLocked()) {
				performUnlockOperation(CHANNEL_LISTS);
			} else {
				((MainActivity) getActivity()).addFragment(R.id.root_container, ChannelsGroupsFragment.class, null, true);
			}
		} else if (PARENTAL_PIN.equals("" + view.getTag())) {
			 // The parental PIN row always goes through unlock first. The change dialog is opened
			 // only from handleMessage.
			 performUnlockOperation(PARENTAL_PIN);
		} else if (PURCHASE_PIN.equals("" + view.getTag())) {
			ChangePurchasePasswordDialog.show(getActivity().getSupportFragmentManager(), this);
		} else if (AUTOLOCK.equals("" + view.getTag())) {
			if (mAppSettingsService.isParentalLockLocked()) {
				performUnlockOperation(AUTOLOCK);
			} else {
				String [] prefs = getResources().getStringArray(R.array.pc_pref_autolock_entries);
				View value = view.findViewById(R.id.value);
				showQuickActions(value, prefs, ID_AUTOLOCK);
			}
		} else if (AUDIENCE_LEVEL.equals("" + view.getTag())) {
			if (mAppSettingsService.isParentalLockLocked()) {
				performUnlockOperation(AUDIENCE_LEVEL);
			} else {
				String [] prefs = getResources().getStringArray(R.array.pc_pref_audience_entries);
				View value = view.findViewById(R.id.value);
				showQuickActions(value, prefs, ID_AUDIENCE_LEVEL);
			}
		}else if (AUDIENCE_LEVEL_PLAYBACK.equals("" + view.getTag())) {
			if (mAppSettingsService.isParentalLockLocked()) {
				performUnlockOperation(AUDIENCE_LEVEL_PLAYBACK);
			} else {
				String listingAudience = mAppSettingsService.getParentalListingAudience(true);
				// The choices for playback come from an array named after the current listing
				// audience, for example "pc_pref_audience_entries_" plus the lower-cased listing
				// value.
				int valuesId = getResources().getIdentifier("pc_pref_audience_entries_" + listingAudience.toLowerCase(), "array",getActivity().getPackageName());
				String [] prefs = getResources().getStringArray(valuesId);
				View value = view.findViewById(R.id.value);
				showQuickActions(value, prefs, ID_AUDIENCE_LEVEL_PLAYBACK);
			}
		}
	}
	
	/**
	 * Perform the unlock operation before editing the specific setting.
	 */
	private void performUnlockOperation(String prefTag) {
		// Must be set before the unlock starts, because the lock-changed message may be handled as
		// soon as the activity finishes unlocking.
		mUnlockAction = prefTag;
		((ProjectBaseActivity)getActivity()).performUnlockOperation();
	}
	
	@Override
	public void onLoadGroupFinished(Loader<Object> loader, Object data) {
		// Loader results can arrive after the fragment has left its activity. In that case, and
		// for null data, nothing is drawn.
		if (!this.isAdded()) {
			return;
		} else if (data == null) {
			return;
		} else if (loader.getId() == tv.dalbenia.android.R.id.loader_devices) {
			// Both device containers are emptied first, so a reload replaces the rows instead of
			// adding to them.
			List<Device> devices = (List<Device>) data;
			vCurrentDeviceLayout.removeAllViews();
			vOtherPairedDevicesLayout.removeAllViews();
			// indexOf uses Device.equals to search for a Device built from this device's id and an
			// empty name. When none matches, index is -1, no current-device row is added and every
			// device goes to the other list.
			Device currentDevice = Device.newInstance(Application.getDeviceID(this.getActivity()), "");
			int index = devices.indexOf(currentDevice);
			if (index > -1) {
				Device currentDevice1 = (Device) devices.get(index);
				// Removing the current device from the loaded list keeps it out of the other
				// devices card below.
				devices.remove(index);
				addRowWithButtons(CURRENT_DEVICE, currentDevice1.deviceId, currentDevice1.deviceName, vCurrentDeviceLayout, false, true,
						getBackgroundSimple(vCurrentDeviceLayout));
			}

			// Other devices get both delete and rename buttons; the current device above gets
			// rename only.
			for (Device device : devices) {
				addRowWithButtons(OTHER_PAIRED_DEVICES, device.deviceId, device.deviceName, vOtherPairedDevicesLayout, true,
						true, getBackgroundSimple(vOtherPairedDevicesLayout));
			}
		}
	}

	@Override
	public void onLoaderGroupReset(Loader<Object> loader) {

	}

	@Override
	public void onAttach(Activity activity) {
		// Registered on attach and removed on detach with the same three message ids, so the
		// global handler stops calling back once the fragment is gone.
		SL.get(activity, GlobalHandlerService.class).addListener(R.id.message_refresh_settings, this);
		SL.get(activity, GlobalHandlerService.class).addListener(R.id.message_parental_control_lock_changed, this);
		SL.get(activity, GlobalHandlerService.class).addListener(R.id.message_parental_lock_cancel, this);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		SL.get(getActivity(), GlobalHandlerService.class).removeListener(R.id.message_refresh_settings, this);
		SL.get(getActivity(), GlobalHandlerService.class).removeListener(R.id.message_parental_control_lock_changed, this);
		SL.get(getActivity(), GlobalHandlerService.class).removeListener(R.id.message_parental_lock_cancel, this);
		super.onDetach();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages that arrive while the fragment is not added are ignored; for all messages
		// handled here the method returns false.
		if (!this.isAdded())
			return false;

		switch (msg.what) {
		case R.id.message_refresh_settings:
			initContent();
			break;
		case R.id.message_parental_control_lock_changed:
			if(mUnlockAction != null) {
				// The pending row is found again by its tag in the current view tree. If the
				// content was rebuilt or the row is absent, the pending action is simply dropped.
				View view = vSettingsContainer.findViewWithTag(mUnlockAction);
				if(view != null) {
					if (PARENTAL_PIN.equals("" + view.getTag())) {
						ChangePasswordDialog.show(getActivity().getSupportFragmentManager(), this);
					}  else {
						// Replaying the click now takes the unlocked branch of onClick. The
						// parental PIN is the exception above, since replaying its click would
						// only ask for another unlock.
						onClick(view);
					}
				} 
				// Cleared after one attempt so that a later lock change does not replay an old
				// tap.
				mUnlockAction = null;
			} 
			break;
		case R.id.message_parental_lock_cancel:
			// A cancelled unlock discards the pending edit.
			mUnlockAction = null;
			break;
		default:
			break;
		}

		return false;
	}

	/*
	 * RenameDeviceFragmentDialogCallback
	 */
	@Override
	public void onRenameDeviceDialogClose(String id, String inputText, boolean isStb) {
		// An empty or null name from the dialog is ignored and no rename is sent.
		if (!TextUtils.isEmpty(inputText)) {
			((ProjectBaseActivity) this.getActivity()).getService().setDeviceName(id, inputText, isStb);
		}
	}

	/*
	 * ChangePasswodDialogCallback
	 */
	@Override
	public void onPasswordChangeCancel(int requestCode) {

	}

	@Override
	public void onPasswordChanged(String newPIN, int requestCode) {
		// The old PIN is read from the settings before the change request is sent, because the
		// service call needs both values.
		String oldPin = SL.get(getActivity(), AppSettingsService.class).getParentalPin();
		((ProjectBaseActivity) getActivity()).getService().changeParentalPin(newPIN,oldPin);
		((ProjectBaseActivity) getActivity()).getService().updateParentalPinLength();
		this.mCurrentPin = newPIN;
	}

	@Override
	public void onPasswordChanged(String newPassword, String oldPassword, int requestCode) {
		((ProjectBaseActivity) getActivity()).getService().changePurchasePin(newPassword, oldPassword);
	}
	
	@Override
	public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {
		((ProjectBaseActivity) this.getActivity()).getActionbarControler().setAlphaByPosition(y);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// scroll state
		if( mScrollView != null ) {
			// Saved under the same key that onViewCreated reads, so a recreated view scrolls back
			// to this offset.
			int scrollPosition = mScrollView.getScrollY();
			outState.putInt("mLastScrollPosition", scrollPosition);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	/*
    * Returns an array of 2 Strings: the version name and the formatted build date
    */
	private String [] getPackageInfo(){
		// Both entries start empty, so the about card still shows blank values if the package
		// lookup fails.
		String [] ans = {"",""};
	    try {
	        // Get package information
	        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
	        // Version name
	        ans[0] = pInfo.versionName;
	        // Fixed build date
	        long time = 1534754742283L; 
	        ans[1] = DateTimeUtil.convertTimetoDate(getActivity(), time, true);	    
        } catch (Exception e) {
	        e.printStackTrace();
	    }
		// After an exception the array holds whatever was filled before the failure.
		return ans;
	}
	
}
