/*
 * Shows a large scrollable grid of adapter-supplied cells with a header column on the left and a
 * header row on top, and creates child views only for cells in or near the viewport.
 * onScrollChanged turns the scroll offset into a range of visible rastr (cell) indices and
 * requests layout when that range changes. onLayout pulls CellInfo objects from the adapter into a
 * sparse row/column cache, recycles views that left the range into per-type queues and lays out
 * the new ones. onDraw then re-pins the headers, the top-left corner, the "now" marker and the
 * empty header to the scroll origin. Touch handling drags with axis locking, flings, draws edge
 * glows, reports pinch zoom and reports dragging past the day bounds to an OverBoundListener. The
 * code expects an adapter, a ProjectBaseActivity context and an OverBoundListener before any drag.
 */
package eu.inmite.android.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;
import android.widget.Scroller;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.fragments.TVFragment;

/**
 * View for displaying grid with fixed title On left and Right side Optimized
 * for big grid and rendering speed
 */
public class ScrollGrid extends ViewGroup {

	/**
	 * Finger-distance pixels per 1.0 of zoom: spreading the fingers 100 px further apart raises
	 * the zoom by 0.5.
	 */
	public static final int ZOOM_SPEED = 200;
	/**
	 * Clamp range for mZoom during a pinch; the fields are static, so setMinZoom and setMaxZoom
	 * change them for every ScrollGrid instance.
	 */
	private static float mMinZoom = 0.5f;
	private static float mMaxZoom = 1.5f;
	/**
	 * Interpolator for scroll animations
	 */
	private static final Interpolator sInterpolator = new DecelerateInterpolator();

	/**
	 * Pixel sizes of the top header row and left header column; every cell's layout position is
	 * offset by them, and a value of 0 disables the matching header pass.
	 */
	private int mTitleRowHeight = 0;
	private int mTitleColumnWidth = 0;

	/**
	 * Pinch handling in onTouchEvent runs only while this is true.
	 */
	private boolean mZoomEnabled = false;
	/**
	 * Set by the caller through setOrientation; it picks the dimension resources and the zoom axis
	 * (width in landscape, height in portrait), while isLandscape asks the adapter instead.
	 */
	private int mOrientation = Configuration.ORIENTATION_LANDSCAPE;

	/**
	 * Zoom value at the moment the current pinch began; mZoom is computed relative to it and to
	 * the pinch's finger distance.
	 */
	private float mStartZoom = 1f;
	private float mZoom = 1f;
	int mPreviousZoom = 0;
	// we keep track of the distance between the 2 fingers at the start of the
	// gesture
	public double mStartZoomDistance = 0;
	/**
	 * Baseline finger distance for the zoom formula; it starts equal to mStartZoomDistance and is
	 * shifted whenever the zoom hits a clamp bound.
	 */
	public double mAuxiliaryZoomDistance = 0.0;

	/**
	 * Last position where was moved X - pointer
	 */
	private float mXTouch;
	/**
	 * Last position where was moved Y - pointer
	 */
	private float mYTouch;

	/**
	 * Last position where was touched X - pointer
	 */
	private float mXTouchDown;
	/**
	 * Last position where was touched Y - pointer
	 */
	private float mYTouchDown;

	/**
	 * Paging touch slop from ViewConfiguration; onInterceptTouchEvent steals a one-finger gesture
	 * once it moves further than this from the down point.
	 */
	private int mTouchSlop;

	/**
	 * First and last visible rastr cells
	 */

	private int mStartRastrCol;
	/**
	 * Visible rastr range, set in onScrollChanged and onLayout; the end values are clamped to the
	 * largest cached indices.
	 */
	private int mStartRastrRow;
	private int mEndRastrCol;
	private int mEndRastrRow;
	/**
	 * Largest end row the cell cache has been evaluated for; new rows are only fetched once
	 * scrolling goes past it.
	 */
	private int mEndRastrRowLastEvaluated;

	/**
	 * Cached widht of rastr
	 */
	private int mRastrWidth;
	/**
	 * Float cell sizes keep the fractional part of percentage sizes for drawing; the rounded int
	 * copies are used for layout and index arithmetic.
	 */
	private float mRastrWidthF;
	/**
	 * Cached height of rastr
	 */
	private int mRastrHeight;
	private float mRastrHeightF;
	/**
	 * Percentage size strings kept so that onSizeChanged can recompute the cell size against the
	 * new view size.
	 */
	private String mRequiredGridHeightSpecial;
	private String mRequiredGridWidthSpecial;

	/**
	 * Pixel extent of the content including headers; it grows as cells are cached and sets the
	 * drag limits in onTouchEvent.
	 */
	private int mGridWidth;

	private int mGridHeight;

	/**
	 * Monitoring scroll settings
	 */
	private boolean mIsMoving;

	/**
	 * Adapter for getting data
	 */
	private ScrollGridAdapter mAdapter;
	/**
	 * Registered on the current adapter in setAdapter and unregistered when the adapter is
	 * replaced.
	 */
	AdapterDataSetObserver mDataSetObserver;
	/**
	 * Visible cell counts for fast dimensions calculations
	 */
	private int mVisibleRastrCols;
	/**
	 * Number of cells that fit across and down the view, rounded up; onLayout adds them to the
	 * start index to get the end of the range.
	 */
	private int mVisibleRastrRows;

	private Paint mCellBorderPaint;
	/**
	 * Non-null only after setEnableBounce(true, …); while set, it replaces mScroller for drags,
	 * flings and animated scrolls.
	 */
	private OverScroller mOverScroller;

	/**
	 * Position and size of last displayed cell in each row so we can add another
	 * one
	 */
	private final SparseArray<Integer> mLastCachedCellInfoXPos = new SparseArray<Integer>();
	/**
	 * we try to guess what will be queries so heute hashmap for optimization.
	 * First index is hashed by row and second by column (there might be empty space
	 * in the grid so we are not sure that content will be adjacent)
	 */
	private SparseArray<SparseArray<ScrollGridAdapter.CellInfo>> mCellContentCache;
	/**
	 * Left header cells keyed by rastr row; a header spanning several rows is stored once under
	 * each row it covers.
	 */
	private SparseArray<ScrollGridAdapter.HeaderCellInfo> mHeaderColumnCellInfoCache;
	/**
	 * Top header cells keyed by rastr column, stored under each column they span.
	 */
	private SparseArray<ScrollGridAdapter.HeaderCellInfo> mHeaderRowCellInfoCache;

	/**
	 * Rendered Views of cells which are visible
	 */
	private final SparseArray<ScrollGridAdapter.CellInfo> mRenderedCells = new SparseArray<ScrollGridAdapter.CellInfo>();
	/**
	 * Rendered Views of row title
	 */
	private final SparseArray<ScrollGridAdapter.CellInfo> mRenderedRowTitle = new SparseArray<ScrollGridAdapter.CellInfo>();

	/**
	 * Rendered Views of column title
	 */
	private final SparseArray<ScrollGridAdapter.CellInfo> mRenderedColumnTitle = new SparseArray<ScrollGridAdapter.CellInfo>();

	/**
	 * Detached cell and header views waiting for reuse, one FIFO queue per adapter view type.
	 */
	private final SparseArray<Queue<View>> mRecycleViewQueue = new SparseArray<Queue<View>>();

	/**
	 * Highest row whose cells are cached completely and contiguously from row 0, or -1 when none
	 * is; cache evaluation resumes at the next row.
	 */
	private int mLastCachedCellInfoYPos;
	/**
	 * Number of left and top header entries already requested from the adapter; header evaluation
	 * continues from these indices.
	 */
	private int mCachedHeaderColumns;
	private int mCachedHeaderRows;
	/**
	 * When true, onDraw moves the headers so that they stay put while the content scrolls.
	 */
	private boolean mHeaderFixedPosition = true;
	/**
	 * When true, removeNotVisibleCells measures visibility from the view edge instead of from the
	 * header edge, so cells under the headers stay attached.
	 */
	private boolean mForceRenderCellsUnderHeaders = false;
	/**
	 * view that will be displayed on the top left corner of layout
	 */
	private View mTopLeftHeaderView = null;
	/**
	 * Current-time marker; its left and top are in content coordinates, and the vertical flag
	 * picks which axis follows the scroll.
	 */
	private View mNowLine = null;
	private int mNowLineLeft;
	private int mNowLineTop;
	private boolean mIsNowLineVertical;
	private View mEmptyHeaderView;
	/**
	 * Per-axis overscroll switches; they only matter while mOverScroller exists.
	 */
	private boolean mEnableVerticalBounce = true;
	private boolean mEnableHorizontalBounce = true;

	private OverBoundListener overBoundListener;
	/**
	 * Day-switch gesture state: progress runs from 0 to 100 and grows with overscroll, direction
	 * is OVER_MIN or OVER_MAX, and prev holds the last half-overshoot, or -1 before the first one.
	 */
	private int switchDayProgress;
	private int switchDayDirection;
	private int prevSwitchDayProgress;

	/**
	 * Fallback scroller used for animated scrolls and flings when bouncing is disabled.
	 */
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private EdgeEffectCompat mTopEdge;
	private EdgeEffectCompat mLeftEdge;
	private EdgeEffectCompat mRightEdge;
	private EdgeEffectCompat mBottomEdge;
	/**
	 * Flags whether the extra views have been added to this grid
	 */
	private boolean mTopLeftHeaderViewAdded;
	private boolean mNowLineAdded;
	private boolean mEmptyHeaderAdded;
	private OnZoomChangedListener onZoomChangedListener;
	/**
	 * Set by edge pulls and edge drawing; draw() calls invalidate when it is true so that glows
	 * keep animating.
	 */
	private boolean needsInvalidate;
	/**
	 * Direction values passed to OverBoundListener: OVER_MIN for dragging past the start bound,
	 * OVER_MAX for the end bound.
	 */
	public static final int OVER_MIN = 0;
	public static final int OVER_MAX = 1;
	private boolean isNowLineEnabled = true;

	/**
	 * Set by the data set observer; onLayout resets all caches once it sees the flag and the grid
	 * is idle.
	 */
	private boolean mDatasetChanged = false;

	/**
	 * The other constructors chain into this one, so init() runs exactly once per instance.
	 */
	public ScrollGrid(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ScrollGrid(final Context context) {
		this(context, null);
	}

	public ScrollGrid(final Context context, final AttributeSet attrs) {
		// Uses the scrollGridStyle theme attribute as the default style.
		this(context, attrs, R.attr.scrollGridStyle);

	}

	/**
	 * Builds cell and header sizes from dimension resources, scaling only the zoom axis: in
	 * landscape with a 10 px tv_rastr_width and mZoom 1.5 the cell is 15 px wide while its height
	 * stays unscaled. Header sizes are never zoomed. Both setters recompute the visible cell
	 * counts.
	 */
	public void initCellsSize() {
		int cellW = (int) (mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mZoom
				* getContext().getResources().getDimensionPixelSize(
						R.dimen.tv_rastr_width) : getContext().getResources()
				.getDimensionPixelSize(R.dimen.tv_rastr_width_port));
		int cellH = (int) (mOrientation == Configuration.ORIENTATION_LANDSCAPE ? getResources()
				.getDimensionPixelSize(R.dimen.tv_rastr_height) : mZoom
				* getResources().getDimensionPixelSize(
						R.dimen.tv_rastr_height_port));
		setRasterSize(cellW, cellH);
		setHeaderSize(
				getContext().getResources().getDimensionPixelSize(
						mOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.dimen.tv_header_left_width
								: R.dimen.tv_header_left_width_port),
				getContext().getResources().getDimensionPixelSize(
						mOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.dimen.tv_header_top_height
								: R.dimen.tv_header_top_height_port));
	}

	/**
	 * Stored only; it takes effect at the next initCellsSize, setNowLine or zoom computation.
	 */
	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	public void setMinZoom(float min) {
		this.mMinZoom = min;
	}

	public void setMaxZoom(float max) {
		this.mMaxZoom = max;
	}

	public void enableZoom(boolean enableZoom) {
		this.mZoomEnabled = enableZoom;
	}

	public boolean isZoomEnabled() {
		return mZoomEnabled;
	}

	/**
	 * Sets adapter for providing row objects and caches information about
	 * adapter's state
	 * 
	 * @param adapter
	 */
	public void setAdapter(final ScrollGridAdapter adapter) {
		// The old adapter stops notifying this grid even when the new adapter is null; in that
		// case the old adapter stays in mAdapter but no longer reports changes.
		if (mAdapter != null && mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		if (adapter != null) {
			if (mAdapter != null) {
				System.gc();
			}
			mAdapter = adapter;
			// resetList must run after mAdapter is assigned, because it sizes the row cache from
			// the adapter's row count.
			resetList();
			recomputeDimensions();

			mDataSetObserver = new AdapterDataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);

			requestLayout();
			invalidate();
		}
	}

	public ScrollGridAdapter getAdatper() {
		return mAdapter;
	}

	/**
	 * Sets horizontal and vertical size of a rastr cell
	 * 
	 * @param w
	 * @param h
	 * 
	 */
	public void setRasterSize(final int w, final int h) {
		// Sets the int and float cell sizes to the same whole value; percentage strings remembered
		// earlier stay in place and still win at the next onSizeChanged.
		mRastrWidth = w;
		mRastrWidthF = w;
		mRastrHeight = h;
		mRastrHeightF = h;
		recomputeDimensions();
	}

	/**
	 * Only strings containing "%" are remembered for later resizes. Percentages are taken of the
	 * space beside the headers: "50%" with a 1000 px width and a 200 px header column gives 400
	 * px. Before the first layout the width is 0, so a percentage yields 0 until onSizeChanged
	 * recomputes it.
	 */
	public void setRasterSize(String widthS, String heihgtS) {
		if (widthS.contains("%")) {
			mRequiredGridWidthSpecial = widthS;
		}
		if (heihgtS.contains("%")) {
			mRequiredGridHeightSpecial = heihgtS;
		}
		mRastrWidthF = convertStringDimensionToPixels(widthS, getWidth()
				- mTitleColumnWidth);
		mRastrHeightF = convertStringDimensionToPixels(heihgtS, getHeight()
				- mTitleRowHeight);
		setRasterSize(Math.round(mRastrWidthF), Math.round(mRastrHeightF));
	}

	/**
	 * Returns the unrounded size, which can differ from the layout size by the rounding of a
	 * percentage value.
	 */
	public float getRastrWidth() {
		return mRastrWidthF;
	}

	public float getRastrHeight() {
		return mRastrHeightF;
	}

	/**
	 * 
	 * @return height of this gridView without height of top header
	 */
	public int getHeightWithoutHeaders() {
		// Chooses the resource through isLandscape, so it follows the adapter's orientation and
		// falls back to landscape without an adapter.
		return (int) (getMeasuredHeight() - getResources().getDimension(
				isLandscape() ? R.dimen.tv_header_left_width
						: R.dimen.tv_header_left_width_port));
	}

	public int getWidthWithoutHeaders() {
		return (int) (getMeasuredWidth() - getResources().getDimension(
				isLandscape() ? R.dimen.tv_header_left_width
						: R.dimen.tv_header_left_width_port));
	}

	/**
	 * Having no adapter counts as landscape.
	 */
	private boolean isLandscape() {
		return mAdapter == null
				|| mAdapter.getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Sets left and top header size
	 * 
	 * @param titleColumnWidth
	 * @param titleRowHeight
	 */
	public void setHeaderSize(final int titleColumnWidth, final int titleRowHeight) {
		mTitleRowHeight = titleRowHeight;
		mTitleColumnWidth = titleColumnWidth;
		recomputeDimensions();
	}

	/**
	 * Sets left and top header size
	 * 
	 * @param titleColumnWidth
	 * @param titleRowHeight
	 */
	public void setHeaderSize(final String titleColumnWidth,
			final String titleRowHeight) {
		// Percentages are taken of the current size minus the header sizes set before this call.
		int w = (int) convertStringDimensionToPixels(titleColumnWidth,
				(getWidth() - mTitleColumnWidth));
		int h = (int) convertStringDimensionToPixels(titleRowHeight,
				(getHeight() - mTitleRowHeight));
		setHeaderSize(w, h);
	}

	/**
	 * Sets count of rastr cells in grid. Grid size is used for scroller
	 * calculations.
	 * 
	 * @param rows
	 * @param cols
	 */
	public void setGridSizeInRastrCells(final int rows, final int cols) {
		// The first argument is multiplied by the cell width and the second by the cell height:
		// (48, 10) with 20×60 px cells gives 960×600. Cache evaluation in onLayout can raise
		// either extent later, and resetList sets both back to 0.
		mGridWidth = (int) (rows * mRastrWidthF);
		mGridHeight = (int) (cols * mRastrHeightF);
	}

	public void setHeaderFixedPosition(final boolean headerFixedPosition) {
		this.mHeaderFixedPosition = headerFixedPosition;
	}

	public void setCellBorderPaint(final Paint paint) {
		this.mCellBorderPaint = paint;
	}

	/**
	 * Enable or disable over scroll
	 * 
	 * @param enableOverscroll
	 * @param enableVerticalBounce
	 * @param enableHorizontalBounce
	 */
	public void setEnableBounce(final boolean enableOverscroll,
			final boolean enableVerticalBounce,
			final boolean enableHorizontalBounce) {
		// A new OverScroller is created on every enabling call, which drops any fling that was
		// running on the previous one.
		if (enableOverscroll) {
			this.mOverScroller = new OverScroller(getContext());
			mEnableVerticalBounce = enableVerticalBounce;
			mEnableHorizontalBounce = enableHorizontalBounce;
		} else {
			mOverScroller = null;
		}
	}

	public void setForceRenderCellsUnderHeaders(
			final boolean forceRenderCellsUnderHeaders) {
		this.mForceRenderCellsUnderHeaders = forceRenderCellsUnderHeaders;
	}

	/**
	 * The replacement view is only attached and laid out during the next onLayout that finds
	 * cached cells.
	 */
	public void setLeftTopHeaderView(final View topLeftHeaderView) {
		if (mTopLeftHeaderViewAdded) {
			removeView(mTopLeftHeaderView);
			mTopLeftHeaderViewAdded = false;
		}
		mTopLeftHeaderView = topLeftHeaderView;
	}

	/**
	 * Inflates the current-time marker; the adapter must be a TVFragment.EpgGridAdapter because of
	 * the casts below. In landscape the marker is a vertical line whose left edge comes from the
	 * adapter for the current cell width, offset by the header width minus half the line width so
	 * that the line is centred on the time. In portrait the same is done on the vertical axis. The
	 * marker is attached in the next onLayout.
	 */
	public void setNowLine() {
		if (mNowLineAdded) {
			removeView(mNowLine);
			mNowLineAdded = false;
		}
		if (getAdatper() != null) {
			mNowLine = LayoutInflater.from(getContext()).inflate(
					Configuration.ORIENTATION_LANDSCAPE == mOrientation ? R.layout.arrow_now_layout
							: R.layout.arrow_now_layout_port, this, false);
			LayoutParams lp = mNowLine.getLayoutParams();
			if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
				lp.height = (int) UIUtils.convertDpToPixel(
						(float) getMeasuredHeight(), getContext());

				mNowLineLeft = ((TVFragment.EpgGridAdapter) getAdatper())
						.getPositionForCurrentTime(
								getRastrWidth(),
								(int) (getResources().getDimension(
										R.dimen.tv_header_left_width) - (lp.width / 2)));
				mNowLineTop = 0;
				mIsNowLineVertical = true;
			} else {
				lp.width = (int) UIUtils.convertDpToPixel(
						(float) getMeasuredWidth(), getContext());
				mNowLineLeft = 0;
				mNowLineTop = ((TVFragment.EpgGridAdapter) getAdatper())
						.getPositionForCurrentTime(
								getRastrHeight(),
								(int) (getResources().getDimension(
										R.dimen.tv_header_top_height_port) - (lp.height / 2)));
				mIsNowLineVertical = false;
			}
		}
	}

	/**
	 * Like the top-left view, the new empty header is attached in the next onLayout.
	 */
	public void setEmptyHeader(View header) {
		if (mEmptyHeaderAdded) {
			removeView(mEmptyHeaderView);
			mEmptyHeaderAdded = false;
		}
		mEmptyHeaderView = header;
	}

	/**
	 * With animate set, only the scroller is started; draw() advances it each frame by polling
	 * computeScrollOffset and calling scrollTo.
	 */
	public void scrollTo(int x, int y, boolean animate) {
		if (animate) {
			int sx = getScrollX();
			int sy = getScrollY();
			if (mOverScroller != null) {
				mOverScroller.startScroll(sx, sy, x - sx, y - sy);
			} else {
				mScroller.startScroll(sx, sy, x - sx, y - sy);
			}
		} else {
			super.scrollTo(x, y);
		}
	}

	/**
	 * Same as the method above, with an explicit animation duration in milliseconds.
	 */
	public void scrollTo(int x, int y, boolean animate, int duration) {
		if (animate) {
			int sx = getScrollX();
			int sy = getScrollY();
			if (mOverScroller != null) {
				mOverScroller.startScroll(sx, sy, x - sx, y - sy, duration);
			} else {
				mScroller.startScroll(sx, sy, x - sx, y - sy, duration);
			}
		} else {
			super.scrollTo(x, y);
		}
	}

	private void init() {
		// A ViewGroup skips onDraw by default; onDraw is needed here for the cell borders and for
		// re-pinning the headers.
		setWillNotDraw(false);

		/* create edge effects */
		mTopEdge = new EdgeEffectCompat(getContext());
		mLeftEdge = new EdgeEffectCompat(getContext());
		mRightEdge = new EdgeEffectCompat(getContext());
		mBottomEdge = new EdgeEffectCompat(getContext());

		// One VelocityTracker serves the whole lifetime of the view and collects every event
		// passed to onTouchEvent.
		mVelocityTracker = VelocityTracker.obtain();

		mScroller = new Scroller(getContext(), sInterpolator);

		// Touch slop should be calculated using ViewConfiguration constants.
		final ViewConfiguration vc = ViewConfiguration.get(getContext());
		mTouchSlop = ViewConfigurationCompat
				.getScaledPagingTouchSlop(vc);
	}

	/**
	 * Returns the grid to its state right after setAdapter and needs a non-null adapter. All
	 * caches and cursors go back to their start values (-1 for the last cached row, 0 for the
	 * rest), the grid extents are zeroed, rendered and queued views are dropped, and the "added"
	 * flags are cleared so the extra views are attached again by the next onLayout.
	 */
	private void resetList() {
		mCellContentCache = new SparseArray<SparseArray<ScrollGridAdapter.CellInfo>>(
				mAdapter.getRowsCount(0));
		mHeaderColumnCellInfoCache = new SparseArray<ScrollGridAdapter.HeaderCellInfo>();
		mHeaderRowCellInfoCache = new SparseArray<ScrollGridAdapter.HeaderCellInfo>();
		mLastCachedCellInfoXPos.clear();
		mLastCachedCellInfoYPos = -1;
		mEndRastrRowLastEvaluated = 0;
		mCachedHeaderColumns = 0;
		mCachedHeaderRows = 0;
		mCacheMaxX = 0;
		mCacheMaxY = 0;
		mGridHeight = 0;
		mGridWidth = 0;
		mRenderedCells.clear();
		mRecycleViewQueue.clear();
		mRenderedRowTitle.clear();
		mRenderedColumnTitle.clear();
		mTopLeftHeaderViewAdded = false;
		mNowLineAdded = false;
		mEmptyHeaderAdded = false;
		// Detaches all children without triggering another layout request from inside onLayout.
		removeAllViewsInLayout();
	}

	/**
	 * Only this view's own size is set here; children are measured one by one in
	 * addAndMeasureChild during onLayout.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int chosenWidth = chooseDimension(widthMode, widthSize);
		final int chosenHeight = chooseDimension(heightMode, heightSize);

		setMeasuredDimension(chosenWidth, chosenHeight);
	}

	/**
	 * Percentage cell sizes are recomputed against the new size minus the headers: "25%" with w =
	 * 1280 and a 160 px header column gives 280 px.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mRequiredGridWidthSpecial != null) {
			mRastrWidthF = convertStringDimensionToPixels(
					mRequiredGridWidthSpecial, w - mTitleColumnWidth);
			mRastrWidth = Math.round(mRastrWidthF);
		}
		if (mRequiredGridHeightSpecial != null) {
			mRastrHeightF = convertStringDimensionToPixels(
					mRequiredGridHeightSpecial, h - mTitleRowHeight);
			mRastrHeight = Math.round(mRastrHeightF);
		}
		recomputeDimensions();
	}

	/**
	 * AT_MOST is treated like EXACTLY, so the grid takes all the space offered; an unspecified
	 * mode falls back to 300 px.
	 */
	private int chooseDimension(final int mode, final int size) {
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else {
			// (mode == MeasureSpec.UNSPECIFIED)
			return 300;
		}
	}

	/**
	 * We have to recalculate positions of rastr cells and request layout when
	 * the visible cells change
	 */
	@Override
	protected void onScrollChanged(final int l, final int t, final int oldl,
			final int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// Without fixed headers, the content starts after the header, so the header size is
		// removed from the offset before it is turned into a cell index.
		int startX = mHeaderFixedPosition || mForceRenderCellsUnderHeaders ? 0
				: mTitleColumnWidth;
		int startY = mHeaderFixedPosition || mForceRenderCellsUnderHeaders ? 0
				: mTitleRowHeight;
		int currentXOffset = l - startX;
		int currentYOffset = t - startY;
		int oldXOffset = oldl - startX;
		// we are just +1 rastr away from drawable area which is inside this
		// layout
		mStartRastrCol = currentXOffset / mRastrWidth;
		mStartRastrRow = currentYOffset / mRastrHeight;

		mEndRastrCol = (getWidth() + currentXOffset) / mRastrWidth;

		mEndRastrRow = (getHeight() + currentYOffset) / mRastrHeight;

		// Layout is requested only when the leading edge crosses a cell boundary, so scrolling
		// within one cell does not re-lay out the children.
		if (currentXOffset > oldXOffset) {
			final int onWidth = (getWidth() + oldXOffset) / mRastrWidth;
			if (onWidth != mEndRastrCol) {
				requestLayout();
			}
		} else {
			final int onWidth = oldXOffset / mRastrWidth;
			if (onWidth != mStartRastrCol) {
				requestLayout();
			}
		}

		// Same boundary test for the vertical direction.
		if (currentYOffset > oldt) {
			final int onHeight = (getHeight() + oldt) / mRastrHeight;
			if (onHeight != mEndRastrRow) {
				requestLayout();
			}
		} else {
			final int onHeight = oldt / mRastrHeight;
			if (onHeight != mStartRastrRow) {
				requestLayout();
			}
		}

		// Indices past the largest cached cell are cut off, so the layout loop never walks slots
		// the cache has not reached.
		mEndRastrCol = Math.min(mEndRastrCol, mCacheMaxX);
		mEndRastrRow = Math.min(mEndRastrRow, mCacheMaxY);

	}

	void onScrollStateChanged(boolean min) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		// Edge glows are painted after the children so they lie on top, and only while there are
		// cached cells and the overscroll mode allows them. Each edge is rotated so one glow
		// implementation can serve all four sides: 0° for top, 180° for bottom, 270° for left and
		// 90° for right. The translate moves the glow to the visible edge at the current scroll.
		super.draw(canvas);
		int overscrollMode = ViewCompat.getOverScrollMode(this);
		if (mCellContentCache != null && mCellContentCache.size() > 0
				&& (overscrollMode == ViewCompat.OVER_SCROLL_ALWAYS || overscrollMode == ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS)) {

			final int width = getWidth();
			final int height = getHeight();

			// With fixed headers, the top and left glows start at the inner edge of the headers
			// instead of at the view edge.
			int startX = mHeaderFixedPosition ? mTitleColumnWidth : 0;
			int startY = mHeaderFixedPosition ? mTitleRowHeight : 0;
			needsInvalidate = false;

			if (!mTopEdge.isFinished()) {
				final int restoreCount = canvas.save();
				canvas.rotate(0);
				canvas.translate(getScrollX() + startX, getScrollY() + startY);
				mTopEdge.setSize(width - startX, height);
				needsInvalidate |= mTopEdge.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
			if (!mBottomEdge.isFinished()) {
				final int restoreCount = canvas.save();
				canvas.rotate(180);
				canvas.translate(-width - getScrollX(), -getScrollY() - height);
				mBottomEdge.setSize(width, height);
				needsInvalidate |= mBottomEdge.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
			if (!mLeftEdge.isFinished()) {
				final int restoreCount = canvas.save();
				canvas.rotate(270);
				canvas.translate(-height - getScrollY() - startY, getScrollX()
						+ startX);
				mLeftEdge.setSize(height - startY, width);
				needsInvalidate |= mLeftEdge.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
			if (!mRightEdge.isFinished()) {
				final int restoreCount = canvas.save();
				canvas.rotate(90);
				canvas.translate(getScrollY(), -getScrollX() - width);
				mRightEdge.setSize(height, width);
				needsInvalidate |= mRightEdge.draw(canvas);
				canvas.restoreToCount(restoreCount);
			}
		} else {
			// Glows that are not drawn are finished, so an old pull cannot reappear once drawing
			// is allowed again.
			mLeftEdge.finish();
			mRightEdge.finish();
			mTopEdge.finish();
			mBottomEdge.finish();
		}
		// The OverScroller branch keeps asking for frames while it runs; the Scroller branch
		// relies on the invalidation that scrollTo itself causes.
		boolean computeScroll;
		if (mOverScroller != null) {
			computeScroll = mOverScroller.computeScrollOffset();
			if (computeScroll) {
				scrollTo(mOverScroller.getCurrX(), mOverScroller.getCurrY());
				needsInvalidate = true;
			}
		} else if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
		}
		if (needsInvalidate)
			invalidate();

	}

	/**
	 * Cell borders use the float cell size in content coordinates: a cell at x = 2 with 100 px
	 * cells and a 120 px header column is outlined from 320 px.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		// draw cell borders
		super.onDraw(canvas);
		if (mCellBorderPaint != null) {
			for (int i = 0; i < mRenderedCells.size(); i++) {
				final ScrollGridAdapter.CellInfo cellInfo = mRenderedCells
						.valueAt(i);
				final float dX = cellInfo.x * mRastrWidthF + mTitleColumnWidth;
				final float dY = cellInfo.y * mRastrHeightF + mTitleRowHeight;
				final float dWidth = cellInfo.width * mRastrWidthF;
				final float dHeight = cellInfo.height * mRastrHeightF;
				canvas.drawRect(dX, dY, dX + dWidth, dY + dHeight,
						mCellBorderPaint);
			}
		}
		// Headers are re-pinned on every frame, because scrolling moves all children together.
		if (mHeaderFixedPosition) {
			moveHeaders(canvas);
		}
	}

	/**
	 * Headers stay fixed while the content scrolls so we have to move them
	 * manually
	 */
	private void moveHeaders(final Canvas canvas) {

		// Each bringToFront places its view above all others, so the last call ends on top. In the
		// vertical-line case the column titles cover the now line and the top-left corner covers
		// everything; in the other case the row titles are raised after the now line instead.
		if (mIsNowLineVertical) {
			moveRowTitleDown();
			moveNowLine();
			moveEmptyHeader();
			moveColumnTitleLeft();
			moveTopLeftHeader();
		} else {
			moveColumnTitleLeft();
			moveNowLine();
			moveEmptyHeader();
			moveRowTitleDown();
			moveTopLeftHeader();
		}
	}

	/**
	 * Top-row titles keep their horizontal position, so they scroll sideways with the content but
	 * stay at the top edge of the viewport.
	 */
	private void moveRowTitleDown() {
		for (int i = 0; i < mRenderedRowTitle.size(); i++) {
			final View v = mRenderedRowTitle.valueAt(i).viewReference;
			v.layout(v.getLeft(), getScrollY(), v.getRight(), getScrollY()
					+ v.getMeasuredHeight());
			v.bringToFront();
		}
	}

	/**
	 * The corner view is pinned to the scroll origin at its measured size.
	 */
	private void moveTopLeftHeader() {
		if (mTopLeftHeaderView != null) {
			mTopLeftHeaderView.layout(getScrollX(), getScrollY(), getScrollX()
					+ mTopLeftHeaderView.getMeasuredWidth(), getScrollY()
					+ mTopLeftHeaderView.getMeasuredHeight());
			mTopLeftHeaderView.bringToFront();
		}
	}

	/**
	 * In landscape this is a strip as wide as the left header plus 1 dp and as tall as the view;
	 * in portrait it is as tall as the top header plus 1 dp and as wide as the view.
	 */
	private void moveEmptyHeader() {
		if (mEmptyHeaderView != null && mAdapter != null) {
			// Nothing is moved until an adapter is set, because the orientation comes from it.
			if (mAdapter.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
				mEmptyHeaderView.layout(
						getScrollX(),
						getScrollY(),
						getScrollX()
								+ (int) (getResources().getDimension(
										R.dimen.tv_header_left_width) + UIUtils
										.convertDpToPixel(1, getContext())),
						getScrollY() + getMeasuredHeight());
			} else {
				mEmptyHeaderView.layout(
						getScrollX(),
						getScrollY(),
						getScrollX() + getMeasuredWidth(),
						getScrollY()
								+ (int) (getResources().getDimension(
										R.dimen.tv_header_top_height_port) + UIUtils
										.convertDpToPixel(1, getContext())));
			}
			mEmptyHeaderView.bringToFront();
		}
	}

	/**
	 * A vertical marker keeps its x position in content coordinates and follows only the vertical
	 * scroll; a horizontal one keeps its y position and follows only the horizontal scroll.
	 */
	private void moveNowLine() {
		if (isNowLineEnabled && mNowLine != null) {
			if (mIsNowLineVertical) {
				mNowLine.layout(mNowLineLeft, getScrollY() + mNowLineTop,
						mNowLineLeft + mNowLine.getMeasuredWidth(), getScrollY()
								+ mNowLine.getMeasuredHeight());
			} else {
				mNowLine.layout(getScrollX() + mNowLineLeft, mNowLineTop,
						getScrollX() + mNowLine.getMeasuredWidth(), mNowLineTop
								+ mNowLine.getMeasuredHeight());
			}
			mNowLine.bringToFront();
		}
	}

	/**
	 * Does nothing, and leaves the flag unchanged, while no marker has been inflated yet.
	 */
	public void setNowLineEnabled(boolean isEnabled) {
		if (mNowLine != null) {
			isNowLineEnabled = isEnabled;
			if (isEnabled) {
				mNowLine.setVisibility(View.VISIBLE);
			} else {
				mNowLine.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Left-column titles keep their vertical position and are pushed to the current left edge of
	 * the viewport.
	 */
	private void moveColumnTitleLeft() {
		for (int i = 0; i < mRenderedColumnTitle.size(); i++) {
			final View v = mRenderedColumnTitle.valueAt(i).viewReference;
			v.layout(getScrollX(), v.getTop(), getScrollX()
					+ v.getMeasuredWidth(), v.getBottom());
			v.bringToFront();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t,
			final int r, final int b) {
		// Pass order: apply a pending data reset, fetch the newly reachable cell and header infos,
		// attach the extra views once, recycle cells that left the range, then lay out new cells
		// and headers.
		if (mAdapter == null) {
			// nothing to lay out until an adapter is set
			return;
		}
		// A reset waits until no drag is in progress and the scroller reports finished; otherwise
		// the flag stays set and a later layout pass applies it.
		if (mDatasetChanged
				&& !mIsMoving
				&& (mScroller.isFinished() || (mOverScroller != null && mOverScroller
						.isFinished()))) {
			mDatasetChanged = false;
			DebugLog.v("ScrollGrid.onLayout - data changed, reset list");
			resetList();
			// Lets the adapter react to the reset, then schedules a second pass to rebuild the
			// grid from the emptied caches.
			mAdapter.gridResetCallback();
			requestLayout();
			invalidate();
		}
		if (mAdapter.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			evaluateCellInfoCacheByRow();
		} else {
			evaluateCellInfoCacheByRowPortrait();
		}
		evaluateHeaderCellInfoCache();
		// Nothing is attached when the adapter yielded no cells, including the corner, marker and
		// empty header views.
		if (mCellContentCache.size() == 0) {
			// there where no views to be placed
			return;
		}

		// The added flags make sure each extra view is attached once; setters and resetList clear
		// them to force a re-attach.
		if (!mTopLeftHeaderViewAdded && mTopLeftHeaderView != null) {
			addAndMeasureChild(mTopLeftHeaderView, mTitleColumnWidth,
					mTitleRowHeight, true, true);
			mTopLeftHeaderView.layout(0, 0,
					mTopLeftHeaderView.getMeasuredWidth(),
					mTopLeftHeaderView.getMeasuredHeight());
			mTopLeftHeaderViewAdded = true;
		}
		if (!mNowLineAdded && mNowLine != null) {
			if (mIsNowLineVertical) {
				addAndMeasureChild(mNowLine, mTitleColumnWidth, mTitleRowHeight,
						true, true);
				mNowLine.layout(0, 0, mNowLine.getMeasuredWidth(),
						mNowLine.getMeasuredHeight());
			} else {
				// A horizontal marker is measured with the header sizes swapped and laid out with
				// its measured width and height swapped.
				addAndMeasureChild(mNowLine, mTitleRowHeight, mTitleColumnWidth,
						true, true);
				mNowLine.layout(0, 0, mNowLine.getMeasuredHeight(),
						mNowLine.getMeasuredWidth());
			}
			mNowLineAdded = true;
		}
		if (!mEmptyHeaderAdded && mEmptyHeaderView != null) {
			addAndMeasureChild(mEmptyHeaderView, 0, 0, true, true);
			moveEmptyHeader();
			mEmptyHeaderAdded = true;
		}
		// The end of the range is the start plus the cells that fit, clamped to the cache: start
		// row 3, 8 visible rows and a largest cached row of 20 give end row 11.
		mEndRastrRow = Math.min(mStartRastrRow + mVisibleRastrRows, mCacheMaxY);
		mEndRastrCol = Math.min(mStartRastrCol + mVisibleRastrCols, mCacheMaxX);
		// Recycling runs before new cells are placed, so the views just freed can be reused in the
		// same pass.
		removeNotVisibleCells();

		for (int y = mStartRastrRow; y <= mEndRastrRow; y++) {
			for (int x = mStartRastrCol; x <= mEndRastrCol; x++) {
				final ScrollGridAdapter.CellInfo cellInfo = getCellInfo(x, y);
				// A cell spanning several slots is cached under each of them; the id check lays
				// out its view only once.
				if (cellInfo != null && mRenderedCells.get(cellInfo.id) == null) {
					final View view = layoutNewOrRecycledView(cellInfo);
					cellInfo.viewReference = view;
					mRenderedCells.put(cellInfo.id, cellInfo);
				}
			}
		}

		// Left-column headers for the visible rows are laid out at x = 0 below the top header, and
		// moveHeaders later shifts them horizontally.
		if (mTitleRowHeight > 0) {
			for (int y = mStartRastrRow; y <= mEndRastrRow; y++) {
				final ScrollGridAdapter.HeaderCellInfo cellInfo = mHeaderColumnCellInfoCache
						.get(y);
				if (cellInfo != null) {
					// skip to the last row which renders this
					// view
					y = cellInfo.y + cellInfo.height - 1;
					if (mRenderedColumnTitle.get(cellInfo.id) == null) {
						View recycleView = null;
						final Queue<View> queue = mRecycleViewQueue
								.get(mAdapter.getCellViewType(cellInfo));
						if (queue != null) {
							recycleView = queue.poll();
						}
						recycleView = mAdapter.getHeaderView(cellInfo,
								recycleView, this);
						cellInfo.viewReference = recycleView;
						mRenderedColumnTitle.append(cellInfo.id, cellInfo);
						addAndMeasureChild(recycleView, mTitleColumnWidth,
								cellInfo.height * mRastrHeight, true, true);
						final int dY = cellInfo.y * mRastrHeight
								+ mTitleRowHeight;
						recycleView.layout(0, dY, recycleView
								.getMeasuredWidth() + 0,
								recycleView.getMeasuredHeight() + dY);
					}
				}
			}
		}

		// Top-row headers for the visible columns follow the same jump-and-reuse scheme, laid out
		// at y = 0 to the right of the header column.
		if (mTitleRowHeight > 0) {
			for (int x = mStartRastrCol; x <= mEndRastrCol; x++) {
				final ScrollGridAdapter.HeaderCellInfo cellInfo = mHeaderRowCellInfoCache
						.get(x);
				if (cellInfo != null) {
					// skip to the last column which renders this
					// view
					x = cellInfo.x + cellInfo.width - 1;
					if (mRenderedRowTitle.get(cellInfo.id) == null) {
						View recycleView = null;
						final Queue<View> queue = mRecycleViewQueue
								.get(mAdapter.getCellViewType(cellInfo));
						if (queue != null) {
							recycleView = queue.poll();
						}
						recycleView = mAdapter.getHeaderView(cellInfo,
								recycleView, this);
						cellInfo.viewReference = recycleView;
						mRenderedRowTitle.append(cellInfo.id, cellInfo);
						addAndMeasureChild(recycleView, cellInfo.width
								* mRastrWidth, mTitleRowHeight, true, true);
						final int dX = cellInfo.x * mRastrWidth
								+ mTitleColumnWidth;
						recycleView.layout(dX, 0, recycleView
								.getMeasuredWidth() + dX, recycleView
								.getMeasuredHeight() + 0);
					}
				}
			}
		}
	}

	/**
	 * Either retrieve View from list of currently not needed view or create a
	 * new one
	 * 
	 * @param cellInfo
	 * @return
	 */
	private View layoutNewOrRecycledView(final ScrollGridAdapter.CellInfo cellInfo) {
		// The view comes from the queue for its adapter view type when there is one; the adapter
		// may reuse or replace it, and a null result throws. It is placed at its cell position: x
		// = 2, y = 1, width 3, height 1 with 100×50 px cells and 120/40 px headers gives left 320,
		// top 90, right 620 and bottom 140.
		View recycleView = null;
		final Queue<View> queue = mRecycleViewQueue.get(mAdapter
				.getCellViewType(cellInfo));
		if (queue != null) {
			recycleView = queue.poll();
		}

		recycleView = mAdapter.getCellView(cellInfo, recycleView, this);
		if (recycleView == null) {
			throw new IllegalStateException(
					"Adapter return null instead of cell View");
		}
		addAndMeasureChild(recycleView, cellInfo.width * mRastrWidth,
				cellInfo.height * mRastrHeight, false, false);
		final int dX = cellInfo.x * mRastrWidth + mTitleColumnWidth;
		final int dY = cellInfo.y * mRastrHeight + mTitleRowHeight;
		final int dWidth = cellInfo.width * mRastrWidth;
		final int dHeight = cellInfo.height * mRastrHeight;
		recycleView.layout(dX, dY, dX + dWidth, dY + dHeight);
		return recycleView;
	}

	/**
	 * Add new View to scrollGrid
	 * 
	 * @param child
	 * @param width
	 * @param height
	 * @param header
	 * @param onTop
	 */
	private void addAndMeasureChild(final View child, final int width,
			final int height, final boolean header, final boolean onTop) {
		// Views without layout params get MATCH_PARENT in both directions, which makes a header
		// take the full size passed in.
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}

		// Index -1 appends the view on top of the others and 0 puts it behind them; the final true
		// keeps this call from requesting a new layout during onLayout.
		addViewInLayout(child, onTop ? -1 : 0, params, true);

		// Headers honour their own layout params: a fixed width of 80 wins over the passed width,
		// MATCH_PARENT takes the passed size exactly, and WRAP_CONTENT measures unconstrained.
		// Cells are always forced to their exact span size.
		if (header) {
			int measuredSpecW;
			if (params.width >= 0) {
				measuredSpecW = MeasureSpec.makeMeasureSpec(params.width,
						MeasureSpec.EXACTLY);
			} else if (params.width == LayoutParams.MATCH_PARENT) {
				measuredSpecW = MeasureSpec.makeMeasureSpec(width,
						MeasureSpec.EXACTLY);
			} else {
				measuredSpecW = MeasureSpec.makeMeasureSpec(width,
						MeasureSpec.UNSPECIFIED);
			}
			int measuredSpecH;
			if (params.height >= 0) {
				measuredSpecH = MeasureSpec.makeMeasureSpec(params.height,
						MeasureSpec.EXACTLY);
			} else if (params.height == LayoutParams.MATCH_PARENT) {
				measuredSpecH = MeasureSpec.makeMeasureSpec(height,
						MeasureSpec.EXACTLY);
			} else {
				measuredSpecH = MeasureSpec.makeMeasureSpec(height,
						MeasureSpec.UNSPECIFIED);
			}

			child.measure(measuredSpecW, measuredSpecH);
		} else {
			child.measure(
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	/**
	 * Removed cells which moved out from screen. This method is called during
	 * layout before new cells are placed so cells can be recycled
	 */
	private void removeNotVisibleCells() {
		// With fixed headers, a cell hidden completely under a header counts as off-screen, so its
		// right or bottom edge is compared with the scroll offset plus the header size. Past the
		// right and bottom edges, the cell's index is compared with the end of the range instead.
		final int startX = mHeaderFixedPosition
				&& !mForceRenderCellsUnderHeaders ? mTitleColumnWidth : 0;
		final int startY = mHeaderFixedPosition
				&& !mForceRenderCellsUnderHeaders ? mTitleRowHeight : 0;
		for (int i = 0; i < mRenderedCells.size(); i++) {
			final ScrollGridAdapter.CellInfo c = mRenderedCells.valueAt(i);

			final View v = c.viewReference;

			// if view is outside the edges of scroller or past the last visible rastr
			if ((v.getLeft() + v.getWidth() - startX) <= getScrollX()
					|| (v.getTop() + v.getHeight() - startY) <= getScrollY()
					|| c.x > mEndRastrCol || c.y > mEndRastrRow) {
				removeViewInLayout(v);

				int viewType = mAdapter.getCellViewType(c);
				Queue<View> queue = mRecycleViewQueue.get(viewType);
				if (queue == null) {
					queue = new LinkedList<View>();
					mRecycleViewQueue.put(viewType, queue);
				}
				queue.add(v);
				c.viewReference = null;
				// After delete, the next size() or valueAt() compacts the SparseArray and shifts
				// later entries down by one, so i-- revisits the same index.
				mRenderedCells.delete(mRenderedCells.keyAt(i));
				i--;
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The drag limits are the content extent minus the view size. Once that reaches the day
		// bound from getXMax or getYMax, the trailing offset is taken off. The lower limits are 60
		// cells in from the start on the time axis and 0 on the other axis.
		mVelocityTracker.addMovement(event);

		int mXOffset;
		int mYOffset;

		int xMax = Math.max(mGridWidth, getWidth()) - getWidth();
		int yMax = Math.max(mGridHeight, getHeight()) - getHeight();
		if (xMax >= getXMax()) {
			xMax -= getEndXOffset();
		}

		if (yMax >= getYMax()) {
			yMax -= getEndYOffset();
		}
		final int xMin = getStartXOffset();
		final int yMin = getStartYOffset();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// A new touch stops any fling, records the down point for the slop and detail checks, and
		// resets the day-switch progress.
		case MotionEvent.ACTION_DOWN:
			if (mOverScroller != null) {
				mOverScroller.forceFinished(true);
			} else {
				mScroller.forceFinished(true);
			}

			mIsMoving = false;

			mXTouch = event.getX();
			mYTouch = event.getY();

			mXTouchDown = (int) event.getX();
			mYTouchDown = (int) event.getY();

			switchDayProgress = 0;
			prevSwitchDayProgress = -1;
			switchDayDirection = 0;
			break;

		case MotionEvent.ACTION_MOVE:
			mIsMoving = true;
			if (mZoomEnabled) {
				// The first two-finger move records the baseline distance. From then on zoom =
				// start + (distance − baseline) / 200: a start of 1.0, a baseline of 300 and a
				// current distance of 400 give 1.5.
				if (event.getPointerCount() >= 2) {
					if (mStartZoomDistance == 0) {
						new View(getContext())
								.requestFocus();
						mStartZoomDistance = getDistance(event);
						mAuxiliaryZoomDistance = mStartZoomDistance;
						mStartZoom = mZoom;
						if (onZoomChangedListener != null) {
							onZoomChangedListener.onZoomStart();
						}
					}
					mZoom = mStartZoom
							+ ((float) (getDistance(event) - mAuxiliaryZoomDistance))
							/ ZOOM_SPEED;
					if (mZoom >= mMaxZoom) {
						mZoom = mMaxZoom;
						// At a bound, the baseline is shifted so the formula gives exactly the
						// bound at the current distance: start 1, max 1.5 and distance 450 give a
						// baseline of 350. A later distance of 440 then reads as 1.45 at once,
						// with no dead zone.
						mAuxiliaryZoomDistance = -(((mZoom - mStartZoom) * ZOOM_SPEED) - getDistance(event));
					} else if (mZoom <= mMinZoom) {
						mZoom = mMinZoom;
						mAuxiliaryZoomDistance = -(((mZoom - mStartZoom) * ZOOM_SPEED) - getDistance(event));
					}
					if ((int) (mZoom * 100) % 1 == 0
							&& mPreviousZoom != (mZoom)) {
						zoomTimeLine();
					}
					if (onZoomChangedListener != null) {
						onZoomChangedListener.onZoomChanged(mZoom);
					}
					// While two fingers are down the grid is not scrolled.
					break;
				} else {
					// Going back to one finger clears the baseline, so the next pinch measures its
					// distance afresh.
					mStartZoomDistance = 0;
					mAuxiliaryZoomDistance = 0;
				}
			}

			mXOffset = getScrollX();
			mYOffset = getScrollY();

			// Deltas are taken from the previous move event; a finger moving left gives a positive
			// dx and scrolls the content right.
			int dx = Math.round(mXTouch - event.getX());
			int dy = Math.round(mYTouch - event.getY());
			// The context must be a ProjectBaseActivity. Moving more than 10 dp from the down
			// point on either axis closes an open detail fragment.
			if (((ProjectBaseActivity) getContext()).isDetailOpened()) {
				if (Math.abs(mXTouchDown - event.getX()) > (int) UIUtils
						.convertDpToPixel(10, getContext())
						|| Math.abs(mYTouchDown - event.getY()) > (int) UIUtils
								.convertDpToPixel(10, getContext())) {
					((ProjectBaseActivity) getContext()).closeDetailFragment();
				}
			}
			// Axis locking: with dx = 10 and dy = 3, 10 > 3 + 4 so the vertical part is dropped;
			// with dx = 5 and dy = 3 neither wins and the drag stays diagonal.
			if (Math.abs(dx) > (Math.abs(dy) + 4))
				dy = 0;
			if (Math.abs(dy) > (Math.abs(dx) + 4))
				dx = 0;
			if (mOverScroller != null) {
				// A zero-length startScroll followed by computeScrollOffset ends at scroll +
				// delta; only the bouncing axes take that value.
				mOverScroller.startScroll(getScrollX(), getScrollY(), dx, dy, 0);
				mOverScroller.computeScrollOffset();
				mYOffset = (mEnableVerticalBounce ? mOverScroller.getCurrY()
						: getScrollY() + dy);
				// if mYOffset < 0 edge effects glow will be shown
				mXOffset = (mEnableHorizontalBounce ? mOverScroller.getCurrX()
						: getScrollX() + dx);
				// if mXOffset < 0 edge effects glow will be shown
			} else {
				mXOffset = getScrollX() + dx;
				mYOffset = getScrollY() + dy;
			}

			// Overshoot feeds the matching edge glow with the drag distance as a fraction of the
			// view size. Without bouncing, the offset is clamped to the limit.
			if (mXOffset < 0) {
				needsInvalidate = mLeftEdge.onPull((-(mXTouch - event.getX()))
						/ getWidth());
				if (mOverScroller == null || !mEnableHorizontalBounce) {
					mXOffset = 0;
				}
			} else if (mXOffset > xMax) {
				needsInvalidate = mRightEdge.onPull((mXTouch - event.getX())
						/ getWidth());
				if (mOverScroller == null || !mEnableHorizontalBounce) {
					mXOffset = xMax;
				}
			}

			if (mYOffset < 0) {
				needsInvalidate = mTopEdge.onPull((-(mYTouch - event.getY()))
						/ getHeight());
				if (mOverScroller == null || !mEnableVerticalBounce) {
					mYOffset = 0;
				}
			} else if (mYOffset > yMax) {
				needsInvalidate = mBottomEdge.onPull((mYTouch - event.getY())
						/ getHeight());
				if (mOverScroller == null || !mEnableVerticalBounce) {
					mYOffset = yMax;
				}
			}
			// In landscape the horizontal offset is tested against the day bounds, in portrait the
			// vertical one; inside the bounds the day-switch dialog is hidden.
			if (mAdapter != null) {
				if (mAdapter.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
					if (mXOffset < xMin) {
						updateSwitchDateProgress(OVER_MIN,
								mXOffset, xMin);
					} else if (mXOffset > getXMax()) {
						updateSwitchDateProgress(OVER_MAX,
								mXOffset, getXMax());
					} else {
						overBoundListener.setSwitchDayDialogVisibility(false,
								false);
					}
				} else {
					if (mYOffset < yMin) {
						updateSwitchDateProgress(OVER_MIN,
								mYOffset, yMin);
					} else if (mYOffset > getYMax()) {
						updateSwitchDateProgress(OVER_MAX,
								mYOffset, getYMax());
					} else {
						overBoundListener.setSwitchDayDialogVisibility(false,
								false);
					}
				}
			}

			// scrollTo calls onScrollChanged, which requests a layout when the drag crosses a cell
			// boundary.
			scrollTo(mXOffset, mYOffset);

			mXTouch = (int) event.getX();
			mYTouch = (int) event.getY();

			break;
		// Lifting one of the pinch fingers ends the zoom and rebuilds the grid at the new cell
		// size through resetZoom.
		case MotionEvent.ACTION_POINTER_UP:
			if (mZoomEnabled) {
				mStartZoomDistance = 0;
				mAuxiliaryZoomDistance = 0;
				if (onZoomChangedListener != null) {
					onZoomChangedListener.onZoomStop();
				}
				resetZoom();
			}
			DebugLog.d("action pointer up");
			break;
		case MotionEvent.ACTION_UP:
			boolean performReset = false;
			// The dialog is hidden with animation on every release. A full progress of 100
			// switches the day, and on the OverScroller path it also skips the spring back and the
			// fling.
			overBoundListener.setSwitchDayDialogVisibility(false, true);
			if (switchDayProgress >= 100) {
				overBoundListener.switchDay(switchDayDirection);
				performReset = true;
			}

			if (mIsMoving) {

				mIsMoving = false;
				// Velocity is measured in pixels per 500 ms and negated, because content moves
				// opposite to the finger.
				mVelocityTracker.computeCurrentVelocity(500);
				if (mOverScroller != null) {
					// On the time axis the fling limit becomes the day bound itself. Spring-back
					// to the limits is tried first, and the fling runs only when no spring-back
					// was needed. Bouncing axes may overshoot by 200 px.
					if (isLandscape()) {
						xMax = getXMax();
					} else {
						yMax = getYMax();
					}
					DebugLog.d("action up");
					boolean springBack = false;
					if (!performReset) {
						springBack = mOverScroller.springBack(getScrollX(),
								getScrollY(), xMin, xMax, yMin, yMax);
					}
					if (!springBack && !performReset) {
						int bounceY = mEnableVerticalBounce ? 200
								: 0;
						int bounceX = mEnableHorizontalBounce ? 200
								: 0;
						mOverScroller.fling(getScrollX(), getScrollY(),
								-(int) mVelocityTracker.getXVelocity(),
								-(int) mVelocityTracker.getYVelocity(), xMin,
								xMax, yMin, yMax, bounceX, bounceY);
					}
				} else {
					// Without an OverScroller, the fling is held between 0 and the drag limits.
					mScroller
							.fling(getScrollX(), getScrollY(),
									-(int) mVelocityTracker.getXVelocity(),
									-(int) mVelocityTracker.getYVelocity(), 0,
									xMax, 0, yMax);
				}

				// Releasing the finger lets every pulled glow fade out.
				needsInvalidate = mLeftEdge.onRelease();
				needsInvalidate |= mRightEdge.onRelease();
				needsInvalidate |= mTopEdge.onRelease();
				needsInvalidate |= mBottomEdge.onRelease();

				invalidate();
			}
			break;
		}
		// Every event is consumed, so parent views never receive this gesture.
		return true;
	}

	/**
	 * Previews the zoom during a pinch by re-laying out the time-axis header strip without
	 * rebuilding any cells. On a portrait tablet, the left titles are taken in key order starting
	 * with the first one whose bottom is below the scroll top. The first is anchored 10 dp below
	 * the top header, minus its scaled height. Each later title is stacked under the previous one,
	 * with its height scaled by mZoom / mStartZoom (100 px at 1.2× gives 120). Otherwise the top
	 * titles are stretched and chained to the right in the same way.
	 */
	private void zoomTimeLine() {
		View temp = null;
		int val = 0;
		if (UIUtils.isTabletAndHasHoneycomb(getContext()) && mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			boolean condition = true;
			for (int i = 0; i < mRenderedColumnTitle.size(); i++) {
				final View v = mRenderedColumnTitle.valueAt(i).viewReference;
				if (condition == false
						|| (v.getTop() + v.getHeight()) > getScrollY()) {
					condition = false;
					if (temp == null) {
						int top = (int) (getScrollY()
								+ getResources().getDimension(
										R.dimen.tv_header_top_height_port)
								- (int) (v.getMeasuredHeight() * mZoom / mStartZoom) + UIUtils
								.convertDpToPixel(10, getContext()));
						v.layout(getScrollX(), top, getScrollX()
								+ v.getMeasuredWidth(), top
								+ (int) (v.getMeasuredHeight() * mZoom / mStartZoom));
					} else {
						v.layout(
								getScrollX(),
								temp.getBottom(),
								getScrollX() + v.getMeasuredWidth(),
								temp.getBottom()
										+ (int) (v.getMeasuredHeight() * mZoom / mStartZoom));
					}
					v.invalidate();
					v.requestLayout();
					v.bringToFront();
					temp = v;
					val = mRenderedColumnTitle.valueAt(i).yPos;
				}
			}
			// val holds the index of the last title placed. The next header is fetched, measured
			// and attached without a layout call, so that the stretched strip has no gap at its
			// end; this happens only while val is below 40 and the header is not yet rendered.
			final ScrollGridAdapter.HeaderCellInfo headerCellInfo = mAdapter
					.getHeaderCellInfoInternal(Integer.MIN_VALUE, val + 1);
			View recycleView;
			if (headerCellInfo != null
					&& mRenderedColumnTitle.get(headerCellInfo.id) == null
					&& val < 40) {
				recycleView = null;

				recycleView = mAdapter.getHeaderView(headerCellInfo,
						recycleView, this);
				headerCellInfo.viewReference = recycleView;
				mRenderedColumnTitle.append(headerCellInfo.id, headerCellInfo);
				addAndMeasureChild(recycleView, mTitleColumnWidth,
						headerCellInfo.height * mRastrHeight, true, true);
			}
		} else {
			boolean condition = true;
			for (int i = 0; i < mRenderedRowTitle.size(); i++) {
				final View v = mRenderedRowTitle.valueAt(i).viewReference;
				if (condition == false
						|| (v.getLeft() + v.getWidth()) > getScrollX()) {
					condition = false;
					if (temp == null) {
						int left = (int) (getScrollX()
								+ getResources().getDimension(
										R.dimen.tv_header_left_width)
								- (int) (v.getMeasuredWidth() * mZoom / mStartZoom) + UIUtils
								.convertDpToPixel(10, getContext()));
						v.layout(left, getScrollY(), left
								+ (int) (v.getMeasuredWidth() * mZoom / mStartZoom),
								getScrollY() + v.getMeasuredHeight());
					} else {
						v.layout(
								temp.getRight(),
								getScrollY(),
								temp.getRight()
										+ (int) (v.getMeasuredWidth() * mZoom / mStartZoom),
								getScrollY() + v.getMeasuredHeight());
					}
					v.bringToFront();
					temp = v;
					val = mRenderedRowTitle.valueAt(i).xPos;
				}
			}
			// Same look-ahead for the top titles, indexed by column.
			final ScrollGridAdapter.HeaderCellInfo headerCellInfo = mAdapter
					.getHeaderCellInfoInternal(val + 1, Integer.MIN_VALUE);
			View recycleView;
			if (headerCellInfo != null
					&& mRenderedRowTitle.get(headerCellInfo.id) == null
					&& val < 40) {
				recycleView = null;

				recycleView = mAdapter.getHeaderView(headerCellInfo,
						recycleView, this);
				headerCellInfo.viewReference = recycleView;
				mRenderedRowTitle.append(headerCellInfo.id, headerCellInfo);
				addAndMeasureChild(recycleView, headerCellInfo.width
						* mRastrWidth, mTitleRowHeight, true, true);
			}
		}
	}

	/**
	 * Stores the value only; cell sizes change at the next initCellsSize.
	 */
	public void setZoom(float zoom) {
		this.mZoom = zoom;
	}

	public float getZoom() {
		return mZoom;
	}

	/**
	 * Scales the scroll offset on the zoom axis so the same content stays at the leading edge:
	 * scrollX 1000 going from 1.0 to 1.5 becomes 1500. After 30 ms the cell sizes are rebuilt and
	 * the adapter is notified, which queues a full reset. After 60 ms the grid scrolls by one
	 * pixel and then to the target, so onScrollChanged fires even when the target equals the
	 * current offset; the now marker is then rebuilt for the new cell size.
	 */
	private void resetZoom() {
		int x, y;
		x = (mOrientation == Configuration.ORIENTATION_LANDSCAPE) ? (int) (getScrollX()
				* mZoom / mStartZoom) : getScrollX();
		y = (mOrientation == Configuration.ORIENTATION_LANDSCAPE) ? getScrollY()
				: (int) (getScrollY() * mZoom / mStartZoom);
		postDelayed(new Runnable() {

			@Override
			public void run() {
				initCellsSize();
				getAdatper().notifyDataSetChanged();
			}
		}, 30);

		postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollTo(getScrollX() + 1, getScrollY() + 1, false);
				scrollTo(x, y, false);
				setNowLine();
			}
		}, 60);

	}

	/**
	 * Finger distance on the zoom axis: horizontal separation in landscape, vertical in portrait.
	 * With fewer than two pointers the start distance is returned.
	 */
	private Double getDistance(MotionEvent event) {
		if (event.getPointerCount() >= 2) {
			return (mOrientation == Configuration.ORIENTATION_LANDSCAPE) ? Math
					.abs((double) (event.getX(0) - event.getX(1)))
					: Math.abs((double) (event.getY(0) - event.getY(1)));
		} else {
			return mStartZoomDistance;
		}
	}

	/**
	 * Progress grows by the change in half the overshoot since the last call; the first call only
	 * records a baseline. An overshoot of 40 sets the baseline to 20, and a next overshoot of 100
	 * adds 50 − 20 = 30. Moving back makes the change negative and lowers the progress. The value
	 * is capped at 100 and is reported to the listener, which is told to show the dialog.
	 */
	private void updateSwitchDateProgress(int switchCurrentDayDirection,
			int offset, int bound) {
		if (prevSwitchDayProgress < 0) {
			prevSwitchDayProgress = Math.abs(offset - bound) / 2;
		}
		switchDayProgress += (Math.abs(offset - bound) / 2-prevSwitchDayProgress);
		prevSwitchDayProgress = Math.abs(offset - bound) / 2;
		switchDayDirection = switchCurrentDayDirection;
		if (switchDayProgress > 100) {
			switchDayProgress = 100;
		}
		overBoundListener.onOverBound(switchDayProgress, switchDayDirection);
		overBoundListener.setSwitchDayDialogVisibility(true, false);
	}

	public void setOverBoundListener(OverBoundListener listener) {
		this.overBoundListener = listener;
	}

	/**
	 * Callbacks for the day-switch gesture: a progress update with its direction, dialog
	 * visibility, and the switch itself once progress reaches 100 on release.
	 */
	public interface OverBoundListener {
		void onOverBound(int offset, int direction);

		void setSwitchDayDialogVisibility(boolean isVisible, boolean performAnimation);

		void switchDay(int direction);
	}

	public void setPinchListener(OnZoomChangedListener listener) {
		this.onZoomChangedListener = listener;
	}

	/**
	 * Pinch callbacks: start on the first two-finger move, the zoom value on each step, and stop
	 * when a pointer lifts.
	 */
	public interface OnZoomChangedListener {

		void onZoomChanged(float zoom);

		void onZoomStop();

		void onZoomStart();
	}

	/**
	 * Offsets are counted in cells on the time axis only and are 0 on the other axis: with 4 px
	 * cells in landscape the start offset is 240 px and the end offset 360 px.
	 */
	private int getStartXOffset() {
		return (isLandscape() ? mRastrWidth : 0) * 60;
	}

	private int getStartYOffset() {
		return (isLandscape() ? 0 : mRastrHeight) * 60;
	}

	private int getEndXOffset() {
		return (isLandscape() ? mRastrWidth : 0) * 90;
	}

	private int getEndYOffset() {
		return (isLandscape() ? 0 : mRastrHeight) * 90;
	}

	/**
	 * The day bound is 33 × 30 cells, minus the end offset, minus the viewport width beside the
	 * header: with 4 px cells, a 1280 px view and a 160 px header that is 3960 − 360 − 1120 =
	 * 2480. In portrait the cell term is 0, so the result is negative.
	 */
	private int getXMax() {
		return (int) (33 * getOneHourX() - getEndXOffset() - (getWidth() - getResources()
				.getDimension(R.dimen.tv_header_left_width)));
	}

	private int getOneHourX() {
		return 30 * (isLandscape() ? mRastrWidth : 0);
	}

	private int getYMax() {
		return (int) (33 * getOneHourY() - getEndYOffset() - (getHeight() - getResources()
				.getDimension(R.dimen.tv_header_top_height_port)));
	}

	private int getOneHourY() {
		return 30 * (isLandscape() ? 0 : mRastrHeight);
	}

	/**
	 * DOWN and MOVE are also fed to onTouchEvent, so the grid scrolls even while a child receives
	 * the events, and mIsMoving is cleared after each such move. The gesture is taken from the
	 * children for any two-finger move, or when one finger has moved further than the touch slop
	 * from the down point.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		boolean ret = false;

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onTouchEvent(event);
			ret = false;
			break;

		case MotionEvent.ACTION_MOVE:
			onTouchEvent(event);
			mIsMoving = false;
			if (event.getPointerCount() >= 2) {
				ret = true;
				break;
			} else {
				final float dx = event.getX() - mXTouchDown;
				final float dy = event.getY() - mYTouchDown;
				ret = Math.hypot(dx, dy) > mTouchSlop;
				break;
			}
		default:
			ret = super.onInterceptTouchEvent(event);
			break;
		}

		return ret;
	}

	/**
	 * Fetches header infos from the adapter step by step. A header at position -1 is placed right
	 * after the previous one: heights 2 and 3 land at rows 0–1 and 2–4. Left headers are counted
	 * from the adapter's row count in landscape and its column count in portrait, and fetching
	 * stops after the first header whose bottom passes the visible bottom. Top headers stop before
	 * a header that starts past the visible right edge and don't cache it, so it is fetched again
	 * on the next pass.
	 */
	private void evaluateHeaderCellInfoCache() {
		int orientation = mAdapter.getOrientation();
		int lastY = 0;
		int lastX = 0;
		if (mTitleColumnWidth > 0) {
			if (mHeaderColumnCellInfoCache.size() > 0) {
				final ScrollGridAdapter.HeaderCellInfo cellInfo = mHeaderColumnCellInfoCache
						.valueAt(mHeaderColumnCellInfoCache.size() - 1);
				// The entry with the highest key is the last header placed, so the next automatic
				// position starts right after its end.
				lastY = cellInfo.y + cellInfo.height;
			}

			int columnsCount;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				columnsCount = mAdapter.getRowsCount(-1);
			} else {
				columnsCount = mAdapter.getColumnsCount(-1);
			}
			int yp;
			for (yp = mCachedHeaderColumns; yp < columnsCount; yp++) {
				final ScrollGridAdapter.HeaderCellInfo cellInfo = mAdapter
						.getHeaderCellInfoInternal(Integer.MIN_VALUE, yp);
				if (cellInfo.y == -1) {
					cellInfo.y = lastY;
				}
				lastY += cellInfo.height;
				for (int i = 0; i < cellInfo.height; i++) {
					mHeaderColumnCellInfoCache.put(cellInfo.y + i, cellInfo);
				}

				if ((cellInfo.y + cellInfo.height) * mRastrHeight > getScrollY()
						+ getHeight()) {
					break;
				}
			}
			// The header that ended the loop has already been cached, so the count moves past it.
			mCachedHeaderColumns = yp + 1;
		}

		if (mTitleRowHeight > 0) {
			if (mHeaderRowCellInfoCache.size() > 0) {
				final ScrollGridAdapter.HeaderCellInfo cellInfo = mHeaderRowCellInfoCache
						.valueAt(mHeaderRowCellInfoCache.size() - 1);
				lastX = cellInfo.x + cellInfo.width;
			}
			int rowsCount;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				rowsCount = mAdapter.getColumnsCount(-1);
			} else {
				rowsCount = mAdapter.getRowsCount(-1);
			}
			for (int xp = mCachedHeaderRows; xp < rowsCount; xp++) {
				final ScrollGridAdapter.HeaderCellInfo cellInfo = mAdapter
						.getHeaderCellInfoInternal(xp, Integer.MIN_VALUE);
				if (cellInfo.x == -1) {
					cellInfo.x = lastX;
				}

				if (cellInfo.x * mRastrWidth > getScrollX() + getWidth()) {
					// view is not visible
					break;
				}
				lastX += cellInfo.width;
				for (int i = 0; i < cellInfo.width; i++) {
					mHeaderRowCellInfoCache.put(cellInfo.x + i, cellInfo);
				}
				mCachedHeaderRows = xp + 1;
			}
		}
	}

	/**
	 * Loads cell info objects from adapter. Slow Should be called when new
	 * information is requested.
	 */
	private void evaluateCellInfoCacheByRow() {
		// Resumes at the first row not fully cached, and within each row at the column after the
		// last cached one. A row not started yet is skipped unless the view has scrolled past the
		// furthest row evaluated before. A cell starting beyond the right edge of the viewport
		// ends the row without being cached, so it is fetched again next time. The cached row
		// counter only advances when a finished row directly follows it. The grid extents grow to
		// cover every cached cell.
		ScrollGridAdapter.CellInfo cellInfo = null;
		int yp = mLastCachedCellInfoYPos + 1;

		for (; yp < mAdapter.getRowsCount(0); yp++) {
			Integer xStart = mLastCachedCellInfoXPos.get(yp);
			if (xStart == null) {
				xStart = -1;
			}

			if (xStart == -1 && mEndRastrRow < mEndRastrRowLastEvaluated) {
				// row was not evaluated yet and the grid did not scroll
				// further than before, stop evaluating
				break;
			}
			int columnsCount = mAdapter.getColumnsCount(yp);
			if (columnsCount == 0
					&& mRastrHeight * yp > getScrollY() + getHeight()) {
				// if cell is empty and it is beyond visible area we can stop
				// evaluating
				break;
			}

			// we need to count only rows which are no more visible
			int cellsUnderVisibleArea = 0;
			int addedCellsCount = 0;
			int xp = xStart + 1;
			for (; xp < columnsCount; xp++) {
				cellInfo = mAdapter.getCellInfoInternal(xp, yp);
				if (cellInfo == null) {
					continue;
				}
				if (cellInfo.x * mRastrWidth > getScrollX() + getWidth()) {
					// cell is not near current scrolled area. Stop looking for
					// another cell
					break;
				}
				addCellInfoToCache(cellInfo);
				mLastCachedCellInfoXPos.put(yp, xp);
				addedCellsCount++;
				final int gridHeight = (cellInfo.y + cellInfo.height)
						* mRastrHeight + mTitleRowHeight;
				if (gridHeight > mGridHeight) {
					mGridHeight = gridHeight;
				}

				// Counts cells starting more than 5 rows below the viewport; when every cell added
				// in a row is that far down, the rows after it are left for later passes.
				if ((cellInfo.y - 5) * mRastrHeight > getScrollY()
						+ getHeight()) {
					cellsUnderVisibleArea++;
				}
			}

			if (xp >= columnsCount && mLastCachedCellInfoYPos + 1 == yp) {
				mLastCachedCellInfoYPos = yp;
			}

			if (cellInfo == null) {
				cellInfo = getLastCellInTheRow(yp);
			}

			if (cellInfo != null) {
				final int rowWidth = (cellInfo.x + cellInfo.width) * mRastrWidth
						+ mTitleColumnWidth;
				if (rowWidth > mGridWidth) {
					mGridWidth = rowWidth;
				}
			}
			if (addedCellsCount == cellsUnderVisibleArea
					&& addedCellsCount > 0) {
				// if no more cell is under visibly area rows we can stop this
				// evaluation
				break;
			}
		}
		// Records how far down the cache has been evaluated.
		if (mEndRastrRow > mEndRastrRowLastEvaluated) {
			mEndRastrRowLastEvaluated = mEndRastrRow;
		}
	}

	/**
	 * Variant for portrait cells display
	 * */
	private void evaluateCellInfoCacheByRowPortrait() {
		// Same walk as the landscape version, but the adapter is asked with row and column
		// swapped. There is no horizontal cut-off here, and the far-below count stays 0, so each
		// row that is visited is cached to its end.
		ScrollGridAdapter.CellInfo cellInfo = null;
		int yp = mLastCachedCellInfoYPos + 1;

		for (; yp < mAdapter.getRowsCount(0); yp++) {
			Integer xStart = mLastCachedCellInfoXPos.get(yp);
			if (xStart == null) {
				xStart = -1;
			}

			if (xStart == -1 && mEndRastrRow < mEndRastrRowLastEvaluated) {

				// row was not evaluated yet and the grid did not scroll
				// further than before, stop evaluating
				break;
			}

			int columnsCount = mAdapter.getColumnsCount(yp);
			if (columnsCount == 0
					&& mRastrHeight * yp > getScrollY() + getHeight()) {

				// if cell is empty and it is beyond visible area we can stop
				// evaluating
				DebugLog.w("ScrollGrid.evaluateCellInfoCacheByRow() - Table is empty, stop evaluating");
				break;
			}

			// we need to count only rows which are no more visible
			int cellsUnderVisibleArea = 0;
			int addedCellsCount = 0;
			int xp = xStart + 1;
			for (; xp < columnsCount; xp++) {
				cellInfo = mAdapter.getCellInfoInternal(yp, xp);
				if (cellInfo == null) {
					continue;
				}

				addCellInfoToCache(cellInfo);
				mLastCachedCellInfoXPos.put(yp, xp);
				addedCellsCount++;
				final int gridHeight = (cellInfo.y + cellInfo.height)
						* mRastrHeight + mTitleRowHeight;
				if (gridHeight > mGridHeight) {
					mGridHeight = gridHeight;
				}

			}

			if (xp >= columnsCount && mLastCachedCellInfoYPos + 1 == yp) {
				mLastCachedCellInfoYPos = yp;
			}

			if (cellInfo == null) {
				cellInfo = getLastCellInTheRow(yp);
			}

			if (cellInfo != null) {
				final int rowWidth = (cellInfo.x + cellInfo.width) * mRastrWidth
						+ mTitleColumnWidth;
				if (rowWidth > mGridWidth) {
					mGridWidth = rowWidth;
				}
			}

			if (addedCellsCount == cellsUnderVisibleArea
					&& addedCellsCount > 0) {

				// if no more cell is under visibly area rows we can stop  evaluation
				break;
			}
		}
		if (mEndRastrRow > mEndRastrRowLastEvaluated) {
			mEndRastrRowLastEvaluated = mEndRastrRow;
		}
	}

	/**
	 * Find CellInfo in cache of cached cell infos
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private ScrollGridAdapter.CellInfo getCellInfo(final int x, final int y) {
		// Returns null for an empty slot as well as for a row that has not been cached yet.
		ScrollGridAdapter.CellInfo cellInfo = null;
		final SparseArray<ScrollGridAdapter.CellInfo> row = mCellContentCache
				.get(y);
		if (row != null) {
			cellInfo = row.get(x);
		}

		return cellInfo;
	}

	/**
	 * Find the last cell in the row.
	 * 
	 * @param y
	 * @return
	 */
	private ScrollGridAdapter.CellInfo getLastCellInTheRow(final int y) {
		// SparseArray keeps keys sorted, so the last value is the cell with the highest column
		// index in that row.
		final SparseArray<ScrollGridAdapter.CellInfo> row = mCellContentCache
				.get(y);
		if ((row != null) && (row.size() > 0)) {
			return row.valueAt(row.size() - 1);
		}
		return null;
	}

	/**
	 * Add cell to cache of already cached objects which optimizes all request
	 * of cell info
	 * 
	 * @param cellInfo
	 */
	private void addCellInfoToCache(final ScrollGridAdapter.CellInfo cellInfo) {
		// Writes the same info into every slot it covers: x = 2, y = 1, width 3, height 2 fill
		// columns 2–4 of rows 1–2. A cell with both sizes 0 is stored at its origin; one with only
		// one size 0 fills no slot.
		if (cellInfo.width > 0 || cellInfo.height > 0) {
			for (int iy = 0; iy < cellInfo.height; iy++) {
				for (int ix = 0; ix < cellInfo.width; ix++) {
					addCellInfoToCache(cellInfo.x + ix, cellInfo.y + iy,
							cellInfo);
				}
			}
		} else {
			addCellInfoToCache(cellInfo.x, cellInfo.y, cellInfo);
		}
	}

	private void addCellInfoToCache(final int x, final int y,
			ScrollGridAdapter.CellInfo cellInfo) {
		// The largest cached indices clamp the end of the visible range in onScrollChanged and
		// onLayout.
		if (x > mCacheMaxX) {
			mCacheMaxX = x;
		}
		if (y > mCacheMaxY) {
			mCacheMaxY = y;
		}
		SparseArray<ScrollGridAdapter.CellInfo> row = mCellContentCache.get(y);
		if (row == null) {
			// New rows are sized from the column count of row 0, whatever row is being added.
			row = new SparseArray<ScrollGridAdapter.CellInfo>(
					mAdapter.getColumnsCount(0));
			mCellContentCache.put(y, row);
		}
		row.put(x, cellInfo);
	}

	// cache
	private int mCacheMaxX;

	/**
	 * Together with mCacheMaxX above, the largest row and column indices written to the cache;
	 * resetList sets them back to 0.
	 */
	private int mCacheMaxY;

	/**
	 * Calculates how many cells can be visible in the grid to avoid this
	 * calculation in onDraw()
	 */
	private void recomputeDimensions() {
		// Counts round up so that a partly visible cell is included: a 1000 px width with 120.5 px
		// cells gives 8.3, so 9. Before the first layout the size is 0 and so are the counts.
		if (mRastrWidth > 0) {
			mVisibleRastrCols = (int) Math.ceil(getWidth() / mRastrWidthF);
		}

		if (mRastrHeight > 0) {
			mVisibleRastrRows = (int) Math.ceil(getHeight() / mRastrHeightF);
		}
	}

	/**
	 * 
	 * @param dimensionS
	 *            string which can be either in format 10% or 12dp
	 * @param parentSize
	 */
	private float convertStringDimensionToPixels(String dimensionS,
			int parentSize) {
		// Takes the first run of digits and dots as the number and the rest as the unit: "50%"
		// gives 50 with unit %, and "12dp" gives 12 with unit dp. find() also matches after
		// leading text, so "x12dp" is read as 12dp. Units other than %, %p, dp and dip leave
		// Float.MIN_VALUE, which rounds to 0. Text with no digits throws IllegalArgumentException,
		// and a number such as "1.2.3" fails inside parseFloat.
		Pattern p = Pattern.compile("([\\d\\.]+)(.*)");
		Matcher matcher = p.matcher(dimensionS);
		float result = Float.MIN_VALUE;
		if (matcher.find() && matcher.groupCount() == 2) {
			float size = Float.parseFloat(matcher.group(1));
			String unit = matcher.group(2);
			if ("%".equals(unit) || "%p".equals(unit)) {
				result = size / 100 * parentSize;
			}

			final Resources r = getResources();
			if ("dip".equals(unit) || "dp".equals(unit)) {
				result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						size, r.getDisplayMetrics());
			}

		} else {
			throw new IllegalArgumentException(
					"parameter dimensionS must have forma like 12dp or 50%");
		}
		return result;
	}

	/**
	 * Gives access to the currently rendered cells
	 * 
	 * @return Sparse array in index from left to right of cells visible inside
	 *         viewport
	 */
	public SparseArray<ScrollGridAdapter.CellInfo> getRenderedViews() {
		// Returns the internal array itself, keyed by cell id; it changes with every layout pass.
		return mRenderedCells;
	}

	/**
	 * Observer of adapter dataset changes which schedules layout
	 * recalculation.
	 * 
	 */
	class AdapterDataSetObserver extends DataSetObserver {
		/**
		 * Only the first change sets the flag and posts a layout request 500 ms later. Further
		 * changes are absorbed until onLayout clears the flag during its reset, so a burst of
		 * notifications causes a single rebuild.
		 */
		@Override
		public void onChanged() {
			// several change notifications are collapsed into one delayed
			// layout request
			if (!mDatasetChanged) {
				mDatasetChanged = true;
				postDelayed(new Runnable() {
					@Override
					public void run() {
						requestLayout();
					}
				}, 500);
			}
		}

		@Override
		public void onInvalidated() {
		}

		public void clearSavedState() {
		}
	}

}
