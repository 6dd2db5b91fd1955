/*
 * Shows a horizontally paged row of movie cards, optionally under a header with a title, an item
 * count and a "show all" link. setContent and setContentWithTitle store the list, the card layout
 * id and the padding flag, then setData builds a SectionsPagerAdapter and installs it in the
 * VelocityViewPager. The adapter's page size comes from the app settings widths and the display
 * width. One overflow test, whether the cards together are wider than the display, decides both
 * whether the pager drags and whether the header offers its link. Card taps come back to onClick
 * through each card's position tag, and onFinishInflate must have found the pager and header
 * before any content is set.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.glasechidna.velocityviewpager.VelocityViewPager;

import eu.inmite.android.fw.SL;

import java.util.Comparator;
import java.util.List;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.adapter.MovieAdapter;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.services.AppSettingsService;

public class CarouselSmall extends LinearLayout implements View.OnClickListener {

    VelocityViewPager mViewPager;
    SectionsPagerAdapter mSectionsPagerAdapter;

    private List<MovieEntity> mData;
    /**
     * When true and the row does not overflow the display, setData indents the pager by the left
     * card margin.
     */
    private boolean mPagerPaddingEnabled;

    /**
     * Layout resource id of each card; getItemWidth reads this field rather than a parameter, so
     * it must be set before any size is computed.
     */
    private int mItemId;
    private View headerContaioner;

    public CarouselSmall(Context context) {
        super(context);
    }

    public CarouselSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public CarouselSmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        mViewPager = (VelocityViewPager) findViewById(R.id.pager);
        headerContaioner = findViewById(R.id.header_container);
        super.onFinishInflate();
    }

    /**
     * Initiates Carousel with data.
     *
     * @param data - Data to populate the carousel.
     */
    public void setContentWithTitle(String title, List<MovieEntity> data, int itemId,
                                    Class<? extends Fragment> clazz, Bundle bundle, boolean pagerPaddingEnabled) {
        // The fields are assigned before addHeader because its overflow check reads mData and,
        // through getItemWidth, mItemId.
        mData = data;
        mPagerPaddingEnabled = pagerPaddingEnabled;
        mItemId = itemId;
        addHeader(title, data, clazz, bundle);
        headerContaioner.setVisibility(View.VISIBLE);
        setData(data, itemId);
    }

    public void setContent(List<MovieEntity> data, int itemId, boolean pagerPaddingEnabled) {
        mData = data;
        mPagerPaddingEnabled = pagerPaddingEnabled;
        mItemId = itemId;
        headerContaioner.setVisibility(View.GONE);
        setData(data, itemId);
    }

    private void setData(List<MovieEntity> data, int itemId) {
        // An empty list returns here, leaving the pager with whatever adapter and height it had
        // before.
        if (data.size() > 0) {
            mSectionsPagerAdapter = new SectionsPagerAdapter(data, itemId, getItemWidth(),
                    getItemHeight(itemId));
            // reinitialize view pager height to equal item height
            ViewGroup.LayoutParams params = mViewPager.getLayoutParams();
            // Without this the pager keeps its earlier layout height; setting it makes the row
            // exactly one card tall.
            params.height = getItemHeight(itemId);
            mViewPager.setLayoutParams(params);
            mViewPager.setOffscreenPageLimit(4);
            // Dragging is off when all cards fit, e.g. 5 cards of 200 px on a 1080 px display need
            // only 1000 px, so the row stays fixed.
            mViewPager.setDraggingEnabled(isDraggingEnabled());
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.setDrawOrderComparator(new ViewComparator());
            // Left padding is added only for a fixed row; the top, right and bottom padding are
            // kept as they are.
            if (mPagerPaddingEnabled && !isDraggingEnabled()) {
                mViewPager.setPadding((int) getResources().getDimension(
                        R.dimen.card_margin_left), mViewPager.getPaddingTop(),
                        mViewPager.getPaddingRight(), mViewPager.getPaddingBottom());
            }
        }
    }

    /**
     * Scales, fades and shifts a page by its position minus 0.4, so the page at position 0.4 is
     * the full-size, fully opaque one. Pages whose shifted position falls outside [-1, 1] are only
     * made transparent, keeping whatever scale and translation they last had.
     */
    public class PageTransformer implements VelocityViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.55f;

        private static final float MAX_ALPHA = 1f;
        private static final float MIN_ALPHA = 0.2f;
        private static final float MAX_SCALE = 1f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            final float localPosition = position - 0.4f;

            if (localPosition < -1.0f) {
                // This page is way off-screen to the left.
                view.setAlpha(0f);
            } else if (localPosition <= 1.0f) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float positionSq = Math.abs(localPosition);
                positionSq *= positionSq;
                // Scale and alpha fall with the square of the distance, e.g. position 1.4 gives
                // local 1, positionSq 1, scale 0.55 and alpha 0.2, while position 0.4 gives scale
                // 1 and alpha 1.
                final float scale = MIN_SCALE + (1 - positionSq) * (MAX_SCALE - MIN_SCALE);
                view.setScaleX(scale);
                view.setScaleY(scale);

                final float alpha = MIN_ALPHA + (1 - positionSq) * (MAX_ALPHA - MIN_ALPHA);
                view.setAlpha(alpha);

                // Scroll the pages in the opposite direction
                float shift = (float) Math.sin((localPosition * Math.PI) - (Math.PI / 2)) * 0.5f + 0.5f;
                shift *= shift;

                // At local 0 the shift is sin(-π/2) * 0.5 + 0.5 = 0, so there is no translation;
                // at local 1 the shift is 1 and translationX is minus twice the page width, and at
                // local -1 it is plus twice the page width.
                float translationX = -Math.signum(localPosition) * 2 * pageWidth * shift;
                view.setTranslationX(translationX);
            } else {
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

    /**
     * Orders pager children by the distance of each child's horizontal midpoint from the pager's
     * visible centre, which is half its width plus its scroll offset. Returning v2 - v1 sorts
     * farther views before nearer ones, so the view closest to the centre comes last.
     */
    public class ViewComparator implements Comparator<View> {

        @Override
        public int compare(View view1, View view2) {
            int center = mViewPager.getWidth() / 2
                    + mViewPager.getScrollX();
            float x1 = view1.getX();
            float x2 = view2.getX();
            int v1 = Math.abs(center
                    - (int) (x1 + 0.5f
                    * view1.getWidth()));
            int v2 = Math.abs(center
                    - (int) (x2 + 0.5f
                    * view2.getWidth()));
            return v2 - v1;
        }
    }

    /**
     * A {@link PagerAdapter} that creates a grid item view
     * for each entry of the carousel.
     */
    public class SectionsPagerAdapter extends PagerAdapter {

        private final List<MovieEntity> data;
        private final int itemId;
        private final int itemWidth;
        private final int itemHeight;

        public SectionsPagerAdapter(List<MovieEntity> data, int itemId, int itemWidth, int itemHeight) {
            this.data = data;
            this.itemId = itemId;
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The layout given as itemId must have a GridItemView root or this cast fails. It is
            // inflated without a parent, so explicit layout params with the computed card size are
            // set next.
            GridItemView movieGridItem = (GridItemView) LayoutInflater.from(getContext()).inflate(itemId, null, false);
            movieGridItem.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
            // depend on carousel layout
            int gridSpace = (int) getResources().getDimension(R.dimen.grid_row_spaces_width);
            // Right padding is twice the grid spacing, while the top and bottom get single
            // spacing.
            movieGridItem.setPadding(0, gridSpace, gridSpace * 2, gridSpace);
            // A layout id other than these three gets no entity data, only its size, padding, tag
            // and listener.
            if (itemId == R.layout.item_grid) {
                movieGridItem.setData(data.get(position), 0, false);
            } else if (itemId == R.layout.item_grid_enlarged) {
                movieGridItem.setData(data.get(position), 6, false);
            } else if (itemId == R.layout.item_grid_landscape) {
                movieGridItem.setData(data.get(position), 6, false);
            }
            // The position is stored in the tag so that onClick can look up the entity in data.
            movieGridItem.setTag(position);
            movieGridItem.setOnClickListener(CarouselSmall.this);
            container.addView(movieGridItem);
            return movieGridItem;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page is a fraction of the display width, e.g. a 360 px card on a 1080 px
            // display gives 0.33, so three cards show at once.
            return (float) itemWidth / getDisplayWidth();
        }
    }

    /**
     * Height is a poster height derived from the card width minus twice the grid spacing, plus a
     * layout-specific bottom strip. For example, with width 200 and spacing 10, rowSpaces is 20
     * and item_grid gives (200 - 20) * 1.525 = 274.5, truncated to 274, plus the small bottom
     * padding. The enlarged layout adds rowSpaces back to the poster, and the landscape layout
     * divides by a ratio instead of multiplying. Any other id gives 0.
     */
    private int getItemHeight(int itemId) {
        int posterHeight = 0;
        int bottomPadding = 0;
        int rowSpaces = (int) (getContext().getResources().getDimension(R.dimen.grid_row_spaces_width) * 2);
        
        switch (itemId) {
            case R.layout.item_grid:
                bottomPadding = (int) getContext().getResources().getDimension(R.dimen.grid_item_small_bottom_padding);
                posterHeight = (int) ((getItemWidth() - rowSpaces) * 1.525);
                break;

            case R.layout.item_grid_enlarged:
                bottomPadding = (int) getContext().getResources().getDimension(R.dimen.grid_item_bottom_info_height);
                posterHeight = (int) ((getItemWidth() - rowSpaces) * 1.525 + rowSpaces);
                break;

            case R.layout.item_grid_landscape:
                bottomPadding = (int) getContext().getResources().getDimension(R.dimen.grid_item_bottom_info_height);
                posterHeight = (int) ((getItemWidth() - rowSpaces) / 1.7777777910232544 + rowSpaces);
                break;
        }
        return posterHeight + bottomPadding;
    }

    /**
     * Landscape cards use their own width setting, and every other layout uses the general grid
     * width.
     */
    private int getItemWidth() {
        if (mItemId == R.layout.item_grid_landscape) {
            return SL.get(getContext(), AppSettingsService.class).getGridItemWidthLandscape();
        }
        return SL.get(getContext(), AppSettingsService.class).getGridItemWidth();
    }

    /**
     * True when the cards together are wider than the display; this reads mData, which must
     * already be set.
     */
    private boolean isDraggingEnabled() {
        int dispaWidth = getDisplayWidth();
        int itemsFullWidth = mData.size() * getItemWidth();
        return dispaWidth < itemsFullWidth;
    }

    private int getDisplayWidth() {
        // The context must be a ProjectBaseActivity, otherwise this cast throws
        // ClassCastException.
        Display display = ((ProjectBaseActivity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        return width;
    }

    @Override
    public void onClick(View v) {
        if (mSectionsPagerAdapter != null && v.getTag() != null) {
            // The tag index is looked up in the list the pages were built from, which an empty
            // list given later leaves in place.
            List<MovieEntity> data = mSectionsPagerAdapter.data;
            MovieEntity entity = data.get((Integer) v.getTag());
            // Locked entries start the lock/unlock flow instead of opening the detail screen.
            if (entity.isFromLockedChannel()){
                ((ProjectBaseActivity) getContext()).performLockUnlockOperation();
            } else {
                // The detail screen gets an adapter over the whole list plus the tapped index, not
                // just the single entity.
                MovieAdapter ma = new MovieAdapter(getContext(), data);
                ((ProjectBaseActivity) getContext()).openDetailFragment(ma, (Integer) v.getTag(), null);
            }
        }
    }

    private void addHeader(final String title, final List<MovieEntity> entities,
                           final Class<? extends Fragment> clazz, final Bundle bundle) {

        // Each tap writes the tapped view's tag, which is the header title, into the caller's
        // bundle and marks the action bar transparent, then opens clazz in the root container. The
        // same bundle object is written to on every tap.
        OnClickListener openAllClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                bundle.putString("title_bundle_key", "" + v.getTag());
                bundle.putBoolean("actionbar_transparent", true);
                ((MainActivity) getContext()).addFragment(R.id.root_container, clazz, bundle, true);
            }
        };

        TextView vTitle = (TextView) findViewById(R.id.title);
        TextView showAll = (TextView) findViewById(R.id.showAll);
        TextView totalCount = (TextView) findViewById(R.id.totalCount);

        if (TextUtils.isEmpty(title)) {
            vTitle.setVisibility(View.GONE);
        } else {
            vTitle.setVisibility(View.VISIBLE);
            vTitle.setText(title);
            vTitle.setTag(title);

            // The title becomes clickable only under the same condition that shows the show-all
            // link.
            if (clazz != null && bundle != null && isDraggingEnabled())
                vTitle.setOnClickListener(openAllClickListener);
        }

        // The count shows the full list size, not the number of cards that fit on screen.
        if (entities != null && entities.size() > 0) {
            totalCount.setText(entities.size() + "");
            totalCount.setVisibility(View.VISIBLE);
        } else {
            totalCount.setVisibility(View.GONE);
        }

        if (clazz != null && bundle != null && isDraggingEnabled()) {
            showAll.setVisibility(View.VISIBLE);
            showAll.setTag(title);
            showAll.setOnClickListener(openAllClickListener);
        } else {
            showAll.setVisibility(View.GONE);
        }
    }

    public void notifyDataSetChanged() {
        // Before the first non-empty setData there is no adapter, so this does nothing.
        if (mSectionsPagerAdapter != null) {
            mSectionsPagerAdapter.notifyDataSetChanged();
        }
    }
}
