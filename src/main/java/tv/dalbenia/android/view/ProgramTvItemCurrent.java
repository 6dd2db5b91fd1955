/*
 * Shows one programme as a list row with its channel logo, title, short description, start time, a
 * fractional progress bar while on air, recording and bookmark icons, and a play button. It
 * follows the same flow as ProgramTvItem: onFinishInflate looks up the children, setData fills
 * them, and a click on the play button opens the PlayButtonActions menu or plays directly. It has
 * no position-based background, no reminder icon and no time colour. Its isPlayable and
 * setTextColor rules differ from that class.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import net.londatiga.android.QuickAction;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.IMovieEntityView;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.PlayVideoService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.util.PlayButtonActions;

public class ProgramTvItemCurrent extends RelativeLayout implements IMovieEntityView {
	private TextView vProgramName;
	private ImageView vChannelImage;
	private TextView vProgramDescription;
	private RelativeLayout vListDivider;
	/**
	 * setData passes it a fraction in [0, 1), not a percentage.
	 */
	private CustomProgressBar mProgress;
	private View vRecordingsItem;
	private View vBookmarkIcon;

	private TextView mProgramTime;

	private boolean nowPlaying = false;
	private MovieEntity mMovieEntity = null;
	private PlayButtonActions pba;
	private ImageButton vPlayBtn;

	private final Context mContext;

	public ProgramTvItemCurrent(Context context) {
		super(context);
		mContext = context;
	}

	public ProgramTvItemCurrent(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ProgramTvItemCurrent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		vProgramName = (TextView) findViewById(R.id.programTvName);
		vChannelImage = (ImageView) findViewById(R.id.channelTvLogo);
		mProgramTime = (TextView) findViewById(R.id.programStartTime);
		vProgramDescription = (TextView) findViewById(R.id.programDescription);
		mProgress = (CustomProgressBar) findViewById(R.id.currentProgress);
		vPlayBtn = (ImageButton) findViewById(R.id.programPlayBtn);
		// Visibility and focusability are set once here rather than on each bind. Keeping the
		// button non-focusable stops it taking focus from the row.
		vPlayBtn.setVisibility(VISIBLE);
		vPlayBtn.setFocusable(false);
		vRecordingsItem = findViewById(R.id.item_recordings);
		vBookmarkIcon = findViewById(R.id.icon_bookmarks);
	}

	public void setData(MovieEntity movieEntity) {

		mMovieEntity = movieEntity;
		if (movieEntity != null) {
			// The channel is looked up here for its logo and again inside isPlayable. A missing
			// channel, or a null or empty logoURL, falls back to the placeholder drawable.
			Channel channelInfo = SL.get(getContext(), ChannelInfoService.class).getChannel(movieEntity.channelKey);

			if (channelInfo != null && !TextUtils.isEmpty(channelInfo.logoURL)) {
				SL.get(getContext(), ImageLoaderService.class).displayImage(channelInfo.logoURL, vChannelImage);
			} else {
				vChannelImage.setImageResource(R.drawable.placeholder_channel);
			}
			vChannelImage.setVisibility(VISIBLE);
			// The visibility rule matches ProgramTvItem, but isPlayable here uses this class's
			// looser channel test.
			if ((movieEntity.epgId != null && isPlayable(movieEntity)) || isPlayableRecording(movieEntity)) {
				vPlayBtn.setVisibility(VISIBLE);
				setPlayButtonActions();
			} else {
				vPlayBtn.setVisibility(INVISIBLE);
			}
			if (vListDivider != null) {
			}
			long currentTime = System.currentTimeMillis();
			// On air from the start instant up to, but not including, the end instant. A missing
			// timestamp means not on air.
			nowPlaying = movieEntity.startTimestamp != null && movieEntity.endTimestamp != null
					&& movieEntity.startTimestamp <= currentTime && movieEntity.endTimestamp > currentTime;

			vProgramName.setText(movieEntity.title);
			setTextColor(movieEntity);

			if (vProgramDescription != null) {
				vProgramDescription.setText(movieEntity.shortDescription);
			}

			// Only a positive pvrProgramId shows the recording icon.
			if (mMovieEntity.pvrProgramId != null && mMovieEntity.pvrProgramId > 0) {
				vRecordingsItem.setVisibility(VISIBLE);
			} else {
				vRecordingsItem.setVisibility(GONE);
			}

			vBookmarkIcon.setVisibility(movieEntity.hasBookmark ? VISIBLE : GONE);

			if (movieEntity.startTimestamp != null && movieEntity.endTimestamp != null) {
				String startTime = getTime(movieEntity.startTimestamp);
				mProgramTime.setText(startTime);

				if (mProgress != null) {
					if (nowPlaying) {
						// The cast to float comes before the division, so the result is a
						// fraction: start 1000, end 5000 and now 2000 give 1000 / 4000 = 0.25.
						// start <= now < end keeps the divisor positive.
						mProgress.setProgress((float) (currentTime - movieEntity.startTimestamp) / (movieEntity.endTimestamp - movieEntity.startTimestamp));
						mProgress.setVisibility(VISIBLE);
					} else {
						mProgress.setVisibility(GONE);
					}

				}
			}
		} else {
			vPlayBtn.setVisibility(INVISIBLE);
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
		int colorDescriptionId;

		// Unlike ProgramTvItem, a null epgId can still get the playable colours as long as
		// isPlayable holds. Only ServerApiService.ID_NO_PROGRAM_FOR_CHANNEL is excluded.
		if (isPlayable(me) && (me.epgId == null || me.epgId != ServerApiService.ID_NO_PROGRAM_FOR_CHANNEL)) {
			colorTitleId = R.color.programs_tv_title_playable;
			colorDescriptionId = R.color.programs_description_playable;
		} else {
			colorTitleId = R.color.programs_tv_title_unplayable;
			colorDescriptionId = R.color.programs_description_unplayable;
		}
		vProgramName.setTextColor(getResources().getColorStateList(colorTitleId));
		vProgramDescription.setTextColor(getResources().getColorStateList(colorDescriptionId));
	}

	private void setPlayButtonActions() {
		// The shown state of the previous instance carries over to the new one, as in
		// ProgramTvItem.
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
				// More than one action shows the menu. Otherwise playback starts for the entity
				// bound at click time.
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
		Channel channelInfo = SL.get(getContext(), ChannelInfoService.class).getChannel(me.channelKey);
		// The rule is looser than in ProgramTvItem: there is no live-playable, broadcast-date or
		// DVB check, only a requirement that the channel has a liveTvSource. A missing channel is
		// not playable.
		if (channelInfo == null) {
			return false;
		}
		// Both branches need a non-null liveTvSource: a programme on air now, or an ended one
		// still stored with time shift enabled on both programme and channel.
		return (MovieEntity.isPlayingTVProgram(me.startTimestamp, me.endTimestamp)
				|| (MovieEntity.isEndedTVProgram(me.endTimestamp) && MovieEntity.isStillStored(channelInfo, me.getStartTimestamp()) && channelInfo.timeShiftEnabled && me.timeShiftEnabled))
				&& channelInfo.liveTvSource != null;
	}
	
	private boolean isPlayableRecording(MovieEntity me) {
		// A non-null pvrProgramId with the done state counts, and a null recordingState gives
		// false.
		return me.pvrProgramId != null && MovieEntity.RECORDING_STATE_DONE.equals(me.recordingState);
	}
}
