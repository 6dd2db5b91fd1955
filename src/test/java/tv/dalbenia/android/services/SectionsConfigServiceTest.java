/*
 * Checks that SectionsConfigService reads section states and feature flags from its config file,
 * separately for anonymous and logged-in users. The test writes CONFIG to getConfigFile() and
 * calls parseSectionConfigFromJson. It then switches the anonymous flag in AppSettingsService
 * without parsing again. Each query must answer from the profile of the current kind of user.
 */
package tv.dalbenia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.inmite.android.fw.SL;

/**
 * The menu's section states and feature flags as the sections configuration gives them, per kind
 * of user.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsConfigServiceTest {

	/**
	 * Holds two profiles, anonymousUser and user. Each has a start section, a purchase flag, and
	 * top and bottom section lists whose entries are enabled, hidden or disabled, with optional
	 * subsections. The flag written feature_purchase is queried as feature.purchase.
	 */
	private static final String CONFIG = "{"
			+ "\"anonymousUser\": {\"setting_start_section\": \"section_welcome\", \"feature_purchase\": \"disabled\","
			+ " \"top\": [{\"key\": \"section_welcome\", \"state\": \"enabled\"}, {\"key\": \"tv_channel_list\", \"state\": \"hidden\"},"
			+ "  {\"key\": \"section_my\", \"state\": \"enabled\", \"subsections\": [{\"key\": \"my_recent\", \"state\": \"disabled\"}]}],"
			+ " \"bottom\": [{\"key\": \"section_login\", \"state\": \"enabled\"}]},"
			+ "\"user\": {\"setting_start_section\": \"tv_channels\", \"feature_purchase\": \"enabled\","
			+ " \"top\": [{\"key\": \"movies_all\", \"state\": \"enabled\"}, {\"key\": \"tv_channel_list\", \"state\": \"enabled\"},"
			+ "  {\"key\": \"section_my\", \"state\": \"enabled\", \"subsections\": [{\"key\": \"my_recent\", \"state\": \"enabled\"}]}],"
			+ " \"bottom\": [{\"key\": \"section_logout\", \"state\": \"enabled\"}]}}";

	private SectionsConfigService mSections;
	private AppSettingsService mSettings;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		mSections = SL.get(app, SectionsConfigService.class);
		mSettings = SL.get(app, AppSettingsService.class);
	}

	@Test
	public void nothingIsEnabledOrHiddenBeforeAConfigurationIsParsed() {
		// Before any parse, there are no top sections and every query is false, even
		// feature.remote_control, which is true once a config without it has been parsed.
		assertNull(mSections.getTopSections());
		assertFalse(mSections.isSectionEnabled("section_welcome"));
		assertFalse(mSections.isSectionHidden("section_welcome"));
		assertFalse(mSections.isFeatureEnabled("feature.remote_control"));
	}

	@Test
	public void statesAndFeaturesFollowTheKindOfUser() throws Exception {
		FileWriter file = new FileWriter(mSections.getConfigFile());
		file.write(CONFIG);
		// The writer is closed before parsing, so the whole text is on disk when the service reads
		// it.
		file.close();
		mSections.parseSectionConfigFromJson();

		mSettings.setAnonymUser(true);
		assertEquals("section_welcome", mSections.getInitSection());
		assertTrue(mSections.isSectionEnabled("section_welcome") && !mSections.isSectionHidden("section_welcome"));
		assertTrue(mSections.isSectionHidden("tv_channel_list") && !mSections.isSectionEnabled("tv_channel_list"));
		// a disabled subsection: neither enabled nor hidden
		assertFalse(mSections.isSectionEnabled("my_recent") || mSections.isSectionHidden("my_recent"));
		// section_logout appears only in the user profile, so the anonymous profile reports it as
		// not enabled.
		assertFalse(mSections.isSectionEnabled("section_logout"));
		assertFalse(mSections.isFeatureEnabled("feature.purchase"));
		// The anonymous lists contain no movies_all, unlike the user profile, for which this is
		// false below.
		assertTrue(mSections.isAllVodSectionsDisabled());
		// flags the configuration leaves out: remote control on, tablet device type off
		assertTrue(mSections.isFeatureEnabled("feature.remote_control"));
		assertFalse(mSections.isFeatureEnabled("feature.devicetype_tablet"));

		mSettings.setAnonymUser(false);
		assertEquals("tv_channels", mSections.getInitSection());
		assertEquals("section_logout", mSections.getBottomSections().get(0).getKey());
		assertTrue(mSections.isSectionEnabled("tv_channel_list") && mSections.isSectionEnabled("my_recent"));
		// isFeatureEnabled also answers for a section key: section_my is enabled in the user
		// profile.
		assertTrue(mSections.isFeatureEnabled("feature.purchase") && mSections.isFeatureEnabled("section_my"));
		assertFalse(mSections.isAllVodSectionsDisabled());
	}
}
