/*
 * Inflates a fixed layout whose action button sends the global login message for anonymous users
 * and is hidden for signed-in ones. The action bar home is set to the activity's current section,
 * so this screen stands in for that section.
 */
package tv.dalbenia.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

/**
 * Shown for a section that is not available: it is only for signed-in users, so an anonymous
 * user is offered the sign-in.
 */
public class DisabledFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_disabled, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Signed-in users have nothing to be offered, so for them the button is removed from the
		// layout with GONE.
		View loginButton = view.findViewById(R.id.dialog_btn_action);
		if (SL.get(getActivity(), AppSettingsService.class).isAnonymUser()) {
			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sign-in is only requested through GlobalHandlerService; whoever listens
					// for message_login carries it out.
					SL.get(getActivity(), GlobalHandlerService.class).sendEmptyMessage(R.id.message_login);
				}
			});
		} else {
			loginButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ProjectBaseActivity activity = (ProjectBaseActivity) getActivity();
		activity.getActionbarControler().setCustomHome(activity.getCurrentSectionKey());
		super.onCreateOptionsMenu(menu, inflater);
	}
}
