/*
 * Shows or hides an offline overlay (layoutOffline) based on
 * ConnectivityChangeReceiver.isConnectionAvailable. It hides the overlay on refresh once a
 * connection exists, shows it again on onOffline, and lets the user retry through the btnRefresh
 * button.
 */
package tv.dalbenia.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IRefreshable;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.R;
import tv.dalbenia.android.core.ConnectivityChangeReceiver;

public class AbsContentFragment extends Fragment implements IRefreshable {


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getView().findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Retrying only posts message_connectivity_online to the shared
				// GlobalHandlerService; the overlay is not hidden here but in refresh().
				GlobalHandlerService h = SL.get(getActivity(), GlobalHandlerService.class);
				h.sendEmptyMessage(R.id.message_connectivity_online);
			}
		});

		if (!ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
			getView().findViewById(R.id.layoutOffline).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void refresh() {
		if (ConnectivityChangeReceiver.isConnectionAvailable(getActivity())) {
			getView().findViewById(R.id.layoutOffline).setVisibility(View.GONE);
		}
	}

	@Override
	public void onOffline() {
		// The isAdded() guard keeps getView() from being used while the fragment is not attached
		// to an activity.
		if (isAdded()) {
			getView().findViewById(R.id.layoutOffline).setVisibility(View.VISIBLE);
		}
	}
}
