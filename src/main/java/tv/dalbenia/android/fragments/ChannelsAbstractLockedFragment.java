/*
 * Channel list base that locks itself behind the parental PIN. Each time it resumes while the lock
 * is on, it opens a PasswordDialog with the current PIN length and asks the activity's service to
 * refresh the stored PIN hash and length. Cancelling navigates back in a way that depends on the
 * activity type. Authorisation is passed to ProjectBaseActivity.onPasswordAuthorize with the same
 * request code.
 */
package tv.dalbenia.android.fragments;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.fragment.DragSortListFragment;

import tv.dalbenia.android.PhoneActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.fragments.pin.PasswordDialog;
import tv.dalbenia.android.services.AppSettingsService;

public abstract class ChannelsAbstractLockedFragment extends DragSortListFragment implements PasswordDialog.PasswordDialogCallback {

	private PasswordDialog mPasswordDialog;

	@Override
	public void onResume() {
		super.onResume();

		DebugLog.d("ChannelsAbstractLockedFragment.onResume()");

		AppSettingsService s = SL.get(getActivity(), AppSettingsService.class);
		if (s.isParentalLockLocked()) {
			DebugLog.d("ChannelsAbstractLockedFragment.onResume() - LOCKED");

			mPasswordDialog = PasswordDialog.show(getActivity().getSupportFragmentManager(), this, s.getCurrentParentalPinLength(), 0);
			// Any Throwable from the service calls is swallowed, so the dialog stays shown even if
			// the refresh fails.
			try {
				((ProjectBaseActivity) getActivity()).getService().updateParentalPinHash();
				((ProjectBaseActivity) getActivity()).getService().updateParentalPinLength();
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public void onPasswordCancel(int requestCode) {
		try {
			// A PhoneActivity goes back through goBack(); any other activity pops to the previous
			// fragment. Failures are only logged.
			if (getActivity() instanceof PhoneActivity) {
				((ProjectBaseActivity) getActivity()).goBack();
			} else {
				((ProjectBaseActivity) getActivity()).goToBackFragment();
			}
		} catch (Throwable t) {
			DebugLog.wtf("ChannelsAbstractLockedFragment.onPasswordCancel()", t);
		}
	}

	@Override
	public boolean onPasswordAuthorize(String passwordForVerification, int requestCode) {

		return ((ProjectBaseActivity) getActivity()).onPasswordAuthorize(passwordForVerification, requestCode);
	}
}
