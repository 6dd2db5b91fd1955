/*
 * Shows a dialog with one text field for renaming a device and reports the result through
 * RenameDeviceFragmentDialogCallback. Callers put the message, hint, default text, device id and
 * isStb flag into an arguments Bundle. The showMessage overloads all pass that Bundle to the
 * Bundle variant, which replaces any dialog with the same request-code tag. OK sends the typed
 * text, and cancelling sends a null name. In both cases the target fragment and the host activity
 * are each notified if they implement the callback.
 */
package tv.dalbenia.android.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

public class RenameDeviceFragmentDialog extends DialogFragment {

	/**
	 * id and isStb are taken from the arguments. newName is the typed text, or null when the
	 * dialog was cancelled.
	 */
	public interface RenameDeviceFragmentDialogCallback {
		public void onRenameDeviceDialogClose(String id, String newName, boolean isStb);
	}

	/**
	 * Keys of the arguments Bundle; the keys for message, hint, default input, id and isStb are
	 * read back in onCreateDialog and in the callback code.
	 */
	public static final String ARGUMENT_MESSAGE = "message";
	public static final String ARGUMENT_HINT = "hint";
    public static final String ARGUMENT_DEFAULT_INPUT = "defaultInput";
	public static final String ARGUMENT_IS_STB = "isStb";
	public static final String ARGUMENT_ID = "id";
    public static final String ARGUMENT_TITLE = "title";

	private TextView vMessage;
	private EditText vInput;

	/**
	 * The string is stored under ARGUMENT_HINT by the next overload, so it shows as the input's
	 * hint while the message view stays hidden. There is no target fragment, and the request code
	 * is 0.
	 */
	public static Fragment showMessage(FragmentManager fragmentManager, String message) {
		return RenameDeviceFragmentDialog.showMessage(fragmentManager, message, null, 0);
	}

	/**
	 * Only the hint is set here. With no ARGUMENT_ID or ARGUMENT_IS_STB in the Bundle, callbacks
	 * receive a null id and false for isStb.
	 */
	public static Fragment showMessage(FragmentManager fragmentManager, String hint, Fragment targetFragment, int requestCode) {
		Bundle b = new Bundle();
		b.putString(ARGUMENT_HINT, hint);
		return RenameDeviceFragmentDialog.showMessage(fragmentManager, b, targetFragment, requestCode);
	}

	/**
	 * The tag is "message" plus the request code; for example, request code 5 gives "message5".
	 * Any dialog already under that tag is removed in the same transaction that adds the new one.
	 * If anything throws, the error is logged and null is returned.
	 */
	public static Fragment showMessage(FragmentManager fragmentManager, Bundle bundle, Fragment targetFragment, int requestCode) {
		RenameDeviceFragmentDialog dialog = null;
		try {
			FragmentTransaction ft = fragmentManager.beginTransaction();

			// close existing dialog (only one at time is allowed)
			RenameDeviceFragmentDialog fragment = (RenameDeviceFragmentDialog) fragmentManager.findFragmentByTag("message" + requestCode);
			if (fragment != null) {
				DebugLog.v("MessageFragmentDialog.showMessage() - found and close existing message dialog");
				ft.remove(fragment);
			}

			dialog = new RenameDeviceFragmentDialog();

			Bundle b = bundle;
			// A null Bundle is replaced by an empty one so that the getArguments() calls in
			// onCreateDialog and in the callbacks never return null.
			if (b == null) {
				b = new Bundle();
			}

			dialog.setArguments(b);

			// With no target fragment, only an activity that implements the callback can receive
			// the result.
			if (targetFragment != null) {
				dialog.setTargetFragment(targetFragment, requestCode);
			}

			dialog.show(ft, "message" + requestCode);
			DebugLog.v("MessageFragmentDialog.showMessage() - show dialog was called");

		} catch (Exception ex) {
			DebugLog.wtf("MessageFragmentDialog.showMessage() - failed", ex);
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Method that has to be provided to actually create expected dialog which should be shown to user
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Context context = UIUtils.getDialogThemeContext(getActivity());

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null, false);

		vMessage = (TextView) view.findViewById(R.id.message);

		// Without a message argument the message view is removed from the layout instead of being
		// left empty.
		if (getArguments().containsKey(ARGUMENT_MESSAGE)) {
			vMessage.setText(getArguments().getString(ARGUMENT_MESSAGE));
		} else {
			vMessage.setVisibility(View.GONE);
		}

		Button btnOk = (Button) view.findViewById(R.id.dialog_btn_ok);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);

		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onInputEnter();
				// onInputEnter runs before dismiss, so the callback reads the text while the field
				// still holds it. Dismissing does not go through onCancel, so no null-name
				// callback follows.
				getDialog().dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() goes through onCancel, which reports a null name.
				getDialog().cancel();
			}
		});

		vInput = (EditText) view.findViewById(R.id.input);

		// Posting waits until the view is attached before asking for the keyboard. Any failure,
		// such as getActivity() being null once the fragment is detached, is ignored.
		view.post(new Runnable() {
			@Override
			public void run() {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(vInput, InputMethodManager.SHOW_IMPLICIT);
				} catch (Throwable t) {
					// ignore
				}
			}
		});

		if (getArguments().containsKey(ARGUMENT_HINT)) {
			vInput.setHint(getArguments().getCharSequence(ARGUMENT_HINT));
		}

        if (getArguments().containsKey(ARGUMENT_DEFAULT_INPUT)) {
            vInput.setText(getArguments().getCharSequence(ARGUMENT_DEFAULT_INPUT));
            // Selecting the prefilled name lets the first keystroke replace it completely.
            vInput.selectAll();
        }

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// The width comes from UIUtils.getDialogWidth for this activity, and the height wraps the
		// content.
		dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()), LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		setCancelable(true);

		return dialog;
	}

	/**
	 * The target fragment and the activity are checked separately, so both are called when both
	 * implement the callback. The null checks are redundant with instanceof but do no harm.
	 */
	public void onInputEnter() {
		if (getTargetFragment() != null && getTargetFragment() instanceof RenameDeviceFragmentDialogCallback) {
			((RenameDeviceFragmentDialogCallback) getTargetFragment()).onRenameDeviceDialogClose(getArguments().getString(ARGUMENT_ID), 
				vInput.getText().toString(), getArguments().getBoolean(ARGUMENT_IS_STB));
		}

		if (getActivity() != null && getActivity() instanceof RenameDeviceFragmentDialogCallback) {
			((RenameDeviceFragmentDialogCallback) getActivity()).onRenameDeviceDialogClose(getArguments().getString(ARGUMENT_ID), 
				vInput.getText().toString(), getArguments().getBoolean(ARGUMENT_IS_STB));
		}
	}

    /**
     * Sends the same id and isStb as onInputEnter but with a null name, which tells the receivers
     * the rename was cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
		if (getTargetFragment() != null && getTargetFragment() instanceof RenameDeviceFragmentDialogCallback) {
			((RenameDeviceFragmentDialogCallback) getTargetFragment()).onRenameDeviceDialogClose(getArguments().getString(ARGUMENT_ID), 
				null, getArguments().getBoolean(ARGUMENT_IS_STB));
		}

		if (getActivity() != null && getActivity() instanceof RenameDeviceFragmentDialogCallback) {
			((RenameDeviceFragmentDialogCallback) getActivity()).onRenameDeviceDialogClose(getArguments().getString(ARGUMENT_ID),
				null, getArguments().getBoolean(ARGUMENT_IS_STB));
		}
    }
}
