/*
 * Shows one programme of a channel schedule as a list row built from a MovieEntity: title, start
 * time, short description, recording, bookmark and reminder icons, and a play button.
 * onFinishInflate must run before setData, because setData writes straight into the child views it
 * looks up. setData asks isPlayable and isPlayableRecording whether the play button appears, and
 * setTextColor repeats the isPlayable check to pick the text colours. Clicking the button opens
 * the PlayButtonActions menu when there is more than one action, and otherwise starts playback at
 * once. The last bound entity is kept for getData.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import net.londatiga.android.QuickAction;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.IMovieEntityViewWithPosition;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.PlayVideoService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.PlayButtonActions;

public class ProgramTvItem extends RelativeLayout implements IMovieEntityViewWithPosition {
	private TextView vProgramName;
	private TextView vProgramDescription;
	private RelativeLayout vListDivider;
	private View vRecordingsItem;
	private View vBookmarkIcon;
	private View vReminderIcon;

	private ProgressBar mCpProgress;
	private TextView mProgramTime;

	/**
	 * Recomputed from the wall clock on every non-null setData; only the progress branch reads it.
	 */
	private boolean nowPlaying = false;
	private MovieEntity mMovieEntity = null;

	/**
	 * A new instance is made on every setPlayButtonActions call. The click listener reads this
	 * field, not a captured copy, so a click acts on the instance from the latest bind.
	 */
	private PlayButtonActions pba;
	private ImageButton vPlayBtn;
	private ViewGroup vRightPartLayout;

	private final Context mContext;

	public ProgramTvItem(Context context) {
		super(context);
		mContext = context;
	}

	public ProgramTvItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ProgramTvItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		// Child views are looked up once by id. An id missing from the layout leaves its field
		// null, and of these only vProgramDescription is null-checked in setData.
		vProgramName = (TextView) findViewById(R.id.programTvName);
		mProgramTime = (TextView) findViewById(R.id.programStartTime);
		vProgramDescription = (TextView) findViewById(R.id.programDescription);
		vRightPartLayout = (ViewGroup) findViewById(R.id.programs_part_right);
		vRecordingsItem = findViewById(R.id.item_recordings);
		vBookmarkIcon = findViewById(R.id.icon_bookmarks);
		vReminderIcon = findViewById(R.id.icon_reminder);
		vPlayBtn = (ImageButton) findViewById(R.id.programPlayBtn);
	}

	/**
	 * The row is filled from movieEntity, and position picks the alternating background. A null
	 * entity still records null as the current data and only hides the play button.
	 */
	public void setData(MovieEntity movieEntity, int position) {

		mMovieEntity = movieEntity;
		// The alternating background is applied before the null check, so a null entity still gets
		// it.
		setItemBackground(position);
		if (movieEntity != null) {
			// The play button is made non-focusable so it does not take focus away from the list
			// row.
			vPlayBtn.setFocusable(false);
			// The button shows for a programme with an EPG id whose channel can play it, or for a
			// finished recording. setPlayButtonActions runs only when the button is shown.
			if ((movieEntity.epgId != null && isPlayable(movieEntity)) || isPlayableRecording(movieEntity)) {
				vPlayBtn.setVisibility(VISIBLE);
				setPlayButtonActions();
			} else {
				vPlayBtn.setVisibility(INVISIBLE);
			}
			if (vListDivider != null) {
			}
			long currentTime = System.currentTimeMillis();
			// Counts as on air from the start instant up to, but not including, the end instant.
			// A programme with a null start or end timestamp is not treated as on air.
			nowPlaying = movieEntity.startTimestamp != null && movieEntity.endTimestamp != null
					&& movieEntity.startTimestamp <= currentTime && movieEntity.endTimestamp > currentTime;

			vProgramName.setText(movieEntity.title);
			setTextColor(movieEntity);

			// Only a positive pvrProgramId shows the recording icon; null or zero hides it.
			if (mMovieEntity.pvrProgramId != null && mMovieEntity.pvrProgramId > 0) {
				vRecordingsItem.setVisibility(VISIBLE);
			} else {
				vRecordingsItem.setVisibility(GONE);
			}

			vBookmarkIcon.setVisibility(movieEntity.hasBookmark ? VISIBLE : GONE);

			// The reminder icon shows only while the programme has not started, so a bind after
			// the start time hides it.
			if (movieEntity.hasReminder && movieEntity.getStartTimestamp() > System.currentTimeMillis()) {
				vReminderIcon.setVisibility(VISIBLE);
			} else {
				vReminderIcon.setVisibility(GONE);
			}

			if (vProgramDescription != null) {
				vProgramDescription.setText(movieEntity.shortDescription);
			}
			if (movieEntity.startTimestamp != null && movieEntity.endTimestamp != null) {
				String startTime = getTime(movieEntity.startTimestamp);
				mProgramTime.setText(startTime);

				if (mCpProgress != null) {
					if (nowPlaying) {
						// The product is taken in long before dividing, which gives a truncated
						// percentage: start 1000, end 5000 and now 2000 give 100 * 1000 / 4000 =
						// 25. nowPlaying guarantees start <= now < end, so the divisor is
						// positive.
						mCpProgress.setProgress((int) (100 * (currentTime - movieEntity.startTimestamp) / (movieEntity.endTimestamp - movieEntity.startTimestamp)));
						mCpProgress.setVisibility(VISIBLE);
					} else {
						mCpProgress.setVisibility(GONE);
					}
				}
			}
		} else {
			vPlayBtn.setVisibility(INVISIBLE);
		}
	}

	private void setItemBackground(int position) {
		// Position 0 counts as even. A negative odd position gives a remainder of -1 and so uses
		// the odd drawables.
		if (position % 2 == 0) {
			vRightPartLayout.setBackgroundResource(R.drawable.channels_bg_right_even);
			mProgramTime.setBackgroundResource(R.drawable.channels_bg_left_even);
		} else {
			vRightPartLayout.setBackgroundResource(R.drawable.channels_bg_right_odd);
			mProgramTime.setBackgroundResource(R.drawable.channels_bg_left_odd);
		}
	}

	private String getTime(long unixTime) {
		return DateTimeUtil.formatTime(getContext(), unixTime);
	}

	public MovieEntity getData() {
		return mMovieEntity;
	}

	private void setTextColor(MovieEntity me) {
		int colorTitleId;
		int colorTimeId = R.color.color_lighter_gray_to_black;
		int colorDescriptionId;

		// Only the isPlayable path gives the playable colours, and an epgId equal to
		// ServerApiService.ID_NO_PROGRAM_FOR_CHANNEL is excluded. A finished recording that shows
		// a play button keeps the unplayable colours.
		if (me.epgId != null && isPlayable(me) && me.epgId != ServerApiService.ID_NO_PROGRAM_FOR_CHANNEL) {
			colorTitleId = R.color.programs_tv_title_playable;
			colorDescriptionId = R.color.programs_description_playable;
		} else {
			colorTitleId = R.color.programs_tv_title_unplayable;
			colorDescriptionId = R.color.programs_description_unplayable;
		}
		vProgramName.setTextColor(getResources().getColorStateList(colorTitleId));
		mProgramTime.setTextColor(getResources().getColorStateList(colorTimeId));
		vProgramDescription.setTextColor(getResources().getColorStateList(colorDescriptionId));
	}

	private void setPlayButtonActions() {
		// When the previous instance reports its actions as shown, the button is hidden and the
		// new instance starts in the shown state, so that state carries over the rebind.
		if (pba != null && pba.isActionsShowed()) {
			vPlayBtn.setVisibility(INVISIBLE);
			pba = new PlayButtonActions(getContext());
			pba.setActionShowState(true);
		} else {
			pba = new PlayButtonActions(getContext());
		}
		pba.setDisableMode(1);
		pba.initActions(mMovieEntity, true, mContext, vPlayBtn, false, true);
		vPlayBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View buttonView) {
				DebugLog.i("ChannelTVFragment play video button clicked");
				// With more than one action, a menu is shown and marked as shown, and dismissing
				// it re-enables the button and clears the mark. With one action or none, playback
				// starts directly for whatever mMovieEntity holds at click time.
				if (pba.getActionCount() > 1) {
					pba.show(buttonView);
					pba.setActionShowState(true);
					pba.setOnDismissListener(new QuickAction.OnDismissListener() {

						@Override
						public void onDismiss() {
							buttonView.setEnabled(true);
							pba.setActionShowState(false);
						}
					});
				} else {
					SL.get(getContext(), PlayVideoService.class).playVideo(mMovieEntity, getContext(), null);
				}
			}
		});
	}

	private boolean isPlayable(MovieEntity me) {
		Channel channel = SL.get(getContext(), ChannelInfoService.class).getChannel(me.channelKey);
		// A channel must be live-playable, broadcasting at the programme start, and not DVB. The
		// programme must then be either on air now or already ended but still stored, with time
		// shift enabled on both the programme and the channel. A missing channel is not playable.
		if (channel == null) {
			return false;
		}
		// Broadcast status is checked at the programme start, not at the current time.
		boolean playable = channel.liveTvPlayable && channel.isBroadcastingAtDate(me.getStartTimestamp());
		return playable && !channel.dvb && (MovieEntity.isPlayingTVProgram(me.getStartTimestamp(), me.getEndTimestamp()) || (MovieEntity.isEndedTVProgram(me.getEndTimestamp())
				&& MovieEntity.isStillStored(channel, me.getStartTimestamp()) && me.timeShiftEnabled && channel.timeShiftEnabled));
	}
	
	private boolean isPlayableRecording(MovieEntity me) {
		// Any non-null pvrProgramId counts here, including zero, unlike the recording icon, which
		// needs a positive id. The constant is on the left, so a null recordingState gives false.
		return me.pvrProgramId != null && MovieEntity.RECORDING_STATE_DONE.equals(me.recordingState);
	}
}
