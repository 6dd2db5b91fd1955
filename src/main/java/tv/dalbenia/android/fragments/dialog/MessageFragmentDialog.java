/*
 * Shows a single text message with an OK button in a cancelable, untitled dialog. showMessage puts
 * the text in the arguments and, in one transaction, removes any dialog already shown under the
 * same "message" plus request code tag before showing the new one. OK, back and outside touches
 * all cancel the dialog, and onCancel notifies the target fragment and the host activity, each
 * only if it implements MessageFragmentDialogCallback.
 */
package tv.dalbenia.android.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

public class MessageFragmentDialog extends DialogFragment {

	public static final String ARGUMENT_MESSAGE = "message";
	
	public interface MessageFragmentDialogCallback {
		/**
		 * Called after the message dialog was cancelled.
		 *
		 * @param requestCode request code.
		 */
		void onMessageDialogCancel(int requestCode);			
	}

	public static Fragment showMessage(FragmentManager fragmentManager, String message) {
		// No target and request code 0, so the tag is "message0" and only a host activity
		// implementing the callback is told.
		return showMessage(fragmentManager, message, null, 0);
	}
	
	/**
	 * Show message dialog.
	 * @param fragmentManager
	 * @param message
	 * @param targetFragment fragment which will get callback notification; optional
	 * @param requestCode request code of the message; optional
	 */
	public static Fragment showMessage(FragmentManager fragmentManager, String message, Fragment targetFragment, int requestCode) {
		MessageFragmentDialog dialog = null;
		try {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// check if it is already shown
			MessageFragmentDialog fragment = (MessageFragmentDialog)fragmentManager.findFragmentByTag("message" + requestCode);
			if (fragment != null) {
				// remove previous
				DebugLog.v("MessageFragmentDialog.showMessage() - found and close existing message dialog");
				ft.remove(fragment);
			}
			
			dialog = new MessageFragmentDialog();
			Bundle b = new Bundle();
			b.putString(ARGUMENT_MESSAGE, message);
			dialog.setArguments(b);
			dialog.setTargetFragment(targetFragment, requestCode);
			// show adds to and commits the same transaction, so the removal and the new dialog
			// take effect together.
			dialog.show(ft, "message" + requestCode);
			DebugLog.v("MessageFragmentDialog.showMessage() - show dialog was called");
		} catch (Exception ex) {
			DebugLog.wtf("MessageFragmentDialog.showMessage() - failed", ex);
			// Any exception is logged and yields a null result.
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = UIUtils.getDialogThemeContext(getActivity());

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null, false);
		TextView vMessage = (TextView) view.findViewById(R.id.dialog_message);
		Button btnOk = (Button) view.findViewById(R.id.dialog_btn_ok);

		// Relies on the arguments set by showMessage; an instance created without them would fail
		// here.
		vMessage.setText(getArguments().getString(ARGUMENT_MESSAGE));

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses cancel() rather than dismiss() so that onCancel runs and the callback
				// fires.
				getDialog().cancel();
		   }
		});

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		setCancelable(true);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Makes the window background transparent; the returned view comes from the superclass,
		// since onCreateDialog already set the content.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Both receivers are called when both implement the callback; without a target the request
		// code is 0.
		super.onCancel(dialog);
		
		// check if it was called for fragment and send info
		if(getTargetFragment() != null && getTargetFragment() instanceof MessageFragmentDialogCallback) {
			((MessageFragmentDialogCallback)getTargetFragment()).onMessageDialogCancel(getTargetRequestCode());
		}
		// check if it was called for activity and send info
		if(getActivity() != null && getActivity() instanceof MessageFragmentDialogCallback) {
			((MessageFragmentDialogCallback)getActivity()).onMessageDialogCancel(getTargetRequestCode());
		}
	}
}
