// Stand-in for the app's modified copy of PagerSlidingTabStrip (com.astuetz; the served 1.0.1 lacks the members the
// app calls): a row of tabs (icon and text from an IconTextTabProvider) with an indicator under the selected one,
// kept in view. A tab tap selects its page; as the touch listener of the page content, a horizontal fling selects
// the previous or next page and slides a screenshot of the old content out. Page changes go to the
// OnPageChangedListener with the direction the new content comes from.
package com.astuetz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class PagerSlidingTabStrip extends HorizontalScrollView implements View.OnTouchListener {

	/** The new page's content comes from the left (the previous page). */
	public static final int DIRECTION_FROM_LEFT = 0;
	/** The new page's content comes from the right (the next page). */
	public static final int DIRECTION_FROM_RIGHT = 1;
	/** The page was chosen by its tab: no slide. */
	public static final int DIRECTION_NONE = -1;

	public interface OnPageChangedListener {
		void onPageChanged(int position, int direction);
	}

	public interface IconTextTabProvider {
		int getCount();

		String getIconUrl(int position);

		String getText(int position);
	}

	private static final int SLIDE_DURATION_MS = 300;

	private final LinearLayout mTabsContainer;
	private final Paint mIndicatorPaint = new Paint();
	private final int mIndicatorHeight;
	private final int mMinSwipeDistance;
	private final GestureDetector mGestureDetector;

	private IconTextTabProvider mAdapter;
	private OnPageChangedListener mListener;
	private int mCurrentPosition;
	private ViewGroup mContent;
	private ImageView mScreenshot;
	private boolean mCancellingTouch;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mIndicatorPaint.setColor(0xFF666666);
		mIndicatorHeight = dp(3);
		mMinSwipeDistance = dp(48);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return e1 != null && onSwipe(e2.getX() - e1.getX(), e2.getY() - e1.getY());
			}
		});
	}

	public void setAdapter(IconTextTabProvider adapter) {
		mAdapter = adapter;
		mTabsContainer.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			mTabsContainer.addView(createTab(i));
		}
		mCurrentPosition = Math.max(0, Math.min(mCurrentPosition, adapter.getCount() - 1));
		updateSelection();
	}

	/** Selects a page without telling the listener. */
	public void setCurrentItem(int position) {
		mCurrentPosition = position;
		if (mAdapter != null) {
			updateSelection();
		}
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mListener = listener;
	}

	public void setIndicatorColorResource(int resId) {
		mIndicatorPaint.setColor(getResources().getColor(resId));
		invalidate();
	}

	/**
	 * @param content the page content a swipe changes
	 * @param screenshotContainer an image view over the content, showing the old content as it slides out
	 */
	public void setContentView(ViewGroup content, ImageView screenshotContainer) {
		mContent = content;
		mScreenshot = screenshotContainer;
	}

	/** Touches of the page content: a horizontal fling changes the page and is consumed. */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mCancellingTouch || !mGestureDetector.onTouchEvent(event)) {
			return false;
		}
		// The content saw the start of this gesture; cancel it there so it is taken for no tap or long press.
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		mCancellingTouch = true;
		v.onTouchEvent(cancel);
		mCancellingTouch = false;
		cancel.recycle();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = mTabsContainer.getChildAt(mCurrentPosition);
		if (tab != null) {
			canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(), mIndicatorPaint);
		}
	}

	private boolean onSwipe(float dx, float dy) {
		if (mAdapter == null || Math.abs(dx) < mMinSwipeDistance || Math.abs(dx) < 2 * Math.abs(dy)) {
			return false;
		}
		int position = dx > 0 ? mCurrentPosition - 1 : mCurrentPosition + 1;
		if (position < 0 || position >= mAdapter.getCount()) {
			return false;
		}
		changePage(position, dx > 0 ? DIRECTION_FROM_LEFT : DIRECTION_FROM_RIGHT);
		return true;
	}

	private void changePage(int position, int direction) {
		if (direction != DIRECTION_NONE) {
			slideOutContent(direction == DIRECTION_FROM_LEFT ? 1f : -1f);
		}
		mCurrentPosition = position;
		updateSelection();
		if (mListener != null) {
			mListener.onPageChanged(position, direction);
		}
	}

	/** Shows a picture of the current content in the screenshot view and moves it out by toX parent widths. */
	private void slideOutContent(float toX) {
		if (mContent == null || mScreenshot == null || mContent.getWidth() == 0 || mContent.getHeight() == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(mContent.getWidth(), mContent.getHeight(), Bitmap.Config.ARGB_8888);
		mContent.draw(new Canvas(bitmap));
		mScreenshot.setImageBitmap(bitmap);
		mScreenshot.setVisibility(View.VISIBLE);
		TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
				toX, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		slide.setDuration(SLIDE_DURATION_MS);
		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mScreenshot.setVisibility(View.GONE);
				mScreenshot.setImageDrawable(null);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		mScreenshot.startAnimation(slide);
	}

	private View createTab(final int position) {
		LinearLayout tab = new LinearLayout(getContext());
		tab.setOrientation(LinearLayout.HORIZONTAL);
		tab.setGravity(Gravity.CENTER);
		tab.setPadding(dp(12), 0, dp(12), 0);
		String iconUrl = mAdapter.getIconUrl(position);
		if (!TextUtils.isEmpty(iconUrl)) {
			ImageView icon = new ImageView(getContext());
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			tab.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));
			Picasso.with(getContext()).load(iconUrl).into(icon);
		}
		TextView text = new TextView(getContext());
		text.setText(mAdapter.getText(position));
		text.setTextColor(Color.WHITE);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		text.setSingleLine();
		text.setPadding(dp(6), 0, 0, 0);
		tab.addView(text);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (position != mCurrentPosition) {
					changePage(position, DIRECTION_NONE);
				}
			}
		});
		return tab;
	}

	/** Marks the current tab, scrolls it to the middle and moves the indicator under it. */
	private void updateSelection() {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			View tab = mTabsContainer.getChildAt(i);
			tab.setSelected(i == mCurrentPosition);
			tab.setAlpha(i == mCurrentPosition ? 1f : 0.6f);
		}
		post(new Runnable() {
			@Override
			public void run() {
				View tab = mTabsContainer.getChildAt(mCurrentPosition);
				if (tab != null) {
					smoothScrollTo(tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2, 0);
				}
			}
		});
		invalidate();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
