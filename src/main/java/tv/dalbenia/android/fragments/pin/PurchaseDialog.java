/*
 * Shows a purchase confirmation with a PIN field that checks itself. When the typed PIN reaches
 * the required length, a delayed Runnable hands it to the callback, then either closes the dialog
 * or marks the field wrong. show() adds at most one dialog per request code, tagged with that
 * code. The callback is looked up anew on each use, target fragment first, and every call carries
 * the request code. Cancelling calls onPasswordCancel; an accepted PIN does not.
 */
package tv.dalbenia.android.fragments.pin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

/**
 * Purchase confirmation: shows the purchase message (argument "title") and takes the purchase PIN
 * ("passwordLength" digits). Once the PIN is complete it is handed with the entity to buy
 * ("entityId") to the PasswordDialogCallback of the target fragment, or else of the activity,
 * which starts the purchase; the dialog closes when the callback accepts it.
 */
public class PurchaseDialog extends DialogFragment {

	/**
	 * onPasswordAuthorize returns true to close the dialog, or false to keep it open with the
	 * field marked wrong.
	 */
	public interface PasswordDialogCallback {
		boolean onPasswordAuthorize(String password, int requestCode, int entityId);

		void onPasswordCancel(int requestCode);
	}

	/**
	 * Argument keys; a missing int argument reads as 0.
	 */
	public static final String ARGUMENT_DIALOG_TITLE = "title";
	public static final String ARGUMENT_DIALOG_PASSWORD_LENGTH = "passwordLength";
	public static final String ARGUMENT_ENTITY_ID = "entityId";

	/** Delay between the last keystroke and the check, as in PasswordDialog. */
	private static final int DELAY_VERIFICATION = 500;

	/**
	 * Runs mVerify on the looper of the thread that creates the dialog; each text change cancels
	 * the pending check.
	 */
	private final Handler mHandler = new Handler();
	private EditText vPassword;
	/**
	 * Read from the arguments in onCreateDialog; it caps the field length and decides when the
	 * check runs.
	 */
	private int mPasswordLength;

	/**
	 * Returns the dialog already shown for this request code, if there is one.
	 */
	public static PurchaseDialog show(FragmentManager fragmentManager, Fragment targetFragment, int requestCode,
			Bundle bundle) {
		// A second call with the same request code, for example from a double tap, returns the
		// dialog already added instead of stacking another. The bundle of that call is then
		// ignored.
		Fragment fragment = fragmentManager.findFragmentByTag("purchaseDialog-" + requestCode);
		if (fragment != null) {
			return (PurchaseDialog) fragment;
		}
		FragmentTransaction ft = fragmentManager.beginTransaction();
		PurchaseDialog dialog = new PurchaseDialog();
		// A null bundle becomes an empty one, so later getArguments() calls never return null.
		dialog.setArguments(bundle == null ? new Bundle() : bundle);
		dialog.setTargetFragment(targetFragment, requestCode);
		dialog.show(ft, "purchaseDialog-" + requestCode);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = UIUtils.getDialogThemeContext(getActivity());
		mPasswordLength = getArguments().getInt(ARGUMENT_DIALOG_PASSWORD_LENGTH);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_purchase, null, false);

		((TextView) view.findViewById(R.id.message)).setText(getArguments().getString(ARGUMENT_DIALOG_TITLE));
		vPassword = (EditText) view.findViewById(R.id.password1);
		vPassword.setHint(getResources().getQuantityString(R.plurals.pref_password_hint, mPasswordLength, mPasswordLength));
		// The filter keeps the text from growing past the length, so the >= test below in practice
		// means exactly full.
		vPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mPasswordLength) });
		vPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Example with length 4: typing "1234" schedules one check 500 ms after the fourth
				// digit. Deleting a digit within that time cancels the check and restores the
				// normal background, which also clears the wrong mark from an earlier attempt.
				mHandler.removeCallbacks(mVerify);
				if (s.length() >= mPasswordLength) {
					mHandler.postDelayed(mVerify, DELAY_VERIFICATION);
				} else {
					vPassword.setBackgroundResource(R.drawable.dialog_edittext_bg);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()), WindowManager.LayoutParams.WRAP_CONTENT);
		// Opens the keyboard with the dialog so the PIN can be typed at once.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setCancelable(true);
		setCancelable(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Transparent window, so only the layout's own background shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Drops a pending check so it cannot run against a destroyed view.
		mHandler.removeCallbacks(mVerify);
		super.onDestroyView();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A back press or outside tap ends here; without a callback the cancel goes unreported.
		PasswordDialogCallback callback = getCallback();
		if (callback != null) {
			callback.onPasswordCancel(getTargetRequestCode());
		}
	}

	private PasswordDialogCallback getCallback() {
		// The target fragment takes precedence even when the activity also implements the
		// callback.
		if (getTargetFragment() instanceof PasswordDialogCallback) {
			return (PasswordDialogCallback) getTargetFragment();
		}
		if (getActivity() instanceof PasswordDialogCallback) {
			return (PasswordDialogCallback) getActivity();
		}
		return null;
	}

	private final Runnable mVerify = new Runnable() {
		@Override
		public void run() {
			PasswordDialogCallback callback = getCallback();
			// A check that fires after detachment, or with no callback, only logs.
			if (!isAdded() || callback == null) {
				DebugLog.w("PurchaseDialog - no callback for the purchase PIN");
				return;
			}
			boolean accepted = callback.onPasswordAuthorize(vPassword.getText().toString(), getTargetRequestCode(),
					getArguments().getInt(ARGUMENT_ENTITY_ID));
			// The keyboard is hidden before dismiss, while the field still has a window token.
			if (accepted) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(vPassword.getWindowToken(), 0);
				dismiss();
			} else {
				// The wrong background stays until the text drops below full length. The PIN is
				// not cleared, so the user edits it, and a new check runs once it is full again.
				vPassword.setBackgroundResource(R.drawable.dialog_edittext_wrong_bg);
			}
		}
	};
}
