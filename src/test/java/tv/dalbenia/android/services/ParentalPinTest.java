/*
 * Checks AppSettingsService's parental PIN: with no PIN set, every PIN fails. After
 * setParentalPin, only that PIN passes, and getParentalPin returns the entered digits as they were
 * typed.
 */
package tv.dalbenia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.inmite.android.fw.SL;

/**
 * The parental PIN check: against the stored hash only, and none passes while no hash is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalPinTest {

	@Test
	public void pinIsCheckedAgainstTheStoredHash() {
		AppSettingsService settings = SL.get(RuntimeEnvironment.getApplication(), AppSettingsService.class);
		// Robolectric gives each test a fresh application and preferences, so no PIN is stored
		// yet.
		assertFalse(settings.verifyParentalPin("1234"));
		settings.setParentalPin("1234");
		assertFalse(settings.verifyParentalPin("4321"));
		assertTrue(settings.verifyParentalPin("1234"));
		// the PIN entered last is kept for the set-top box
		assertEquals("1234", settings.getParentalPin());
	}
}
