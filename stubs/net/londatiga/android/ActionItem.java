// Stand-in for the QuickAction library copied into the app (net.londatiga.android, modified there: it added the item
// type): one entry of a QuickAction or SpinnerQuickAction popup.
package net.londatiga.android;

public class ActionItem {

	private int mActionId;
	private String mTitle;
	private int mType;

	public ActionItem() {
	}

	public ActionItem(int actionId, String title) {
		mActionId = actionId;
		mTitle = title;
	}

	public int getActionId() {
		return mActionId;
	}

	public void setActionId(int actionId) {
		mActionId = actionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	/** The caller's kind of item (CustomSpinner: 1 a value, 0 a link). */
	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}
}
