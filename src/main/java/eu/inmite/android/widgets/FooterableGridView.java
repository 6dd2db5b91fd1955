/*
 * Wraps an inflated GridView with two text labels: a "too many results" footer that appears when
 * the user scrolls to the last item, and a result-count label shown near the top on devices that
 * are not Honeycomb tablets. setItemCount decides whether the footer may appear and fills both
 * labels. The scroll listener then toggles the labels and passes the scroll offset to the hosting
 * activity's action bar controller, so the view must live inside a ProjectBaseActivity.
 */
package eu.inmite.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

/**
 * Special grid view scheme containing standard grid and one {@link TextView} footer 
 *
 */
public class FooterableGridView extends RelativeLayout {

   /**
    * Tracks whether the footer is currently shown, so the scroll listener changes its visibility
    * only on transitions.
    */
   private boolean mFooterVisible = false;
   private boolean mShowFooter = false;
   /**
    * Set by setItemCount; the scroll listener compares visible positions against it.
    */
   private int mItemsInAdapter = 0;
   private GridView mGridView;
   private TextView txtMoreData;
   private TextView txtItemsCount;

   private final AbsListView.OnScrollListener footerViewListener = new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

         // An all-zero callback carries no layout yet, and getScrollPosition reads the first
         // child, so such a callback is skipped.
         if (!((firstVisibleItem == 0) && (visibleItemCount == 0) && (totalItemCount == 0))) {
            if (mShowFooter) {
               if (!mFooterVisible && ((firstVisibleItem + visibleItemCount) == mItemsInAdapter)) {
                  txtMoreData.setVisibility(View.VISIBLE);
                  mFooterVisible = true;
               }

               // Hiding needs the view to be more than one row back from the end, e.g. 30 items in
               // 3 columns hide only below 27, so the footer does not flicker at the boundary.
               if (mFooterVisible && ((firstVisibleItem + visibleItemCount) < (mItemsInAdapter - mGridView.getNumColumns()))) {
                  txtMoreData.setVisibility(View.GONE);
                  mFooterVisible = false;
               }
            }


            int scrollPositionY = getScrollPosition();
            if (!UIUtils.isTabletAndHasHoneycomb(getContext())) {
               // The count label stays visible only within 5 dp of the top.
               if (scrollPositionY < UIUtils.convertDpToPixel(5, FooterableGridView.this.getContext())) {
                  txtItemsCount.setVisibility(VISIBLE);
               } else {
                  txtItemsCount.setVisibility(GONE);
               }
            }

            ((ProjectBaseActivity) getContext()).getActionbarControler().setAlphaByPosition(scrollPositionY);
         }
      }
   };

   public FooterableGridView(Context context) {
      super(context);
      init();
   }

   public FooterableGridView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   private void init() {
      View gridLayout = LayoutInflater.from(getContext())
            .inflate(R.layout.part_footerable_gridview, null);

      mGridView = (GridView) gridLayout.findViewById(R.id.grid);
      mGridView.setOnScrollListener(footerViewListener);
      mGridView.setColumnWidth(SL.get(getContext(), AppSettingsService.class).getGridItemWidth());

      txtMoreData = (TextView) gridLayout.findViewById(R.id.txtMoreData);
      txtItemsCount = (TextView) gridLayout.findViewById(R.id.itemsCount);
      addView(gridLayout);
   }

   public void setOnItemClickListener(AdapterView.OnItemClickListener itemclick) {
      mGridView.setOnItemClickListener(itemclick);
   }

   public GridView getGridView() {
      return mGridView;
   }

   public void setItemCount(int ItemsInAdapter, int maxItemsCount, int allItemsCount) {
      mItemsInAdapter = ItemsInAdapter;
      // The footer is allowed once the full result count reaches the shown maximum, and its text
      // receives both numbers.
      if (allItemsCount >= maxItemsCount) {
         mShowFooter = true;
         if (txtMoreData != null) {
            txtMoreData.setText(getContext().getResources().getString(R.string.search_too_many_results, maxItemsCount, allItemsCount));
         }
      } else {
         mShowFooter = false;
         txtMoreData.setVisibility(GONE);
      }

      if (!UIUtils.isTabletAndHasHoneycomb(getContext())) {
         txtItemsCount.setText(getResources().getString(R.string.search_results, allItemsCount));
         txtItemsCount.setVisibility(View.VISIBLE);
      }
   }

   public void setItemsCountVisibility(boolean visible) {
      txtItemsCount.setVisibility(visible ? VISIBLE : GONE);
   }

   private int getScrollPosition() {
      View c = mGridView.getChildAt(0);
      // Pixel offset from the grid's start, e.g. a first child top of -30, first visible position
      // 4, child height 100 and padding 8 give 30 + 400 + 8 = 438.
      int scrolly = -c.getTop() + mGridView.getFirstVisiblePosition() * c.getHeight() + mGridView.getPaddingTop();
      return scrolly;
   }

}
