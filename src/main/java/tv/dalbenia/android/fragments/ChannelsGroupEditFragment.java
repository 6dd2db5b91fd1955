/*
 * The loader delivers the shared ChannelListsNumbers, and the list with the current key is taken
 * from it and edited in place. Every edit (check box, drop, number dialog, rename) changes that
 * ChannelList and sets mChanged. Edits to the channels also rebuild mRows, which RowsAdapter
 * reads. Rows before mList.size() are the list's own and get a number and a drag handle. onPause
 * then writes all lists through the activity's UpdateService; only the group key is kept across
 * recreation, because a rename changes it.
 */
package tv.dalbenia.android.fragments;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.fragment.DragSortListFragment;

import java.util.ArrayList;
import java.util.List;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.Pair;
import tv.dalbenia.android.core.ContentLoaders;
import tv.dalbenia.android.core.LoaderGroupCallback;
import tv.dalbenia.android.fragments.dialog.ChannelNumberDialog;
import tv.dalbenia.android.fragments.dialog.InputFragmentDialog;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.UpdateService;
import tv.dalbenia.android.view.ChannelView;

/**
 * Editor of one channel list (argument "groupName" = list key): its channels in number order,
 * reordered by dragging and renumbered by tapping a number. A user list also shows the other
 * channels unchecked, so checking a channel adds it at the end and unchecking removes it, and it
 * can be renamed. Changes are saved with UpdateService.saveChannelLists when the screen is left.
 */
public class ChannelsGroupEditFragment extends DragSortListFragment implements CompoundButton.OnCheckedChangeListener,
		LoaderGroupCallback<Object>, ChannelNumberDialog.ChannelNumberDialogCallback,
		InputFragmentDialog.InputFragmentDialogCallback, ProjectBaseActivity.FragmentKey {

	/**
	 * Identifies this screen to ProjectBaseActivity through getKey.
	 */
	public static final String KEY = "channels_group_edit";

	/** Number dialogs use the row position as request code, so the rename dialog uses -1. */
	private static final int REQUEST_RENAME = -1;

	/**
	 * Key of the edited list; it starts from the "groupName" argument and is replaced after a
	 * rename, which is why onSaveInstanceState stores it.
	 */
	private String mGroupKey;
	private ChannelListsNumbers mChannelListsNumbers;
	private ChannelList mList;
	/** Channel keys of the rows: the list's channels first, then (user list) the others. */
	private final List<String> mRows = new ArrayList<String>();
	/**
	 * Set by every edit and cleared only after the lists were handed to UpdateService; with no
	 * service the flag stays set and the next onPause tries again.
	 */
	private boolean mChanged;

	private TextView vGroupName;
	private View vRename;
	private final RowsAdapter mAdapter = new RowsAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Saved state wins over the arguments, since after a rename the argument still holds the
		// old key.
		mGroupKey = savedInstanceState != null ? savedInstanceState.getString("groupName")
				: getArguments().getString("groupName");
		return inflater.inflate(R.layout.fragment_channels_group_edit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		vGroupName = (TextView) view.findViewById(R.id.groupName);
		vRename = view.findViewById(R.id.btnRename);
		vRename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putString(InputFragmentDialog.ARGUMENT_HINT, getString(R.string.rename_item_new_name));
				args.putString(InputFragmentDialog.ARGUMENT_DEFAULT_INPUT, ChannelListsNumbers.getListName(getActivity(), mGroupKey));
				InputFragmentDialog.showMessage(getActivity().getSupportFragmentManager(), args,
						ChannelsGroupEditFragment.this, REQUEST_RENAME);
			}
		});
		setListAdapter(mAdapter);
		getLoaderManager().initLoader(R.id.loader_channel_numbers, null, new ContentLoaders(getActivity(), this));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		((ProjectBaseActivity) getActivity()).getActionbarControler().setAbBack(
				ChannelListsNumbers.getListName(getActivity(), mGroupKey));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mChanged) {
			UpdateService service = ((ProjectBaseActivity) getActivity()).getService();
			if (service != null) {
				service.saveChannelLists(mChannelListsNumbers);
				mChanged = false;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("groupName", mGroupKey);
		super.onSaveInstanceState(outState);
	}

	@Override
	public String getKey() {
		return KEY;
	}

	/**
	 * The lists are edited in the loaded object itself, so a result delivered again keeps the
	 * edits.
	 */
	@Override
	public void onLoadGroupFinished(Loader<Object> loader, Object data) {
		// Results of other loaders, null data or a detached fragment are ignored.
		if (!isAdded() || loader.getId() != R.id.loader_channel_numbers || data == null) {
			return;
		}
		mChannelListsNumbers = (ChannelListsNumbers) data;
		mList = mChannelListsNumbers.getByKey(mGroupKey);
		// When no list has this key, the screen is left as it is.
		if (mList == null) {
			return;
		}
		vGroupName.setText(ChannelListsNumbers.getListName(getActivity(), mGroupKey));
		vRename.setVisibility(mList.isUserList() ? View.VISIBLE : View.GONE);
		showRows();
	}

	@Override
	public void onLoaderGroupReset(Loader<Object> loader) {
	}

	private void showRows() {
		// Rebuilt from scratch after each edit to the channels, so row positions match the list
		// positions used by onDrop, the number dialog and RowsAdapter.
		mRows.clear();
		mRows.addAll(mList.getChannelsAsList());
		if (mList.isUserList()) {
			// The other channels follow in the order of the all-channels list, skipping those
			// already in this list.
			ChannelList all = mChannelListsNumbers.getByKey(ChannelListsNumbers.ALL_CHANNELS);
			if (all != null) {
				for (Pair pair : all) {
					if (!mList.containsKey(pair.getKey())) {
						mRows.add(pair.getKey());
					}
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * A user list's check box: checked adds the channel after the highest number, unchecked
	 * removes it and closes the gap in the numbers.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		String channelKey = (String) button.getTag();
		if (isChecked) {
			// A channel already in the list is not added twice.
			if (!mList.containsKey(channelKey)) {
				mList.addToEnd(channelKey);
			}
		} else {
			int position = mList.getPositionByKey(channelKey);
			// A negative position means the channel is not in the list, so nothing is removed.
			if (position >= 0) {
				mList.removeItem(position);
			}
		}
		mChanged = true;
		showRows();
	}

	/**
	 * Only the list's own rows (the first ones) carry a number, so a drop is kept within them.
	 */
	@Override
	protected void onDrop(int from, int to) {
		// Drags that start below the list's own rows are ignored, and the target is clamped to the
		// last numbered row.
		if (mList == null || from >= mList.size()) {
			return;
		}
		to = Math.min(to, mList.size() - 1);
		// The channel moves one step per call: with 5 channels, a drop from 1 to 7 clamps to 4 and
		// calls moveDown(1), moveDown(2), moveDown(3); a drop from 3 to 0 calls moveUp(3),
		// moveUp(2), moveUp(1).
		for (int i = from; i < to; i++) {
			mList.moveDown(i);
		}
		for (int i = from; i > to; i--) {
			mList.moveUp(i);
		}
		mChanged = true;
		showRows();
	}

	private final View.OnClickListener mNumberClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the row position stored by setOnNumberClickListener in RowsAdapter; it
			// also becomes the dialog's request code.
			int position = (Integer) v.getTag();
			Bundle args = new Bundle();
			args.putString(ChannelNumberDialog.ARGUMENT_HINT, String.valueOf(mList.getValueAtPosition(position)));
			ChannelNumberDialog.showMessage(getActivity().getSupportFragmentManager(), args, ChannelsGroupEditFragment.this,
					position);
		}
	};

	/**
	 * Gives the channel at the row position the typed number; the channels between are shifted
	 * (ChannelList.changeFromDialog).
	 */
	@Override
	public void onChannelNumberDialogClose(int position, String input) {
		// The position is checked again because the list may have shrunk while the dialog was
		// open.
		if (input == null || mList == null || position >= mList.size()) {
			return;
		}
		int number;
		try {
			// Input such as " 12 " gives 12; text that is not a number, 0, and anything above
			// ChannelList.MAX_NUMBER are dropped without a message.
			number = Integer.parseInt(input.trim());
		} catch (NumberFormatException e) {
			return;
		}
		if (number < 1 || number > ChannelList.MAX_NUMBER) {
			return;
		}
		mList.changeFromDialog(position, number);
		mChanged = true;
		showRows();
	}

	@Override
	public void onInputDialogClose(int requestCode, String input) {
		if (requestCode != REQUEST_RENAME || input == null || mList == null) {
			return;
		}
		String name = input.trim();
		// Blank names and the current name are ignored; the key compared is PREFIX_USER followed
		// by the trimmed name.
		if (name.length() == 0 || (ChannelList.PREFIX_USER + name).equals(mGroupKey)) {
			return;
		}
		mChannelListsNumbers.renameChannelList(mGroupKey, name);
		// The key follows the rename, so the menu title, the rename dialog's default text and the
		// saved state use the new name.
		mGroupKey = ChannelList.PREFIX_USER + name;
		vGroupName.setText(name);
		((ProjectBaseActivity) getActivity()).getActionbarControler().setAbBack(name);
		mChanged = true;
	}

	private class RowsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChannelView view = (ChannelView) (convertView != null ? convertView
					: LayoutInflater.from(getActivity()).inflate(R.layout.item_channel_edit, parent, false));
			String channelKey = mRows.get(position);
			// A key without channel info still gets a row, with the key shown as the name.
			Channel channel = SL.get(getActivity(), ChannelInfoService.class).getChannel(channelKey);
			if (channel == null) {
				channel = new Channel();
				channel.channelKey = channelKey;
				channel.name = channelKey;
			}
			// A row belongs to the list exactly when its position is below mList.size(), since
			// showRows puts those rows first.
			boolean inList = position < mList.size();
			view.setData(channel);
			// The listener is off while the box is set, so binding does not count as a change.
			view.setOnCheckChangedListener(null);
			view.setChecked(inList);
			view.setOnCheckChangedListener(ChannelsGroupEditFragment.this);
			view.setCheckBoxVisibility(mList.isUserList());
			// Only numbered rows show the drag handle, matching the clamp in onDrop.
			view.findViewById(R.id.drag).setVisibility(inList ? View.VISIBLE : View.GONE);
			if (inList) {
				view.setChannelNumber(String.valueOf(mList.getValueAtPosition(position)));
				view.setOnNumberClickListener(mNumberClick, position);
			}
			return view;
		}
	}
}
