// Stand-in for the QuickAction library copied into the app (net.londatiga.android): a popup anchored to a view that
// lists the added items in order. Choosing an item calls the item listener with its position and action id and
// closes the popup; the dismiss listener hears only of a close without a choice (outside touch, back key).
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private static final int BACKGROUND_COLOR = 0xF0303030;

	private final Context mContext;
	private final List<ActionItem> mItems = new ArrayList<>();
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;
	private PopupWindow mWindow;
	private boolean mItemChosen;

	/** Cheap: the popup's views are only built in show(). */
	public QuickAction(Context context) {
		mContext = context;
	}

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/** May be set after show(): it is read when the popup closes. */
	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	/** Shows the items below the anchor, or above it where there is no room below. */
	public void show(View anchor) {
		LinearLayout list = new LinearLayout(mContext);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setMinimumWidth(anchor.getWidth());
		for (int i = 0; i < mItems.size(); i++) {
			list.addView(createRow(i), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ScrollView content = new ScrollView(mContext);
		content.addView(list);

		mItemChosen = false;
		mWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(BACKGROUND_COLOR));
		mWindow.setOutsideTouchable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (!mItemChosen && mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
		mWindow.showAsDropDown(anchor);
	}

	private void dismiss() {
		if (mWindow != null) {
			mWindow.dismiss();
		}
	}

	private View createRow(final int position) {
		// Each row here is a plain TextView of the title on a fixed dark background. The library's
		// rows also show the item's icon, and its popup draws an arrow pointing at the anchor.
		TextView row = new TextView(mContext);
		row.setText(mItems.get(position).getTitle());
		row.setTextColor(Color.WHITE);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				mContext.getResources().getDisplayMetrics());
		row.setPadding(padding * 4 / 3, padding, padding * 4 / 3, padding);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mItemChosen = true;
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, position, mItems.get(position).getActionId());
				}
				dismiss();
			}
		});
		return row;
	}
}
