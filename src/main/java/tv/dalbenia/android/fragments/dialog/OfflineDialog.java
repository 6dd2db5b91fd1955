/*
 * Shows a cancelable offline notice with a refresh button, at most one at a time under TAG.
 * Refresh broadcasts the connectivity-online message through GlobalHandlerService, which listeners
 * such as LoginFragmentDialog use to reload, and shows a toast when the connection is still
 * missing. Dismissing while still offline sends that message again after 100 ms.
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
import android.widget.Toast;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;

public class OfflineDialog extends DialogFragment {

	public static final String TAG = "OfflineDialog";

	public static OfflineDialog showMessage(FragmentManager fragmentManager) {
		return showMessage(fragmentManager, null, 0);
	}

	public static OfflineDialog showMessage(FragmentManager fragmentManager, Fragment targetFragment, int requestCode) {
		OfflineDialog dialog = null;
		try {
			// check if it is already shown
			Fragment fragment = fragmentManager.findFragmentByTag(TAG);
			if (fragment == null) {
				dialog = new OfflineDialog();
				dialog.setTargetFragment(targetFragment, requestCode);
				dialog.show(fragmentManager, TAG);
				DebugLog.v("OfflineDialog.showMessage() - show dialog was called");

			}
		} catch (Exception ex) {
			DebugLog.wtf("OfflineDialog.showMessage() - failed", ex);
			dialog = null;
		}
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = UIUtils.getDialogThemeContext(getActivity());

		View view = LayoutInflater.from(context).inflate(R.layout.dialog_offline, null, false);
		TextView vMessage = (TextView) view.findViewById(R.id.message);
		vMessage.setText(getResources().getString(R.string.error_network_offline));

		Button btnRefresh = (Button) view.findViewById(R.id.btn_refresh);

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message goes out whether or not the device is online, and the dialog stays
				// open either way.
				SL.get(getActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id.message_connectivity_online);
				if (getActivity() != null && !ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
					Toast.makeText(getActivity(), R.string.error_network_error, Toast.LENGTH_SHORT).show();
				}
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
	public void onDismiss(DialogInterface dialog) {
		// The delayed message is sent only while offline; when online nothing is sent.
		if (getActivity() != null && !ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
			SL.get(getActivity(), GlobalHandlerService.class).sendEmptyMessageDelayed(R.id.message_connectivity_online, 100);
		}
		super.onDismiss(dialog);
	}
}
