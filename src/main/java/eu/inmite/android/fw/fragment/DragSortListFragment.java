/*
 * Runs one drag at a time through the list's touch listener. A down on a row's handle records the
 * row and dims it, moves scroll the list near its edges, and an up on another row calls onDrop;
 * changing the adapter's data is then left to the subclass. mList is null until onViewCreated
 * runs, so setListAdapter and getListView need the view to exist first.
 */
package eu.inmite.android.fw.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import tv.dalbenia.android.R;

/**
 * Fragment with a list whose rows can be dragged to another position by their handle, the visible
 * view with id R.id.drag inside a row. The list is the view with id android.R.id.list; without a
 * layout of its own the fragment shows a bare ListView. Subclasses apply a move in onDrop.
 */
public class DragSortListFragment extends Fragment {

	private ListView mList;

	/** Position of the row being dragged, or INVALID_POSITION while no drag runs. */
	private int mDragFrom = AdapterView.INVALID_POSITION;
	private View mDragView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Looking the list up by id, instead of keeping the one built above, lets a subclass
		// return its own layout from onCreateView, as long as that layout holds a ListView with
		// this id.
		mList = (ListView) view.findViewById(android.R.id.list);
		mList.setOnTouchListener(mDragListener);
	}

	public ListView getListView() {
		return mList;
	}

	public void setListAdapter(ListAdapter adapter) {
		mList.setAdapter(adapter);
	}

	/**
	 * Called when the row at from was dropped on the row at to (both adapter positions, never
	 * equal).
	 */
	protected void onDrop(int from, int to) {
	}

	private final View.OnTouchListener mDragListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// A drag starts only on a visible handle; any other touch is left to the list.
					int position = mList.pointToPosition(x, y);
					if (position == AdapterView.INVALID_POSITION) {
						return false;
					}
					// pointToPosition gives an adapter position, but child views are indexed from
					// the first visible row. For example, position 12 with first visible 10 is
					// child 2.
					View row = mList.getChildAt(position - mList.getFirstVisiblePosition());
					View handle = row.findViewById(R.id.drag);
					Rect handleRect = new Rect();
					// getGlobalVisibleRect gives screen coordinates, so it is tested against the
					// raw screen touch point and not against the list-relative x and y.
					if (handle == null || handle.getVisibility() != View.VISIBLE || !handle.getGlobalVisibleRect(handleRect)
							|| !handleRect.contains((int) event.getRawX(), (int) event.getRawY())) {
						return false;
					}
					mDragFrom = position;
					mDragView = row;
					row.setAlpha(0.5f);
					// Consuming the down keeps the rest of the gesture with this listener, so the
					// list itself does not scroll or click while a row is dragged.
					return true;

				case MotionEvent.ACTION_MOVE:
					if (mDragFrom == AdapterView.INVALID_POSITION) {
						return false;
					}
					// Near the top or bottom eighth of the list, the list scrolls towards that edge.
					int edge = mList.getHeight() / 8;
					// For a list 800 px high, edge is 100. A finger above y 100 scrolls 100 px up
					// over 50 ms on each move event, and a finger below y 700 scrolls 100 px down.
					if (y < edge) {
						mList.smoothScrollBy(-edge, 50);
					} else if (y > mList.getHeight() - edge) {
						mList.smoothScrollBy(edge, 50);
					}
					return true;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mDragFrom == AdapterView.INVALID_POSITION) {
						return false;
					}
					mDragView.setAlpha(1f);
					int from = mDragFrom;
					// A cancelled gesture has no drop target, so it only ends the drag.
					int to = event.getActionMasked() == MotionEvent.ACTION_UP ? mList.pointToPosition(x, y)
							: AdapterView.INVALID_POSITION;
					// State is cleared before onDrop, so the drag has already ended even if onDrop
					// throws.
					mDragFrom = AdapterView.INVALID_POSITION;
					mDragView = null;
					if (to != AdapterView.INVALID_POSITION && to != from) {
						onDrop(from, to);
					}
					return true;

				default:
					// During a drag every other action, such as a second pointer, is consumed as
					// well.
					return mDragFrom != AdapterView.INVALID_POSITION;
			}
		}
	};
}
