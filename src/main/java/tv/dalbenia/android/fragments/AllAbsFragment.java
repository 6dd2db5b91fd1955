/*
 * Base for list- and grid-backed screens. It keeps the section title and the first visible row
 * across recreation, and shows the title as the action bar back button. On each scroll it turns
 * the list offset into pixels and passes it to the action bar controller to set its alpha. Grid
 * subclasses use the width helpers to pick a column count and centre the grid.
 */
package tv.dalbenia.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;

public abstract class AllAbsFragment extends AbsContentFragment
		implements AbsListView.OnScrollListener {

	private String mSectionName;

	private int mScrollPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On a fresh start the title comes from the "title_bundle_key" argument; after recreation
		// both title and scroll row come from the keys written in onSaveInstanceState.
		if (savedInstanceState == null) {
			mSectionName = getArguments().getString("title_bundle_key");
		} else {
			mSectionName = savedInstanceState.getString("mSectionName");
			mScrollPosition = savedInstanceState.getInt("mScrollPosition");
		}
		
		setHasOptionsMenu(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setBackgroundResource(R.drawable.background);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		setActionBarBackBtn(mSectionName);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	public abstract AbsListView getContentView();
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int scrollPositionY = getScrollPositionPx();
		((ProjectBaseActivity) getActivity())
				.getActionbarControler().setAlphaByPosition(scrollPositionY);
		
	}
	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	
	private void setActionBarBackBtn(String title) {

		// A null or empty title becomes an empty back-button label.
		if (!TextUtils.isEmpty(title)) {
			((ProjectBaseActivity) getActivity()).getActionbarControler()
					.setAbBack(title.toString());
		} else {
			((ProjectBaseActivity) getActivity()).getActionbarControler()
					.setAbBack("");
		}

	}

	/**
     * @return vertical scroll offset of the content view in pixels
     */

    private int getScrollPositionPx() {
        int scrolly = 0;
              
        View firstItem = this.getContentView().getChildAt(0);
        if (firstItem != null && this.getContentView() != null) {
            // Estimates the offset from the first child's height, so rows are assumed to share one
            // height. Example: first visible position 3, row height 200, child top -50, padding 10
            // gives 50 + 600 + 10 = 660.
            scrolly = -(firstItem.getTop())
                    + ((this.getContentView().getFirstVisiblePosition()) * firstItem.getHeight())
                    + this.getContentView().getPaddingTop();
        }
        
        return scrolly;
    }
    
    public int getScrollposition(){
    	return mScrollPosition;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Saves the adapter position of the first visible row, not a pixel offset; subclasses read
    	// it back through getScrollposition().
    	outState.putInt("mScrollPosition", this.getContentView().getFirstVisiblePosition());
    	outState.putString("mSectionName", mSectionName);
    	
    	super.onSaveInstanceState(outState);
    }

    protected void centerGridView(View vGrid, int columnsCount, int itemWidth) {
		
        if (vGrid != null) {
        	// Only the left padding is changed, splitting the spare width in half. Example:
        	// display 1080, 3 columns of 300 gives a padding of 90.
        	int padding = ( UIUtils.getDisplayWidth(getActivity()) - columnsCount * itemWidth ) / 2;
            
            vGrid.setPadding(padding, vGrid.getPaddingTop(), vGrid.getPaddingRight(),vGrid.getPaddingBottom());
        }
    }
    
    protected int getColumnsCount(int itemWidth) {
    	// The float division is truncated, so 1080 / 300 = 3.6 gives 3 columns.
    	return (int) ((float) UIUtils.getDisplayWidth(getActivity()) / itemWidth);
    }
}
