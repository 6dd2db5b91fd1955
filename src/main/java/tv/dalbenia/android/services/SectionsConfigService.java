/*
 * parseSectionConfigFromJson() maps the local file with the shared JSON mapper, runs
 * initKeyStateMap() and only then publishes the result. Every query resolves getSections() on each
 * call and picks the anonymous or the user block by the current sign-in state, so a sign-in change
 * switches blocks without parsing again. States are strings compared with STATE_ENABLED or
 * STATE_HIDDEN, so a missing block, key or flag reads as false.
 */
package tv.dalbenia.android.services;

import android.content.Context;
import android.text.TextUtils;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IService;
import eu.inmite.android.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.dalbenia.android.api.model.SectionsConfig;
import tv.dalbenia.android.api.model.SectionsConfig.Sections;
import tv.dalbenia.android.api.model.SectionsConfig.Sections.Section;

/**
 * Holds the menu sections and feature flags downloaded by ServerApiService.getSectionsConfiguration().
 * Until a configuration has been parsed no section is enabled or hidden, no feature is enabled and
 * the section lists are null.
 */
public class SectionsConfigService implements IService {

	private static final String CONFIG_FILE_NAME = "sections-config.json";

	private final Context mContext;

	/**
	 * Replaced as a whole on the update thread and read on the UI thread.
	 */
	private volatile SectionsConfig mConfig;

	public SectionsConfigService(Context context) {
		mContext = context;
	}

	/**
	 * The local copy of the downloaded configuration JSON.
	 */
	public File getConfigFile() {
		return new File(mContext.getFilesDir(), CONFIG_FILE_NAME);
	}

	/**
	 * Parses the local configuration file; on failure the configuration parsed before stays.
	 */
	public void parseSectionConfigFromJson() {
		File file = getConfigFile();
		if (!file.exists()) {
			DebugLog.w("SectionsConfigService.parseSectionConfigFromJson() - no configuration file");
			return;
		}
		try {
			SectionsConfig config = ServerApiService.getJSONMapper().readValue(file, SectionsConfig.class);
			// Run before the assignment, so readers never get a config without this set-up.
			config.initKeyStateMap();
			mConfig = config;
		} catch (Exception e) {
			DebugLog.e("SectionsConfigService.parseSectionConfigFromJson() failed", e);
		}
	}

	/**
	 * The block for the current kind of user (anonymous or signed in), null before parsing.
	 */
	private Sections getSections() {
		// Read once into a local, so a concurrent replacement cannot change the config between the
		// null check and its use.
		SectionsConfig config = mConfig;
		if (config == null) {
			return null;
		}
		return SL.get(mContext, AppSettingsService.class).isAnonymUser() ? config.getAnonymousUser() : config.getUser();
	}

	public List<Section> getTopSections() {
		Sections sections = getSections();
		return sections != null ? sections.getTop() : null;
	}

	public List<Section> getBottomSections() {
		Sections sections = getSections();
		return sections != null ? sections.getBottom() : null;
	}

	private String getState(String key) {
		Sections sections = getSections();
		return sections != null ? sections.getStateByKey(key) : null;
	}

	public boolean isSectionHidden(String key) {
		// A null state, from no config or an unknown key, is neither hidden nor enabled.
		return SectionsConfig.STATE_HIDDEN.equals(getState(key));
	}

	public boolean isSectionEnabled(String key) {
		return SectionsConfig.STATE_ENABLED.equals(getState(key));
	}

	/**
	 * Dotted "feature.*" keys map to the feature flags of the current block; any other key is
	 * treated as a section key.
	 */
	public boolean isFeatureEnabled(String featureKey) {
		Sections sections = getSections();
		if (sections == null) {
			return false;
		}
		String state;
		if ("feature.purchase".equals(featureKey)) {
			state = sections.getFeature_purchase();
		} else if ("feature.devicetype_tablet".equals(featureKey)) {
			state = sections.getFeatureDeviceType();
		} else if ("feature.extplayer".equals(featureKey)) {
			state = sections.getFeature_externalPlayer();
		} else if ("feature.playable_timeshift".equals(featureKey)) {
			state = sections.getFeature_playableTimeshift();
		} else if ("feature.remote_control".equals(featureKey)) {
			state = sections.getFeatureRemoteControl();
		} else if ("feature.channels_management".equals(featureKey)) {
			state = sections.getFeatureChannelsManagement();
		} else {
			// Example: feature.xyz is not listed above, so it is looked up as a section key.
			state = sections.getStateByKey(featureKey);
		}
		return SectionsConfig.STATE_ENABLED.equals(state);
	}

	/**
	 * The start section; tablets use their own setting when it is set.
	 */
	public String getInitSection() {
		Sections sections = getSections();
		if (sections == null) {
			return null;
		}
		// The tablet value wins only on a Honeycomb-or-later tablet and only when it is non-empty;
		// otherwise the common value is returned, which may be null.
		if (UIUtils.isTabletAndHasHoneycomb(mContext) && !TextUtils.isEmpty(sections.getSetting_startSectionTablet())) {
			return sections.getSetting_startSectionTablet();
		}
		return sections.getSetting_startSection();
	}

	/**
	 * True when no "movies_*" section or subsection is enabled.
	 */
	public boolean isAllVodSectionsDisabled() {
		List<Section> all = new ArrayList<Section>();
		// Without a config both lists are null, nothing is checked and the result is true.
		if (getTopSections() != null) {
			all.addAll(getTopSections());
		}
		if (getBottomSections() != null) {
			all.addAll(getBottomSections());
		}
		for (Section section : all) {
			if (isEnabledVodKey(section.getKey())) {
				return false;
			}
			// Only one level of subsections is searched.
			for (int i = 0; i < section.getSubsectionsCount(); i++) {
				if (isEnabledVodKey(section.getSubsection(i).getKey())) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean isEnabledVodKey(String key) {
		// Example: an enabled movies_new counts, while an enabled series_x never does; null keys
		// are skipped.
		return key != null && key.startsWith("movies_") && isSectionEnabled(key);
	}
}
