/*
 * Shows every channel list as a ChannelGroupView card and lets the user create a user list. Data
 * comes from the channel numbers loader; each result replaces mChannelListsNumbers and redraws all
 * cards. A new list is built from the copy dialog's name and optional source list. It is stored in
 * that same object, saved through the activity's UpdateService and drawn at once. A
 * message_favorite_channel_changed message from GlobalHandlerService restarts the loader, so the
 * cards follow saves made elsewhere.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;

import java.util.ArrayList;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.Pair;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.fragments.dialog.CopyChannelListFragmentDialog;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.view.ChannelGroupView;

/**
 * Channel lists (section "tv_channel_list", also opened from the channel list and the settings):
 * one card per list, which opens the list's editor, and a button that creates a user list, empty
 * or as a copy of another list.
 */
public class ChannelsGroupsFragment extends Fragment implements LoaderGroupCallback<Object>, Handler.Callback,
		CopyChannelListFragmentDialog.CopyChannelListFragmentDialogCallback {

	/**
	 * Request code for the copy dialog; onInputDialogClose ignores results with any other code.
	 */
	private static final int REQUEST_NEW_LIST = 1;

	private ViewGroup vContainer;
	/**
	 * Null until the first load; showNewListDialog and onInputDialogClose do nothing until then.
	 */
	private ChannelListsNumbers mChannelListsNumbers;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_channels_groups, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		vContainer = (ViewGroup) view.findViewById(R.id.channelGroupsContainer);
		view.findViewById(R.id.btnNewList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewListDialog();
			}
		});
		getLoaderManager().initLoader(R.id.loader_channel_numbers, null, new ContentLoaders(getActivity(), this));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Paired with removeListener in onDetach, so no message reaches a detached fragment.
		SL.get(activity, GlobalHandlerService.class).addListener(R.id.message_favorite_channel_changed, this);
	}

	@Override
	public void onDetach() {
		SL.get(getActivity(), GlobalHandlerService.class).removeListener(R.id.message_favorite_channel_changed, this);
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		ProjectBaseActivity activity = (ProjectBaseActivity) getActivity();
		// As a section it gets the section bar, pushed over another screen the back bar.
		if (activity.getCurrentFragmentByTag() == this) {
			activity.getActionbarControler().setCustomHome("tv_channel_list");
		} else {
			activity.getActionbarControler().setAbBack(getString(R.string.tv_channel_list));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The lists were saved (by this screen or the list editor): they are read again.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (isAdded() && msg.what == R.id.message_favorite_channel_changed) {
			// restartLoader rather than initLoader, since initLoader would hand back the result
			// already loaded.
			getLoaderManager().restartLoader(R.id.loader_channel_numbers, null, new ContentLoaders(getActivity(), this));
		}
		// Reports the message as not handled.
		return false;
	}

	@Override
	public void onLoadGroupFinished(Loader<Object> loader, Object data) {
		if (isAdded() && loader.getId() == R.id.loader_channel_numbers && data != null) {
			mChannelListsNumbers = (ChannelListsNumbers) data;
			showLists();
		}
	}

	@Override
	public void onLoaderGroupReset(Loader<Object> loader) {
	}

	private void showLists() {
		// Cards are dropped and rebuilt on every load and every new list, so no card appears
		// twice.
		vContainer.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Cards use the keys built with both flags false, while the copy dialog's choices use the
		// second flag true, so the two sets can differ.
		for (String key : mChannelListsNumbers.getChannelListKeys(false, false)) {
			ChannelGroupView card = (ChannelGroupView) inflater.inflate(R.layout.item_channel_group, vContainer, false);
			card.setData(key, mChannelListsNumbers.getByKey(key));
			vContainer.addView(card);
		}
	}

	private void showNewListDialog() {
		if (mChannelListsNumbers == null) {
			return;
		}
		ArrayList<String> keys = mChannelListsNumbers.getChannelListKeys(false, true);
		Bundle args = new Bundle();
		args.putString(CopyChannelListFragmentDialog.ARGUMENT_HINT, getString(R.string.channel_list_name));
		args.putString(CopyChannelListFragmentDialog.ARGUMENT_MESSAGE, getString(R.string.channel_list_copy_from));
		// The keys become the spinner choices; the chosen key comes back as data in
		// onInputDialogClose.
		args.putCharSequenceArray(CopyChannelListFragmentDialog.ARGUMENT_SPINNER_DATA, keys.toArray(new String[keys.size()]));
		CopyChannelListFragmentDialog.showMessage(getActivity().getSupportFragmentManager(), args, this, REQUEST_NEW_LIST);
	}

	/**
	 * Creates the user list named input, with the channels and numbers of the list data when one
	 * was picked, and saves all lists.
	 */
	@Override
	public void onInputDialogClose(int requestCode, String input, String data) {
		if (requestCode != REQUEST_NEW_LIST || input == null || TextUtils.isEmpty(input.trim())
				|| mChannelListsNumbers == null) {
			return;
		}
		ChannelList list = new ChannelList();
		// A missing or unknown source key gives an empty list.
		ChannelList source = data != null ? mChannelListsNumbers.getByKey(data) : null;
		if (source != null) {
			for (Pair pair : source) {
				// New Pair objects are made because setValue changes a Pair in place; shared pairs
				// would let renumbering the copy renumber the source too.
				list.add(new Pair(pair.getKey(), pair.getValue()));
			}
		}
		// The name is trimmed here just as in the blank check.
		mChannelListsNumbers.putUserChannelList(input.trim(), list);
		UpdateService service = ((ProjectBaseActivity) getActivity()).getService();
		if (service != null) {
			// Without a service the new list stays only in memory but is still shown.
			service.saveChannelLists(mChannelListsNumbers);
		}
		showLists();
	}
}
