/*
 * Shows a recording pattern as a grid tile and uses the pattern's first entity for the lock state,
 * cover image and duration. In the my_recordings section the two info lines show how many entities
 * the pattern holds and the first entity's duration. In any other section they show the repeat
 * days and the start time. The cover's size and crop come from the grid widths in
 * AppSettingsService, with this view's id choosing portrait or landscape. Errors inside the main
 * rendering block are logged, not thrown.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.api.model.PvrEntityPattern;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.util.DateTimeUtil;

public class RecordingsPatternView extends LinearLayout {
	private ImageView vCoverImage;
	private ImageView vLockIcon;
	private TextView vTitle;
	private TextView vBottomInfo1;
	private TextView vBottomInfo2;
	private View vCoverLayout;

	private MovieEntity mMovieEntity;

	public RecordingsPatternView(Context context) {
		super(context);
	}

	public RecordingsPatternView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RecordingsPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// In the layout editor the lookups are skipped, so the fields stay null there.
		if (!isInEditMode()) {
			vCoverImage = (ImageView) findViewById(R.id.imageViewCover);
			vLockIcon = (ImageView) findViewById(R.id.itemLocked);
			vTitle = (TextView) findViewById(R.id.textTitle);
			vBottomInfo1 = (TextView) findViewById(R.id.bottom_info_1);
			vBottomInfo2 = (TextView) findViewById(R.id.bottom_info_2);
			vCoverLayout = findViewById(R.id.cover_layout);
		}
	}

	public void setData(PvrEntityPattern pvrEntityPattern, String sectionKey) {
		// The first entity is read before the try block, so a null or empty entity list throws
		// from setData instead of being logged.
		MovieEntity entity = pvrEntityPattern.getEntities().get(0);
		mMovieEntity = pvrEntityPattern.getEntities().get(0);
		String s;
		Spannable span;
		try {
			// A locked channel replaces the title with a generic string and hides both info lines
			// with INVISIBLE, so they keep their space.
			if (entity.isFromLockedChannel()) {
				vTitle.setText(getResources().getString(R.string.locked_recording_pattern));
				vBottomInfo1.setVisibility(INVISIBLE);
				vBottomInfo2.setVisibility(INVISIBLE);
			} else {
				vTitle.setText(pvrEntityPattern.getName());
				if ("my_recordings".equals(sectionKey)) {
					if (pvrEntityPattern.getEntities() != null) {
						String countText = pvrEntityPattern.getEntities().size() + "";
						s = getResources().getString(R.string.recorded, countText);
						span = new SpannableString(s);
						// Enlarges the first countText.length() characters; for example, 12
						// entities give a span over characters 0 to 2. It lines up with the count
						// only when the formatted string starts with it.
						span.setSpan(new RelativeSizeSpan(1.2f), 0, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						vBottomInfo1.setText(span);
						vBottomInfo1.setVisibility(VISIBLE);
					} else {
						vBottomInfo1.setVisibility(View.GONE);
					}

					if (mMovieEntity.getDuration() != null && mMovieEntity.getDuration() > 0) {
						// The duration is divided by 60 and truncated, so 5430 gives 90.
						String durationText = (int) (mMovieEntity.getDuration() / 60) + "";
						s = getResources().getString(R.string.recordings_episodes_duration, durationText);
						span = new SpannableString(s);
						span.setSpan(new RelativeSizeSpan(1.2f), 0, durationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						vBottomInfo2.setText(span);
						vBottomInfo2.setVisibility(VISIBLE);
					} else {
						vBottomInfo2.setText("");
						vBottomInfo2.setVisibility(View.GONE);
					}

				} else {
					// A null or empty days string hides the first line.
					if (!TextUtils.isEmpty(pvrEntityPattern.getDays(getContext()))) {
						String daysText = pvrEntityPattern.getDays(getContext()) + "";
						s = getResources().getString(R.string.recordings_every, daysText);
						vBottomInfo1.setText(s);
						vBottomInfo1.setVisibility(VISIBLE);
					} else {
						vBottomInfo1.setVisibility(View.GONE);
					}

					String startText = DateTimeUtil.formatTime(getContext(), pvrEntityPattern.getStartTime());
					s = getResources().getString(R.string.recordings_from, startText);
					span = new SpannableString(s);
					// Enlarges the trailing startText.length() characters, which match the start
					// time when the formatted string ends with it.
					span.setSpan(new RelativeSizeSpan(1.2f), s.length() - startText.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					vBottomInfo2.setText(span);
					vBottomInfo2.setVisibility(VISIBLE);
				}
			}

			// The cover is resized on every bind, whether locked or not.
			setCoverLayoutSize();
			if (entity.isFromLockedChannel()) {
				vLockIcon.setVisibility(VISIBLE);
				vCoverImage.setImageResource(R.color.color_black);
				vCoverImage.setVisibility(VISIBLE);
			} else {
				vLockIcon.setVisibility(GONE);
				// The view id picks the crop: item_recordings_pattern gets PORTRAIT_CROP, and any
				// other id gets LANDSCAPE_CROP.
				int coverType = getId() == R.id.item_recordings_pattern ? ImageLoaderService.PORTRAIT_CROP : ImageLoaderService.LANDSCAPE_CROP;
				SL.get(getContext(), ImageLoaderService.class).displayImage(entity.coverImage, vCoverImage, coverType);
			}
		} catch (Exception e) {
			DebugLog.wtf("Unknown error in Moview rendering", e);
		}
	}

	private void setCoverLayoutSize() {
		// Doubled to cover the spacing on both sides of the cell.
		int horizontalMargin = (int) (2 * getContext().getResources().getDimension(R.dimen.grid_row_spaces_width));
		int itemViewWidth;
		int itemViewHeight;
		if (getId() == R.id.item_recordings_pattern) {
			// Portrait: a grid width of 340 with a margin of 20 gives (340 - 20) / 1.1 = 290 after
			// truncation, and a height of 290 * 1.525 = 442.
			itemViewWidth = (int) ((SL.get(getContext(), AppSettingsService.class).getGridItemWidth() - horizontalMargin) / 1.1f);
			itemViewHeight = (int) (itemViewWidth * 1.525);
		} else {
			// Landscape: a grid width of 500 with a margin of 20 gives (500 - 20) / 1.5 = 320, and
			// a height of 180.
			itemViewWidth = (int) ((SL.get(getContext(), AppSettingsService.class).getGridItemWidthLandscape() - horizontalMargin) / 1.5f);
			itemViewHeight = (int) (itemViewWidth / 1.7777778f); // ratio for 16:9
		}

		// getLayoutParams must return non-null here. The edited params are set back so that the
		// new size is applied.
		ViewGroup.LayoutParams params = vCoverLayout.getLayoutParams();
		params.height = itemViewHeight;
		params.width = itemViewWidth;

		vCoverLayout.setLayoutParams(params);
	}

	/**
	 * Returns the first entity of the last bound pattern, or null before any setData.
	 */
	public MovieEntity getData() {
		return mMovieEntity;
	}

}
