// Stand-in for SpinnerQuickAction of the QuickAction library copied into the app (net.londatiga.android, an addition
// of the app's copy): a drop-down list under its anchor whose listener gets the chosen ActionItem itself.
package net.londatiga.android;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SpinnerQuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(SpinnerQuickAction source, int pos, ActionItem item);
	}

	private final QuickAction mPopup;
	private final List<ActionItem> mItems = new ArrayList<>();

	public SpinnerQuickAction(Context context) {
		mPopup = new QuickAction(context);
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
		mPopup.addActionItem(item);
	}

	public void setOnActionItemClickListener(final OnActionItemClickListener listener) {
		mPopup.setOnActionItemClickListener(listener == null ? null : new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				listener.onItemClick(SpinnerQuickAction.this, pos, mItems.get(pos));
			}
		});
	}

	public void show(View anchor) {
		mPopup.show(anchor);
	}
}
