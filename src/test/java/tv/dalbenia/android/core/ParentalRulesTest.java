/*
 * Checks ParentalControl's filtering and play check against the levels and lock flags set through
 * AppSettingsService, on a running app whose database holds the channels. The PIN test shows the
 * change dialogs in a bare FragmentActivity with a ChangeTarget fragment as their target, types
 * PINs through change, and reads either the error text or the PIN the target received.
 */
package tv.dalbenia.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.HashUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import tv.dalbenia.android.AppRun;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.fragments.pin.ChangePasswordDialog;
import tv.dalbenia.android.fragments.pin.ChangePurchasePasswordDialog;
import tv.dalbenia.android.model.ChannelColumns;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.DbService;

/**
 * Rules of parental control and PINs: audience filtering of lists and playback, the PIN hash, and
 * the checks of the PIN change dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalRulesTest {

	@Test
	public void listsAndPlaybackAreFilteredByAudienceWhileLocked() throws Exception {
		AppRun run = AppRun.start();
		try {
			// the app's channels in its database; one of them locked
			assertTrue(run.waitFor(() -> SL.get(run.app, DbService.class).getPurchasedChannelsMap().size() > 0, 20000));
			ContentValues locked = new ContentValues();
			locked.put(ChannelColumns.parentalControl.toString(), 1);
			// Marking "kids" as parentally controlled makes the items built with that channel key
			// count as coming from a locked channel.
			SL.get(run.app, DbService.class).updateChannelItem("kids", locked);
			AppSettingsService settings = SL.get(run.app, AppSettingsService.class);
			settings.setParentalAudienceLevel("OVER_12", "NOT_RATED");
			// ADULTS is a level the filter does not know; it is expected to be dropped while
			// locked.
			MovieEntity vod12 = vod("OVER_12"), vod15 = vod("OVER_15"), unknown = vod("ADULTS"), epg18 = epg("dal1", "OVER_18"),
					lockedChannel = epg("kids", "NOT_RATED");

			// unlocked: nothing goes
			settings.setParentLockStatus(false, false);
			// filterEntitiesSimple works on the list in place, so the size shows what it kept.
			assertEquals(5, filtered(run, vod12, vod15, unknown, epg18, lockedChannel).size());
			// locked: VOD above the listing level and of an unknown level goes; the guide's items stay;
			// a locked channel's items are marked
			settings.setParentLockStatus(true, false);
			// With a listing level of OVER_12, vod15 is above it and ADULTS is unknown, so both of
			// those VOD items go, while the two guide items stay.
			assertEquals(Arrays.asList(vod12, epg18, lockedChannel), filtered(run, vod12, vod15, unknown, epg18, lockedChannel));
			// The filter also marks the entities it keeps, so this entity carries a flag from the
			// call above.
			assertTrue(lockedChannel.isFromLockedChannel());
			// ... or go too when locked content is hidden
			settings.setParentalDontShowLocksHideEntirely(true);
			assertEquals(Arrays.asList(vod12, epg18), filtered(run, vod12, vod15, unknown, epg18, lockedChannel));
			// playing checks the playback level
			assertTrue(ParentalControl.checkEntityForPlay(run.app, vod12));
			// Under the playback level set at the start, vod12 may play and a NOT_RATED item may
			// not.
			assertFalse(ParentalControl.checkEntityForPlay(run.app, vod("NOT_RATED")));
			// a listing level of INDECENT counts as 18, so indecent items still go
			settings.setParentalAudienceLevel("INDECENT", "INDECENT");
			assertEquals(Arrays.asList(vod15), filtered(run, vod15, vod("INDECENT")));
		} finally {
			// Stopped in finally so a failed assertion does not leave the app running.
			run.stop();
		}
	}

	@Test
	public void pinsAreHashedAsTheBackendDoesAndChangesAreChecked() {
		// 32 lowercase hex digits of MD5, the form the backend hands out as parentalPinHash
		assertEquals("81dc9bdb52d04dc20036dbd8313ed055", HashUtils.md5("1234"));

		// A bare activity is enough to host the dialogs; this test starts no app.
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		final List<String> changed = new ArrayList<String>();
		Fragment target = new ChangeTarget(changed);
		// commitNow attaches the target at once, before the dialog is shown with it as its target
		// fragment.
		activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
		ChangePasswordDialog.show(activity.getSupportFragmentManager(), target);
		activity.getSupportFragmentManager().executePendingTransactions();
		// The tag ends in the request code: 0 here, 7 for the purchase dialog below.
		Dialog dialog = ((ChangePasswordDialog) activity.getSupportFragmentManager().findFragmentByTag("passwordChangeDialog-0")).getDialog();
		// the new PIN: digits only, of the required length, twice the same
		assertEquals("The PIN may contain digits only.", change(dialog, "12a4", "12a4"));
		assertEquals("The PIN is too short.", change(dialog, "123", "123"));
		assertEquals("The PINs do not match.", change(dialog, "1234", "1243"));
		// None of the three rejected tries reached the target.
		assertTrue(changed.isEmpty());
		change(dialog, "4321", "4321");
		assertEquals(Arrays.asList("4321"), changed);
		// A valid pair delivers the PIN to onPasswordChanged and closes the dialog; change returns
		// null in that case.
		assertFalse(dialog.isShowing());

		// the old purchase PIN is asked only when one is set
		SL.get(activity, AppSettingsService.class).setCurrentPurchasePinLength(0);
		ChangePurchasePasswordDialog.show(activity.getSupportFragmentManager(), null, 7);
		activity.getSupportFragmentManager().executePendingTransactions();
		Dialog purchase = ((ChangePurchasePasswordDialog) activity.getSupportFragmentManager()
				.findFragmentByTag("passwordPurchaseChangeDialog-7")).getDialog();
		assertFalse(purchase.findViewById(R.id.passwordOld).isShown());
	}

	/** Types the two PINs and presses OK; returns the error shown, if any. */
	private static String change(Dialog dialog, String pin1, String pin2) {
		((EditText) dialog.findViewById(R.id.password1)).setText(pin1);
		((EditText) dialog.findViewById(R.id.password2)).setText(pin2);
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		// Idling the main looper runs whatever the click posted before the error view is read.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		TextView error = (TextView) dialog.findViewById(R.id.passwordErrorMessage);
		// A hidden error view yields null, which is also what a successful change returns.
		return error.isShown() ? error.getText().toString() : null;
	}

	private static List<MovieEntity> filtered(AppRun run, MovieEntity... entities) {
		// Copied into an ArrayList because the filter removes items, which the fixed-size list
		// from Arrays.asList cannot do.
		List<MovieEntity> list = new ArrayList<MovieEntity>(Arrays.asList(entities));
		ParentalControl.filterEntitiesSimple(run.app, list);
		return list;
	}

	private static MovieEntity vod(String audience) {
		MovieEntity e = new MovieEntity();
		e.type = MovieEntity.TYPE_VOD;
		e.audience = audience;
		return e;
	}

	private static MovieEntity epg(String channelKey, String audience) {
		MovieEntity e = new MovieEntity();
		e.type = MovieEntity.TYPE_EPG;
		e.channelKey = channelKey;
		e.audience = audience;
		return e;
	}

	/** The fragment that asked for the PIN change. */
	public static class ChangeTarget extends Fragment implements ChangePasswordDialog.ChangePasswodDialogCallback {
		private final List<String> mChanged;

		public ChangeTarget() {
			this(new ArrayList<String>());
		}

		ChangeTarget(List<String> changed) {
			mChanged = changed;
		}

		@Override
		public void onPasswordChanged(String password, int requestCode) {
			// Records each delivered PIN; the request code is ignored.
			mChanged.add(password);
		}

		@Override
		public void onPasswordChangeCancel(int requestCode) {
		}
	}
}
