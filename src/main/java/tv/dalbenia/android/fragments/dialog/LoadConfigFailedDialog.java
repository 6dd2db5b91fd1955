/*
 * Shows a cancelable, untitled dialog with a network-error message and Retry and Cancel buttons,
 * and reports the choice to the target fragment and to the host activity, each only if it
 * implements LoadConfigFailedDialogCallback. Retry goes through onRetry, which sends the retry
 * callback, then sets mDiasableCancel and dismisses. Cancel, a back press or a touch outside goes
 * through Dialog.cancel into onCancel, which sends the cancel callback while that flag is still
 * false.
 */
package tv.dalbenia.android.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

public class LoadConfigFailedDialog extends DialogFragment {

	public static final String TAG = "LoadConfigFailedDialog";
	
	/**
	 * Set only by onRetry; once true, onCancel skips the cancel callbacks, so a retried dialog is
	 * not also reported as cancelled.
	 */
	private boolean mDiasableCancel = false;
	
	private boolean mRemoved;
		
	public interface LoadConfigFailedDialogCallback {
		/**
		 * Retry.
		 * @param requestCode request code
		 */
		void onLoadConfigDialogRetry(int requestCode);
		/**
		 * Cancel.
		 * @param requestCode request code
		 */
		void onLoadConfigDialogCancel(int requestCode);
	}

	/**
	 * Uses no target fragment and request code 0, so only a host activity implementing the
	 * callback is told.
	 */
	public static Fragment showMessage(FragmentManager fragmentManager) {
		return showMessage(fragmentManager, null, 0);
	}
	
	/**
	 * Show message dialog.
	 * @param fragmentManager
	 * @param targetFragment fragment which will get callback notification; optional
	 * @param requestCode request code of the message; optional
	 */
	public static Fragment showMessage(FragmentManager fragmentManager, Fragment targetFragment, int requestCode) {
		LoadConfigFailedDialog dialog = null;
		try {
			dialog = new LoadConfigFailedDialog();
			dialog.setTargetFragment(targetFragment, requestCode);
			// The tag carries the request code, e.g. code 7 gives "LoadConfigFailedDialog7"; no
			// existing dialog is looked up before showing.
			dialog.show(fragmentManager, TAG + requestCode);
			DebugLog.v("LoadConfigFailedDialog.showMessage() - show dialog was called");
		} catch (Exception ex) {
			DebugLog.wtf("MessageFragmentDialog.showMessage() - failed", ex);
			// Any exception from showing is logged and turns the result into null, so callers must
			// handle a null return.
			dialog = null;
		}
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = UIUtils.getDialogThemeContext(getActivity());

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_load_config_failed, null, false);
		TextView vMessage = (TextView) view.findViewById(R.id.message);
		vMessage.setText(getResources().getString(R.string.error_network_error));

		Button btnRetry = (Button) view.findViewById(R.id.dialog_btn_retry);
		Button btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);
		
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRetry();
		   }
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses cancel() rather than dismiss() so that onCancel runs and the cancel
				// callbacks fire.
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
		
	public void onRetry() {
		// Calls the superclass onCancel directly, bypassing this class's override, so no cancel
		// callback is sent on the retry path.
		super.onCancel(getDialog());		
		// check if it was called for fragment
		if(getTargetFragment() != null && getTargetFragment() instanceof LoadConfigFailedDialogCallback) {
			((LoadConfigFailedDialogCallback)getTargetFragment()).onLoadConfigDialogRetry(getTargetRequestCode());
		}
		// check if it was called for activity and send reload
		if(getActivity() != null && getActivity() instanceof LoadConfigFailedDialogCallback) {
			((LoadConfigFailedDialogCallback)getActivity()).onLoadConfigDialogRetry(getTargetRequestCode());
		}	
		
		// Set before dismiss so that any later onCancel on this instance reports nothing.
		mDiasableCancel = true;
		dismiss();
	}	
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		// When both the target fragment and the activity implement the callback, both are
		// notified; without a target the request code is 0.
		if (!mDiasableCancel) {
	
			// check if it was called for fragment
			if(getTargetFragment() != null && getTargetFragment() instanceof LoadConfigFailedDialogCallback) {
				((LoadConfigFailedDialogCallback)getTargetFragment()).onLoadConfigDialogCancel(getTargetRequestCode());
			}
			// check if it was called for activity
			if(getActivity() != null && getActivity() instanceof LoadConfigFailedDialogCallback) {
				((LoadConfigFailedDialogCallback)getActivity()).onLoadConfigDialogCancel(getTargetRequestCode());
			}
		
		}	
	}		
}
