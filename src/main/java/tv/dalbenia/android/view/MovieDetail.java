/*
 * Renders the detail screen for a MovieEntity, either a VOD title or a TV or PVR program, and lets
 * the user record, remind, bookmark and share it. onFinishInflate binds the fixed views. setData
 * then inflates the matching top-panel layout through initTopPart, fills texts and buttons via
 * setVodInfo or setTvProgramInfo and updateRentalInformation, wires listeners in initActions and
 * finally applies section settings. The vBtnNoFire flag is raised around every programmatic
 * checkbox change so the change listeners skip their service calls. EnableBtnChange keeps global
 * recording broadcasts from touching the record button until the user has used it. Scrolling
 * slides the top panel up by a negative margin and fades in its background.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.core.IMovieEntityView;
import tv.dalbenia.android.core.ParentalControl;
import tv.dalbenia.android.fragments.dialog.ConfirmDialog;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.services.SectionsConfigService;
import tv.dalbenia.android.util.DateTimeUtil;

/**
 * Serves as the scroll listener that drives the collapsing top panel, as the entity view that is
 * filled through setData and read through getData, and as the confirm-dialog listener for deleting
 * a finished recording.
 */
public class MovieDetail extends LinearLayout implements MyScrollView.OnScrollListener, IMovieEntityView, ConfirmDialog.ConfirmDialogListener {

	/**
	 * Cleared by every setData and set again only by a user-made change of the record checkbox;
	 * the recording added and removed callbacks registered in initActions update the checkbox only
	 * while it is true.
	 */
	private boolean EnableBtnChange = true;
	/**
	 * Static, so one value is shared by all instances and subclasses; onFinishInflate rebuilds it
	 * from a string resource with a space on each side.
	 */
	protected static String mSeparator;
	/**
	 * Static colour read from resources in onFinishInflate; every inflation overwrites it for all
	 * instances.
	 */
	protected static int mTextColorOK;

	/**
	 * True while code sets checkbox states itself. The record listener and btnReminderChanged and
	 * btnBookmarkChanged return early while it is set, so restoring a state never adds or removes
	 * anything through the service.
	 */
	private boolean vBtnNoFire = false;
	/**
	 * Set in setTvProgramInfo to whether the entity carries a positive pvrProgramId.
	 */
	private boolean isRecording = false;

	// top panel
	private int mLastTopPartResourceId;
	/**
	 * Looked up inside the inflated top layout, so it stays null until the first initTopPart;
	 * hideContent needs a prior setData with a non-null type.
	 */
	private RelativeLayout vDetailContent;
	private LinearLayout vMovieSupportedDeviceTypesLayout;
	private TextView vDeviceTypeTitle;
	private RelativeLayout vDeviceMobile;
	private RelativeLayout vDevicePc;
	private RelativeLayout vDeviceStb;
	private RelativeLayout vDeviceTv;

	protected TextView vMovieName;
	private TextView vTvChannel;
	private TextView vTvPlayTimeInfo;
	private RatingBar vMovieRatingBar;
	protected TextView vMovieDescriptionShort;
	protected TextView vMovieDescriptionLong;
	protected ImageView vMovieImage;
	/**
	 * Its height is recomputed by setImageSize for the landscape layout and then used by
	 * setMiddlePartTopMargin.
	 */
	private ViewGroup vMovieImageColumnPanel;
	protected TextView vPlayBtn;
	private TextView vBtnPlayTrailer;
	private TextView vMovieGenres;
	private TextView vMovieGenresTitle;
	private TextView vMovieOriginalName;
	private TextView vMovieOriginalNameTitle;
	private RelativeLayout vMovieGenreOriginalNameLayout;
	protected TextView vRentPeriod;
	protected TextView vRentPrice;
    private TextView vMovieDirector;
    private TextView vMovieCast;
	private TextView vMovieDirectorCastTitle;
	protected TextView vRentRemainingTime;

	protected static int mTextColorWarning;
	// actions button
	private CheckBox vBtnRemind;
	private CheckBox vBtnRecord;
	private CheckBox vBtnBookmark;
	private ImageButton vBtnShare;
	protected MovieEntity mMovieEntity;
	/**
	 * The callbacks registered with GlobalHandlerService in initActions; a new pair is created and
	 * stored on every call.
	 */
	private Handler.Callback mRecordingAddedCallback;
	private Handler.Callback mRecordingRemovedCallback;
	/**
	 * Gets a top padding equal to the top panel height so the scrolling content starts below the
	 * panel that lies over it.
	 */
	private ViewGroup mScrollableContent;
	private MyScrollView vScrollView;
	/**
	 * Holds the inflated top layout; setTopPanelPosition moves it with a negative top margin.
	 */
	private MovieDetailTopContainer vTopPartContainer;
	/**
	 * Cleared by hideControls; setData then skips initActions, so no button listeners or broadcast
	 * callbacks are attached.
	 */
	private boolean mVisibleControls = true;
	/**
	 * Pixels of the top panel that stay on screen at full scroll, computed in
	 * setMiddlePartTopMargin; it is 0 until the panel first reports its size.
	 */
	private int mAlwaysVisibleTopPartHeight = 0;

    /**
     * The constructors only pass through; all views are bound in onFinishInflate once the children
     * exist.
     */
    public MovieDetail(Context context) {
        super(context);
    }

    public MovieDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieDetail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs after the XML children are inflated and binds every view that does not belong to the
     * swappable top panel.
     */
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// A ConfirmDialog already held by the fragment manager under that tag is pointed at this
		// view, so its confirm or cancel reaches the current instance. The context must be a
		// ProjectBaseActivity or the cast throws.
		Fragment fragment = ((ProjectBaseActivity)getContext()).getSupportFragmentManager().findFragmentByTag ("ConfirmDialog");

		if (fragment != null && fragment instanceof  ConfirmDialog) {
			((ConfirmDialog)fragment).setConfirmDialogListener(this);
		}

		// Resources are read before the edit-mode check, so the layout preview still gets the
		// colours and separator.
		mSeparator = " " + getContext().getString(R.string.separator) + " ";
		mTextColorOK = getContext().getResources().getColor(R.color.text_color_white);
		mTextColorWarning = getContext().getResources().getColor(R.color.text_warning);
		// In the layout editor no view lookups or listeners are set up.
		if (isInEditMode()) return;

		mScrollableContent = (ViewGroup) findViewById(R.id.scrollable_content);

		vScrollView = (MyScrollView) findViewById(R.id.contentScrollView);
		vScrollView.setScrollListener(this);
		vMovieDescriptionShort = (TextView) findViewById(R.id.movieDescription);
		vMovieDescriptionLong = (TextView) findViewById(R.id.movieDescriptionLong);
		// Clears placeholder text from the layout before the first setData fills it.
		vMovieDescriptionShort.setText("");
		if (vMovieDescriptionLong != null) {
			vMovieDescriptionShort.setText("");
		}
		vMovieSupportedDeviceTypesLayout = (LinearLayout) findViewById(R.id.movieSupportedDeviceTypes);
		vDeviceTypeTitle = (TextView) findViewById(R.id.movieDeviceTypeTitle);
		vDeviceMobile = (RelativeLayout) findViewById(R.id.deviceMobile);
		vDevicePc = (RelativeLayout) findViewById(R.id.devicePc);
		vDeviceStb = (RelativeLayout) findViewById(R.id.deviceStb);
		vDeviceTv = (RelativeLayout) findViewById(R.id.deviceTv);

		vMovieGenreOriginalNameLayout = (RelativeLayout) findViewById(R.id.genreOriginalLayout);
		vMovieOriginalName = (TextView) findViewById(R.id.movieOriginalName);
		vMovieGenres = (TextView) findViewById(R.id.movieGenres);
		vMovieGenresTitle = (TextView) findViewById(R.id.genreTitle);
		vMovieOriginalNameTitle = (TextView) findViewById(R.id.originalNameTitle);
	    vMovieDirector = (TextView) findViewById(R.id.movieDirector);
	    vMovieCast = (TextView) findViewById(R.id.movieCast);
		vMovieDirectorCastTitle = (TextView) findViewById(R.id.movieDirectorCastTitle);

		// These start hidden; setOriginalName and setVodInfo show them only when the entity has
		// the data.
		vMovieOriginalName.setVisibility(GONE);
		vMovieDirectorCastTitle.setVisibility(GONE);
		vMovieDirector.setVisibility(GONE);
	    vMovieCast.setVisibility(GONE);

		// panel with action buttons
		vBtnRecord = (CheckBox) findViewById(R.id.btnRecord);
		vBtnBookmark = (CheckBox) findViewById(R.id.btnBookmark);
		vBtnShare = (ImageButton) findViewById(R.id.btnShare);
		vBtnRemind = (CheckBox) findViewById(R.id.btnRemind);
		// The record and remind buttons start hidden; setTvProgramInfo decides whether a program
		// can use them.
		setRecordBtnVisibility(GONE);
		vBtnRemind.setVisibility(GONE);
	}

	/**
	 * Swaps the top-panel layout only when the requested resource differs from the current one.
	 * Two VOD entities in a row keep the same views, while VOD followed by a TV program clears the
	 * container and inflates the landscape layout. The first call also finds the container and
	 * hooks its size listener.
	 */
	private void initTopPart(int layout) {
		if (mLastTopPartResourceId != layout) {
			mLastTopPartResourceId = layout;

			// The size listener is attached only once; every new panel height updates the content
			// padding and the always-visible height.
			if (vTopPartContainer == null) {
				vTopPartContainer = (MovieDetailTopContainer) findViewById(R.id.detail_top_info_panel);
				vTopPartContainer.setOnSizeChangedListener(new MovieDetailTopContainer.OnSizeChangedListener() {
					@Override
					public void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
						setMiddlePartTopMargin(height);
					}
				});
			} else {
				// Old top views are removed before inflating, so the container never holds two
				// layouts.
				vTopPartContainer.removeAllViews();
			}

			// Inflating with the container as root attaches the new views to it directly.
			inflate(getContext(), layout, vTopPartContainer);

			// These fields are looked up again after every inflate so they point at the new views
			// and not the removed ones.
			vDetailContent = (RelativeLayout) findViewById(R.id.detailContentLayout);
			vMovieImageColumnPanel = (ViewGroup) findViewById(R.id.movieImageColumnPanel);
			vMovieImage = (ImageView) findViewById(R.id.movieImage);
			vMovieImage.setImageResource(android.R.color.transparent);
			vMovieName = (TextView) findViewById(R.id.movieName);
			vMovieName.setText("");
			vPlayBtn = (TextView) findViewById(R.id.btnPlayMovie);
			vBtnPlayTrailer = (TextView) findViewById(R.id.btnPlayTrailer);
			vRentPeriod = (TextView) findViewById(R.id.rentPeriod);
			vRentRemainingTime = (TextView) findViewById(R.id.rentRemainingTime);
			vRentPrice = (TextView) findViewById(R.id.rentPrice);
			if (vRentPeriod != null) {
				// Remaining rental time stays hidden until updateRentalInformation shows it for a
				// rented VOD title.
				vRentRemainingTime.setVisibility(GONE);
			}
			vTvChannel = (TextView) findViewById(R.id.tvChannel);
			vTvPlayTimeInfo = (TextView) findViewById(R.id.tvPlayTime);
			vMovieRatingBar = (RatingBar) findViewById(R.id.movieRatingBar);

			// Hidden until setVodInfo finds a rating.
			vMovieRatingBar.setVisibility(GONE);
			setImageSize();
		}
	}

	/**
	 * For the landscape layout, sets the image panel height to 9/16 of the width it can use.
	 * Tablets take detail_width minus shader_large_width minus two paddings; phones take the
	 * display width minus two paddings. A 720 px display with 16 px padding gives (720 - 32) * 9 /
	 * 16 = 387 px. For the portrait layout the params are put back unchanged.
	 */
	private void setImageSize() {

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vMovieImageColumnPanel.getLayoutParams();
		if (mLastTopPartResourceId == R.layout.part_fragment_detail_movie_info_landscape) {
			if (UIUtils.isTabletAndHasHoneycomb(getContext())) {
				lp.height = (int) ((getResources().getDimension(R.dimen.detail_width) - getResources().getDimension(R.dimen.shader_large_width) - getResources().getDimension(R.dimen.detail_padding) * 2) * 9 / 16);
			} else {
				lp.height = (int) ((UIUtils.getDisplayWidth(getContext()) - getResources().getDimension(R.dimen.detail_padding) * 2) * 9 / 16);
			}
		}
		vMovieImageColumnPanel.setLayoutParams(lp);
	}

	/**
	 * Receives the top container height. The landscape value keeps on screen what lies below the
	 * image panel, minus the detail padding and 10 dp: a 600 px panel with a 387 px image, 16 px
	 * padding and 10 dp at 20 px leaves 177 px. Other layouts use a fixed 70 dp.
	 */
	private void setMiddlePartTopMargin(int margin) {
		if (mScrollableContent != null) {
			mScrollableContent.setPadding(mScrollableContent.getPaddingLeft(), margin, mScrollableContent.getPaddingRight(), mScrollableContent.getPaddingTop());
		}
		if (mLastTopPartResourceId == R.layout.part_fragment_detail_movie_info_landscape) {
			mAlwaysVisibleTopPartHeight = margin - vMovieImageColumnPanel.getLayoutParams().height - (int) getResources().getDimension(R.dimen.detail_padding) - (int) UIUtils.convertDpToPixel(10, getContext());
		} else {
			mAlwaysVisibleTopPartHeight = (int) UIUtils.convertDpToPixel(70, getContext());
		}
	}

	/**
	 * Fills the whole view from one entity. The top layout is chosen only when type is set: VOD
	 * gets the portrait layout, anything else the landscape one. vBtnNoFire is raised before any
	 * checkbox changes and EnableBtnChange is cleared. The fill runs inside a try, so a rendering
	 * error is logged and initActions and the section settings still run.
	 */
	@Override
    public void setData(MovieEntity data) {

        if (data.type != null) {
            if (data.isVod()) {
                initTopPart(R.layout.part_fragment_detail_movie_info);
            } else {
                initTopPart(R.layout.part_fragment_detail_movie_info_landscape);
            }
        }

        vBtnNoFire = true;
        EnableBtnChange = false;
        mMovieEntity = data;
		try {
	        // title
	        if (vMovieName != null && data.title != null) {
	            String title =  data.title;
	            vMovieName.setText(title);
	            vMovieName.setVisibility(VISIBLE);
	        } else if (vMovieName != null) {
	            vMovieName.setText("");
	            vMovieName.setVisibility(GONE);
	        }
	        // movie description
	        if (!TextUtils.isEmpty(data.shortDescription)) {
	            vMovieDescriptionShort.setVisibility(VISIBLE);
	            // Descriptions are parsed as HTML and shown as spannable text.
	            vMovieDescriptionShort.setText(Html.fromHtml(data.shortDescription), TextView.BufferType.SPANNABLE);
	        } else {
	            vMovieDescriptionShort.setVisibility(GONE);
	        }
	        // long description
	        if (vMovieDescriptionLong != null) {
	            if (!TextUtils.isEmpty(data.longDescription)) {
	                vMovieDescriptionLong.setVisibility(VISIBLE);
	                vMovieDescriptionLong.setText(Html.fromHtml(data.longDescription), TextView.BufferType.SPANNABLE);
	            } else {
	                vMovieDescriptionLong.setVisibility(GONE);
	            }
	        }
	        // movie image
	        int crop;
	        // The image crop follows the layout in use: landscape crop for the landscape layout,
	        // portrait crop otherwise.
	        if (mLastTopPartResourceId == R.layout.part_fragment_detail_movie_info_landscape) {
				crop = ImageLoaderService.LANDSCAPE_CROP;
	        } else {
				crop = ImageLoaderService.PORTRAIT_CROP;
	        }

            // An empty cover string is passed as null to the image loader.
            SL.get(getContext(), ImageLoaderService.class).displayImage(
					TextUtils.isEmpty(data.coverImage) ? null : data.coverImage, vMovieImage, crop);


	        updateRentalInformation(data);

			// Record is enabled and bookmark and share shown only when the entity is not
			// parental-locked; a locked entity leaves these buttons as they were.
			if (!isEntityLocked()) {
				vBtnRecord.setEnabled(true);
	            setBookmarkVisibility(true);
	            setShareVisibility(true);
	        }

			// Alpha goes back to full because the recording-removed callback can dim the record
			// button to 0.3.
			if(UIUtils.hasHoneycomb()) {
				vBtnRecord.setAlpha(1F);
				vBtnBookmark.setAlpha(1F);
			}
	        // An entity with id 0 gets no share or bookmark button.
	        if (data.getId() == 0) {
	            vBtnShare.setVisibility(GONE);
	            vBtnBookmark.setVisibility(GONE);
	        }
 	        // setting texts
	        // btnPlayLabel
	        vPlayBtn.setText(getContext().getString(R.string.play).toUpperCase());
	        // The tag records which action the play button stands for: R.string.play, R.string.buy
	        // or R.id.feature_purchase_disabled, readable by the listener set through
	        // setOnPlayButtonClickListener.
	        vPlayBtn.setTag(R.string.play);
	        // Disabled by default; setVodInfo, setTvProgramInfo and updateRentalInformation enable
	        // it when playing is possible.
	        vPlayBtn.setEnabled(false);
	        // movie is vod or tv program
	        if (data.isTVProgram() || data.isPvrProgram()) {
	            setTvProgramInfo(data);
	        } else {
	            setVodInfo(data);
	        }
	        // Hidden first; setGenres or setOriginalName shows it again if either has content.
	        vMovieGenreOriginalNameLayout.setVisibility(GONE);
	        setGenres(data);
	        setOriginalName(data);
	        vMovieImageColumnPanel.setVisibility(VISIBLE);
	        // Non-VOD entities get INVISIBLE rather than GONE, so the trailer button keeps its
	        // space.
	        if (data.isVod()) {
	            vBtnPlayTrailer.setVisibility(VISIBLE);
	            if (data.trailer) {
	                vBtnPlayTrailer.setTextColor(getResources().getColorStateList(R.color.color_white_to_black));
	                vBtnPlayTrailer.setEnabled(true);
	            } else {
	                vBtnPlayTrailer.setTextColor(getResources().getColor(R.color.text_color_disabled));
	                vBtnPlayTrailer.setEnabled(false);
	            }
	        } else {
	            vBtnPlayTrailer.setVisibility(INVISIBLE);
	        }


			// Repeated because the label reset above and setVodInfo or setTvProgramInfo overwrite
			// what the first call set. A paid VOD title would otherwise show PLAY instead of BUY,
			// and the rent period visibility set by setVodInfo would stand.
			updateRentalInformation(data);
		} catch (Exception ex) {
			DebugLog.wtf("Unknown error in MovieDetail rendering", ex);
		}

        // initActions runs on every setData while controls are visible, replacing the button
        // listeners and registering new broadcast callbacks.
        if (mVisibleControls) {
            initActions();
        }
        // Cleared only after initActions, which raises and clears the flag itself when resetting
        // tablet buttons.
        vBtnNoFire = false;
        // Runs last so disabled sections and anonymous-user rules override the visibility set
        // above.
        showAndHideViewBySectionConfig();
    }

	@Override
	public MovieEntity getData() {
		return mMovieEntity;
	}

	/**
	 * Genres become one clickable line joined by " / "; each genre opens the genre section.
	 */
	private void setGenres(MovieEntity data) {
		if ((data.genres != null) && (data.genres.length > 0)) {
			setLinks(data.genres,"", vMovieGenres, " / ", "movies_genres");
			vMovieGenres.setVisibility(VISIBLE);
			vMovieGenresTitle.setVisibility(VISIBLE);
			vMovieGenreOriginalNameLayout.setVisibility(VISIBLE);
		} else {
			vMovieGenresTitle.setVisibility(GONE);
			vMovieGenres.setVisibility(GONE);
		}
	}

	/**
	 * Builds a line such as "Title (1999), 120 min" from year 1999 and a duration of 7200 seconds;
	 * year and duration are added only when positive.
	 */
	private void setOriginalName(MovieEntity data) {
		if ((data.originalTitle != null) && (! data.originalTitle.isEmpty())) {
			String reco = data.originalTitle;
			if ((data.year != null) && (data.year > 0)) {
				reco += " (" + String.valueOf(data.year) + ")";
			}
			if ((data.duration != null) && (data.duration > 0)) {
				 reco += ", " + String.valueOf( Math.round(data.duration / 60)) + " min";
			}
			vMovieOriginalName.setText(reco);
			vMovieOriginalName.setVisibility(VISIBLE);
			vMovieOriginalNameTitle.setVisibility(VISIBLE);
			vMovieGenreOriginalNameLayout.setVisibility(VISIBLE);
		} else {
			vMovieOriginalNameTitle.setVisibility(GONE);
			vMovieOriginalName.setVisibility(GONE);
		}
	}

	/**
	 * Sets up a TV or PVR program: rental and device views are hidden, the reminder is offered
	 * only for a future start, and the record checkbox reflects an existing recording.
	 */
	private void setTvProgramInfo(MovieEntity data) {
        vRentPeriod.setVisibility(GONE);
        vMovieSupportedDeviceTypesLayout.setVisibility(GONE);
        vMovieRatingBar.setVisibility(GONE);
        vMovieOriginalName.setVisibility(GONE);
        setChannelInfoVisibility(true);
        setReminderVisibility(data.startTimestamp != null && data.startTimestamp > System.currentTimeMillis());
        isRecording = data.pvrProgramId != null && data.pvrProgramId > 0;
        setRecording(isRecording);
        // When a recording state is present, play is enabled only for a finished recording; the
        // live or time-shift check below can enable it again.
        if (data.recordingState != null) {
            if (MovieEntity.RECORDING_STATE_DONE.equals(data.recordingState)) {
                vPlayBtn.setEnabled(true);
            } else {
                vPlayBtn.setEnabled(false);
            }
        }
        // movie is tv program
        if (data.channelKey != null) {
            Channel channel = (Channel) SL.get(getContext(), ChannelInfoService.class).getChannel(data.channelKey);
            Date date;
            String channelTitle = "";
            // The day label gets the short weekday name when the start is within 7 days of today
            // and the date when it is more than 1 day away. Today and tomorrow give only the
            // weekday, 3 days gives weekday and date, 10 days gives just the date part with its
            // comma.
            if (data.startTimestamp != null) {
                date = new Date(data.startTimestamp);
                if (Math.abs(DateTimeUtil.getOffsetFromTodayInDays(data.startTimestamp)) <= 7) {
                    channelTitle = DateTimeUtil.getDayInWeekShortName(getContext(), date);
                }
                if (Math.abs(DateTimeUtil.getOffsetFromTodayInDays(data.startTimestamp)) > 1) {
                    channelTitle += ", " + DateTimeUtil.toDateWithoutYear(getContext(), date);
                }
                // A missing end time is filled from getEndTimestamp before it is formatted.
                if (data.endTimestamp == null && data.startTimestamp != null) {
                    data.endTimestamp = data.getEndTimestamp();
                }
                // Start and end are joined by an en dash; the duration in minutes is added in
                // parentheses.
                String play_time = DateTimeUtil.formatTime(getContext(), data.startTimestamp) + "\u2013" + DateTimeUtil.formatTime(getContext(), data.endTimestamp);
                if (data.startTimestamp != null && data.endTimestamp != null) {
                    long durationMinutes = Math.round(data.getDuration() / 60);
                    play_time += " (" + durationMinutes + " min)";
                }
                // play time info
                vTvPlayTimeInfo.setText(play_time);

                // The play time is shown only for an entity with a positive id.
                if (data.getId() > 0) {
                    vTvPlayTimeInfo.setVisibility(VISIBLE);
                } else {
                    vTvPlayTimeInfo.setVisibility(GONE);
                }

                // Play is enabled for a program on air now, or for an ended one that the channel
                // still stores when time shift is enabled on both program and channel.
                if (data.isPlayingTVProgram() || (data.isEndedTVProgram() && channel != null && data.isStillStored(channel) && data.timeShiftEnabled && channel.timeShiftEnabled)) {
                    vPlayBtn.setEnabled(true);
                }
                // The record button appears for a program that can still be recorded or that is
                // already a PVR recording.
                if (data.isPossibleToRecord(getContext()) || data.isPvrProgram()) {
                    setRecordBtnVisibility(VISIBLE);
                }
            } else {
                vTvPlayTimeInfo.setVisibility(GONE);
            }
            if (channel != null) {
                if (channel.name == null) {
                    // The channel key stands in when the channel has no name; the day label
                    // follows after " | " only if it is not empty.
                    vTvChannel.setText(channel.channelKey.trim() + (channelTitle.length() > 0 ? " | " + channelTitle : ""));
                } else {
                    vTvChannel.setText(channel.name.trim() + (channelTitle.length() > 0 ? " | " + channelTitle : ""));
                }
                vTvChannel.setVisibility(VISIBLE);
            } else {
                vTvChannel.setVisibility(GONE);
            }
        }
    }

    /**
     * Only sets the checked state; callers raise vBtnNoFire around it so the record listener does
     * no service call.
     */
    private void setRecording(boolean recording) {
        vBtnRecord.setChecked(recording);
    }

    private void setRecordBtnVisibility(int visibility) {
        vBtnRecord.setVisibility(visibility);
    }

    private void setReminderVisibility(boolean visible) {
        vBtnRemind.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setBookmarkVisibility (boolean visible) {
        vBtnBookmark.setVisibility(visible ? VISIBLE : GONE);
    }

    private void setShareVisibility (boolean visible) {
        vBtnShare.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets up a VOD title: play is enabled, TV-only controls are hidden, and rating, director,
     * cast and supported devices are filled.
     */
    private void setVodInfo(MovieEntity data) {
        vPlayBtn.setEnabled(true);
        vTvChannel.setVisibility(GONE);
        vRentPeriod.setVisibility(VISIBLE);
        setRecordBtnVisibility(GONE);
        setReminderVisibility(false);
        setChannelInfoVisibility(false);

        if (data.rating != null) {
            // The rating is halved for the bar, so a rating of 8 shows 4.
            vMovieRatingBar.setRating((float) data.rating / 2);
            vMovieRatingBar.setVisibility(VISIBLE);
        } else {
            vMovieRatingBar.setVisibility(GONE);
        }

        String extendedInfo = "";
        if ((data.year != null) && (data.year > 0)) {
            extendedInfo = String.valueOf(data.year);
        }
        if ((data.duration != null) && (data.duration > 0)) {
            long minutes =  Math.round(data.duration / 60);
            // Minutes follow the year after ", ", or stand alone when there is no year, using the
            // plural resource for the count.
            extendedInfo += (TextUtils.isEmpty(extendedInfo)?"":", ") + getContext().getResources().getQuantityString(R.plurals.length_in_minutes,(int) minutes, minutes);

        }

		// The director and cast heading is shown when at least one of the two lists is not empty.
		boolean hasDirectoCastTitle = false;

        if ((data.directors != null) && (data.directors.length > 0)) {
            // Director and cast names link to the search section.
            setLinks(data.directors,getResources().getString(R.string.movie_director), vMovieDirector, ", ", "section_search");
			vMovieDirector.setVisibility(VISIBLE);
			hasDirectoCastTitle = true;
        } else {
            vMovieDirector.setVisibility(GONE);
        }

        if ((data.cast != null) && (data.cast.length > 0)) {
            setLinks(data.cast,getResources().getString(R.string.movie_cast), vMovieCast, ", ","section_search");
			vMovieCast.setVisibility(VISIBLE);
			hasDirectoCastTitle = true;
        } else {
            vMovieCast.setVisibility(GONE);
        }

		vMovieDirectorCastTitle.setVisibility(hasDirectoCastTitle? VISIBLE : GONE);

		// A boolean resource can turn the supported-device row off for the whole app.
		boolean showSupportedDeviceType = getResources().getBoolean(R.bool.behavior_showSupportedDeviceType);
		if (showSupportedDeviceType && (data.supportedDeviceTypes != null) && (data.supportedDeviceTypes.length > 0)) {
			vMovieSupportedDeviceTypesLayout.setVisibility(VISIBLE);
			vDeviceTypeTitle.setVisibility(VISIBLE);
			// All device icons are hidden first, then the listed types switch theirs on; TABLET
			// shares the mobile icon and unknown types are ignored.
			vDeviceTv.setVisibility(GONE);
			vDeviceStb.setVisibility(GONE);
			vDeviceMobile.setVisibility(GONE);
			vDevicePc.setVisibility(GONE);
			for (String deviceType : data.supportedDeviceTypes) {
				if ("MOBILE".equals(deviceType)) {
					vDeviceMobile.setVisibility(VISIBLE);
				} else if ("TABLET".equals(deviceType)) {
					vDeviceMobile.setVisibility(VISIBLE);
				} else if ("STB".equals(deviceType)) {
					vDeviceStb.setVisibility(VISIBLE);
				} else if ("CONNECTED_TV".equals(deviceType)) {
					vDeviceTv.setVisibility(VISIBLE);
				} else if ("PC".equals(deviceType)) {
					vDevicePc.setVisibility(VISIBLE);
				}
			}
		} else {
			vMovieSupportedDeviceTypesLayout.setVisibility(GONE);
		}
	}

	/**
	 * Builds the optional title plus the items joined by suffix, then puts a clickable span on
	 * each item. A click switches MainActivity to section_key, with the item under "selected_key"
	 * for genres or "search_text" for search, then closes the detail. indexOf finds the first
	 * match, so a duplicate item, or one that also occurs in the title or an earlier item, gets
	 * its span on that earlier occurrence.
	 */
	private void setLinks(String[] links, String title, TextView textView, String suffix, final String section_key) {
		String text;
		if (TextUtils.isEmpty(title)) {
			text = TextUtils.join(suffix, links);
		} else {
			text = title + " " + TextUtils.join(suffix, links);
		}
		SpannableString ssb = new  SpannableString(text);
		for (int i =0; i < links.length; i++) {
			CustomClickableSpan c = new CustomClickableSpan(links[i], getContext()) {
				@Override
				public void onClick(View widget, String text) {
						Bundle bundle = new Bundle();
					    if ("movies_genres".equals(section_key)) {
							bundle.putString("selected_key",text);
					    } else if ("section_search".equals(section_key)) {
							bundle.putString("search_text",text);
					    }
						((MainActivity) MovieDetail.this.getContext()).switchSection(section_key,bundle);
					((ProjectBaseActivity) MovieDetail.this.getContext()).closeDetailFragment();
				}


			};

			int startIndex = text.indexOf(links[i]);
			ssb.setSpan(c, startIndex, startIndex + links[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(ssb);
		// LinkMovementMethod is needed for the clickable spans to receive taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Hides bookmark, record and reminder buttons whose sections are disabled. For an anonymous
	 * user the rating bar takes no touch or focus, so it only displays the value.
	 */
	private void showAndHideViewBySectionConfig() {
		SectionsConfigService sectionsConfigService  = SL.get(getContext(), SectionsConfigService.class);
        if (!sectionsConfigService.isSectionEnabled("my_bookmarks")) {
            setBookmarkVisibility(false);
        }
        if (!sectionsConfigService.isSectionEnabled("my_recordings")) {
            setRecordBtnVisibility(GONE);
        }
        if (!sectionsConfigService.isSectionEnabled("my_reminders")) {
            setReminderVisibility(false);
        }
        // anonymous user
        AppSettingsService appSettingsService = SL.get(getContext(), AppSettingsService.class);
        if (appSettingsService.isAnonymUser()) {
            vMovieRatingBar.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch before the rating bar can react.
                    return true;
                }
            });
            vMovieRatingBar.setFocusable(false);
        }
    }

	/**
	 * Removes the control panel and moves the scroll view's first child straight into the content,
	 * so nothing scrolls and the top panel no longer moves. It must run before setData for
	 * mVisibleControls to stop initActions.
	 */
	public void hideControls() {
		mVisibleControls  = false;
		View vPanelControl = findViewById(R.id.panelControll);
		ViewGroup vContent = (ViewGroup) findViewById(R.id.content);
		vContent.removeView(vPanelControl);
		if (vScrollView != null) {
			ViewGroup child = (ViewGroup) vScrollView.getChildAt(0);
			if (child != null) {
				vScrollView.removeView(child);
				vContent.removeView(vScrollView);
				vContent.addView(child,0);
			}
		}
	}

	public void hideContent() {
		vDetailContent.setVisibility(GONE);
	}

	/**
	 * Works in three stages. A price is shown only for an unrented title with a first formatted
	 * price; a second price follows in parentheses, and an expirationPeriod of 172800 seconds
	 * gives a period of 48 hours. VOD and OPVR entities then get BUY, HOW TO PLAY or PLAY. A
	 * rented VOD title finally shows its remaining time instead of price and period.
	 */
	void updateRentalInformation(MovieEntity data) {
		if ((data.expirationTime == null) && (data.formattedPrices != null) && (data.formattedPrices.length > 0) && (data.formattedPrices[0] != null)) {
			int hours = 0;
			if (data.expirationPeriod != null) {
				hours = data.expirationPeriod / 3600;
			}

			String  priceWithCurrency = data.formattedPrices[0];
			if (data.formattedPrices.length > 1) {
				priceWithCurrency  +=   " ("+data.formattedPrices[1]+")";
			}
			vRentPrice.setText(priceWithCurrency);
			vRentPeriod.setText(" " + getResources().getString(R.string.movie_rent_price, hours));
			vRentPeriod.setVisibility(VISIBLE);
			vRentPrice.setVisibility(VISIBLE);
		} else {
			// INVISIBLE keeps the space of the price views in the layout.
			vRentPeriod.setVisibility(INVISIBLE);
			vRentPrice.setVisibility(INVISIBLE);
		}
		if (data.isVod() || data.isOpvr()) {
			vPlayBtn.setEnabled(true);

            // A paid, unrented title shows BUY only when the purchase feature is enabled,
            // otherwise the how-to-play label with its own tag.
            if ((data.expirationTime == null) && (data.price != null) &&  (data.price > 0)) {
				if (SL.get(getContext(), SectionsConfigService.class).isFeatureEnabled("feature.purchase")) {
	                vPlayBtn.setText(getResources().getString(R.string.buy).toUpperCase());
	                vPlayBtn.setTag(R.string.buy);
				} else {
					vPlayBtn.setText(getResources().getString(R.string.how_to_play).toUpperCase());
					vPlayBtn.setTag(R.id.feature_purchase_disabled);
				}
            } else {
				vRentPeriod.setVisibility(GONE);
				vPlayBtn.setText(getResources().getString(R.string.play).toUpperCase());
				vPlayBtn.setTag(R.string.play);
			}
		}
		if ((data.expirationTime != null) && (MovieEntity.TYPE_VOD.equalsIgnoreCase(data.getEntityType()))) {
			vRentPrice.setVisibility(GONE);
			vRentPeriod.setVisibility(GONE);
			long currenTime = System.currentTimeMillis();
			long rest = data.expirationTime - currenTime;
			// A negative rest means the rental has expired; the days since then are rounded, so 36
			// hours ago shows 2 days.
			if (rest < 0) {
				int days = Math.round((float)Math.abs(rest)/(24*60*60*1000));
				String text = getResources().getQuantityString (R.plurals.length_in_days,days,days);
				setRentalTime(text);
			} else {
				// Above one hour the remaining hours are rounded, so 90 minutes shows 2 hours.
				if (rest > 60*60*1000) {
					int hours = Math.round((float)rest / (60*60*1000));
					String text = getContext().getResources().getQuantityString (R.plurals.length_in_hours,hours,hours);
					text = getContext().getString(R.string.movie_rent_remaining, text);
					setRentalTime(text.toUpperCase());
				} else {
					// Below one hour minutes are truncated, so 59 min 59 s shows 59.
					int minutes= (int)(rest/(60*1000));
					String text = getContext().getResources().getQuantityString (R.plurals.length_in_minutes,minutes,minutes);
					text = " " + getContext().getString(R.string.movie_rent_remaining, text);
					setRentalTime(text.toUpperCase());
				}
			}
			setRentalTimeVisibility(VISIBLE);
		} else {
			setRentalTimeVisibility(GONE);
		}
	}

	/**
	 * Attaches the record listener, then the remind, bookmark and share listeners, then registers
	 * the recording-added and recording-removed callbacks with the global handler.
	 */
	private void initActions() {

        // nastavenie specifickych akcii pre zariadenie
        if (UIUtils.isTabletAndHasHoneycomb(getContext())) {
            setDefaultButtonsValues();
        }


        vBtnRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final	boolean	isChecked) {
				// Only user changes act; marking EnableBtnChange lets later recording broadcasts
				// update the button.
				if (!vBtnNoFire) {
					EnableBtnChange = true;
					DebugLog.d("MovieDetail$vBtnRecord.setOnCheckedChangeListener() - " + isChecked);
				if (isChecked) {
					FlurryHelper.logEvent("detail-rec-on");
					// For a series a QuickAction menu offers this episode (id 0) or the whole
					// series. Its dismiss listener reverts the checkbox without firing; the
					// recording broadcasts can then set the real state because EnableBtnChange is
					// now true.
					if (getData().series) {
						QuickAction actionQ = new QuickAction(getContext());
						actionQ.addActionItem(new ActionItem(0, getContext().getString(R.string.record_add_series_one)));
						actionQ.addActionItem(new ActionItem(1, getContext().getString(R.string.record_add_series_all)));
						actionQ.show(buttonView);
						actionQ.setOnDismissListener(new QuickAction.OnDismissListener() {
							@Override
							public void onDismiss() {
								vBtnNoFire = true;
								buttonView.setChecked(!isChecked);
								vBtnNoFire = false;
							}
						});

						actionQ.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(QuickAction source, int pos, int actionId) {
								if (actionId == 0) {
									((ProjectBaseActivity) getContext()).getService().recordItem(getData(), false);
								} else {
									((ProjectBaseActivity) getContext()).getService().recordItem(getData(), true);
								}
							}
						});
					} else {
						((ProjectBaseActivity)getContext()).getService().recordItem(getData(), false);
					}
				} else {
					FlurryHelper.logEvent("detail-rec-delete");

					// With PVR patterns, three choices: this item (id 0), the planned series (id
					// 1) or the whole series. Without patterns a finished recording first asks for
					// confirmation and anything else is removed at once.
					if (getData().pvrPatterns.size() > 0) {
						QuickAction actionQ = new QuickAction(getContext());
						actionQ.addActionItem(new ActionItem(0, getContext().getString(R.string.record_del_series_one)));
						actionQ.addActionItem(new ActionItem(1, getContext().getString(R.string.record_del_series_plan)));
						actionQ.addActionItem(new ActionItem(2, getContext().getString(R.string.record_del_series_all)));
						actionQ.show(buttonView);
						actionQ.setOnDismissListener(new QuickAction.OnDismissListener() {
							@Override
							public void onDismiss() {
								vBtnNoFire = true;
								buttonView.setChecked(!isChecked);
								vBtnNoFire = false;
							}
						});

						actionQ.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(QuickAction source, int pos, int actionId) {
								if (actionId == 0) {
									((ProjectBaseActivity) getContext()).getService().recordItemRemove(getData());
								} else if (actionId == 1) {
									((ProjectBaseActivity) getContext()).getService().recordSeriesItemRemove(getData(), false);
								} else {
									((ProjectBaseActivity) getContext()).getService().recordSeriesItemRemove(getData(), true);
								}
							}
						});
					} else {
						if (MovieEntity.RECORDING_STATE_DONE.equalsIgnoreCase(mMovieEntity.recordingState)) {
							showRecordingDeleteDialog();
						} else {
							((ProjectBaseActivity) getContext()).getService().recordItemRemove(getData());
						}
					}
				}



				}
			}
		});

        setMyActionsButtonsTablet();

		GlobalHandlerService gh = SL.get(getContext(), GlobalHandlerService.class);
		// Checks the box when the message carries an object and unchecks it otherwise; returning
		// false reports the message as not consumed to the Handler.Callback caller.
		gh.addListener(R.id.message_recording_add,mRecordingAddedCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (EnableBtnChange) {
                    vBtnNoFire = true;
                    setRecording((msg.obj != null));
                    vBtnNoFire = false;
                }
                return false;
            }
        });

        // A message with an object unchecks the box and, if the entity can no longer be recorded,
        // disables the button and dims it (Honeycomb and later) or makes it invisible; a message
        // without one checks it.
        gh.addListener(R.id.message_recording_removed, mRecordingRemovedCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
                if (EnableBtnChange) {
                    vBtnNoFire = true;
                    if (msg.obj != null) {
                        setRecording(false);
                        if (!mMovieEntity.isPossibleToRecord(getContext())) {
                            vBtnRecord.setEnabled(false);
                            if (UIUtils.hasHoneycomb()) {
                                vBtnRecord.setAlpha(0.3F);
                            } else {
                                setRecordBtnVisibility(INVISIBLE);
                            }

                        }
                    } else {
                        setRecording(true);
                    }
                    vBtnNoFire = false;
                }
                return false;
			}
		});


	}

	/**
	 * Locked only when the parental lock is on and ParentalControl.checkEntityForPlay returns true
	 * for this entity.
	 */
	private boolean isEntityLocked() {
		return SL.get(getContext(), AppSettingsService.class).isParentalLockLocked() &&
                ParentalControl.checkEntityForPlay(getContext(), getData());
	}

	/**
	 * Asks before deleting a finished recording; this view gets the answer through onDialogConfirm
	 * or onDialogCancel when the dialog is returned.
	 */
	private void showRecordingDeleteDialog() {
		ConfirmDialog dialog = ConfirmDialog.showMessage(((ProjectBaseActivity) getContext()).getSupportFragmentManager(), getContext().getResources().getString(R.string.recording_confirm_message));
		if (dialog != null) {
			dialog.setConfirmDialogListener(this);
		}
	}

	private void setDefaultButtonsValues() {
		vBtnNoFire = true;
        vBtnBookmark
                .setChecked(false);
        vBtnRemind.setChecked(false);
        vBtnNoFire = false;
    }

    /**
     * Routes the remind, bookmark and share widgets to the public handlers below, which callers
     * can also invoke directly.
     */
    private void setMyActionsButtonsTablet()  {


        vBtnRemind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                MovieDetail.this.btnReminderChanged(isChecked);
            }
        });

        vBtnBookmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                MovieDetail.this.btnBookmarkChanged(isChecked);
            }
        });

        vBtnShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                MovieDetail.this.btnShareChanged();
            }
        });

    }

    /**
     * Adds a reminder only for a future start; for a past start it shows a toast and hides the
     * button. Unchecking removes the reminder.
     */
    public void btnReminderChanged(final boolean isChecked) {
        if (!vBtnNoFire) {
            DebugLog.d("MovieDetail$vBtnRemind.setOnCheckedChangeListener() - " + isChecked);
            if (isChecked) {
                if (mMovieEntity.startTimestamp != null && mMovieEntity.startTimestamp > System.currentTimeMillis()) {
                    FlurryHelper.logEvent("detail-reminder-on");
                    ((ProjectBaseActivity) getContext()).getService().addNewReminder(getData());
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.reminder_expired), Toast.LENGTH_LONG).show();
                    vBtnRemind.setVisibility(GONE);
                }
            } else {
                FlurryHelper.logEvent("detail-reminder-off");
                ((ProjectBaseActivity) getContext()).getService().removeReminder(getData());
            }
        }
    }

	/**
	 * Adds or removes the bookmark through the activity service and logs the event with the entity
	 * type as a parameter.
	 */
	public void btnBookmarkChanged(final boolean isChecked) {
		if (!vBtnNoFire) {
			DebugLog.d("MovieDetail$vBtnBookmark.setOnCheckedChangeListener() - " + isChecked);
			Map<String,String> params = new HashMap<String, String>();
			params.put("type",getData().type);
			if (isChecked) {
				FlurryHelper.logEvent("detail-bookmark-on",params);
				((ProjectBaseActivity)getContext()).getService().addNewBookmark(getData());
			} else {
				FlurryHelper.logEvent("detail-bookmark-off",params);
				((ProjectBaseActivity)getContext()).getService().removeBookmark(getData(),false);
			}
		}
	}

	/**
	 * Opens a chooser with a plain-text share. The display name comes from an optional
	 * behavior_shareName string found by name; getIdentifier returns 0 when it is missing, so
	 * application_name is used. TV and PVR entities link with the EPG URI and
	 * getIdWithPriorityForEpgId, VOD titles with the VOD URI and getId.
	 */
	public void btnShareChanged() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.application_name));

		FlurryHelper.logEvent("detail-share");

		int shareNameId = getResources().getIdentifier("behavior_shareName","string",getContext().getPackageName());
		if (shareNameId<=0) {
			shareNameId = getResources().getIdentifier("application_name","string",getContext().getPackageName());
		}

		String shareName = getResources().getString(shareNameId);
		String movieTitle = getData().title;
		String shareText;
		if (getData().isPvrProgram() || getData().isTVProgram()) {
			String link = getContext().getString(R.string.behavior_shareEpgUri,getData().getIdWithPriorityForEpgId());
			shareText = getContext().getString(R.string.share_epg,shareName,movieTitle,link);
		}else {
			String link = getContext().getString(R.string.behavior_shareVodUri,getData().getId());
			shareText = getContext().getString(R.string.share_vod,shareName, movieTitle, link);
		}

		share.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.application_name));
		share.putExtra(Intent.EXTRA_TEXT, shareText);

		getContext().startActivity(Intent.createChooser(share, getContext().getString(R.string.share_by)));
	}

	/**
	 * Sets the bookmark state from outside without triggering an add or remove.
	 */
	public void setBookmarkEnabled(final boolean enabled) {
		vBtnNoFire = true;
		vBtnBookmark.setChecked(enabled);
		vBtnNoFire = false;
	}

	/**
	 * Sets the reminder state from outside without triggering an add or remove.
	 */
	public void setReminderEnabled(final boolean enabled) {
		vBtnNoFire = true;
		vBtnRemind.setChecked(enabled);
		vBtnNoFire = false;
	}

	/**
	 * Share becomes INVISIBLE and keeps its space, while bookmark and reminder become GONE.
	 */
	public void setButtonsVisibility(boolean enabled) {
		vBtnShare.setVisibility(enabled?VISIBLE:INVISIBLE);
		setBookmarkVisibility(enabled);
		setReminderVisibility(enabled);
	}

	/**
	 * The null check covers calls before the first initTopPart has bound the channel views.
	 */
	public void setChannelInfoVisibility(boolean enabled) {
		if (vTvChannel != null) {
			vTvChannel.setVisibility(enabled?VISIBLE:GONE);
			vTvPlayTimeInfo.setVisibility(enabled?VISIBLE:GONE);
		}
	}

	public void hideMovieImagePanel(boolean hidden) {
		if (vMovieImageColumnPanel != null) {
			vMovieImageColumnPanel.setVisibility(hidden ? GONE : VISIBLE);
		}
	}

	/**
	 * Marks the entity as recorded without firing the listener and copies its PVR id, patterns and
	 * watch position into the current entity; setData must have run first.
	 */
	public void setRecordingsAditonalData(MovieEntity movieEntity) {
		vBtnNoFire = true;
		setRecording(true);
		setRecordBtnVisibility(VISIBLE);

		if (getData()!=null) {
			getData().pvrProgramId = movieEntity.pvrProgramId;
			getData().pvrPatterns = movieEntity.pvrPatterns;
			getData().watchPosition = movieEntity.watchPosition;
		} else {
			 DebugLog.wtf("MovieDetail.setRecordingsAditonalData() - not data available before call this");
		}
		vBtnNoFire = false;
	}

	/**
	 * Copies expiration and watch position into the current entity and redraws the rental
	 * information; a null argument or missing data changes nothing, and errors are logged.
	 */
	public void setAditionalData(MovieEntity movieEntity) {
		try {
		  if ((movieEntity != null) && (getData() != null)) {
				getData().expirationTime = movieEntity.expirationTime;
				getData().watchPosition = movieEntity.watchPosition;

				updateRentalInformation(getData());
			}
		} catch (Exception e) {
			DebugLog.wtf("MovieDetail.setAditionalData failed", e);
		}
	}

	public void setOnPlayButtonClickListener(OnClickListener l) {
		vPlayBtn.setOnClickListener(l);
	}

	public void setOnPlayTrailerButtonClickListener(OnClickListener l) {
		 vBtnPlayTrailer.setOnClickListener(l);
	}

	public View getPlayButtonView() {
		return vPlayBtn;
	}

	public void hidePlayButton() {
		if (vPlayBtn != null) {
			vPlayBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(int dx, int scrollY, int oldX, int oldY) {
		setTopPanelPosition(scrollY);
	}


	/**
	 * Clamps the offset to 0 up to the panel height minus the always-visible part, then sets the
	 * negative top margin. With a 600 px panel and 177 px always visible, a scrollY of 500 becomes
	 * 423 and the margin -423. At either limit it returns early when the margin already matches.
	 */
	private void setTopPanelPosition(int newTopPosition) {
		RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) vTopPartContainer.getLayoutParams();
		if (newTopPosition < 0) {
			newTopPosition = 0;

			// performance optimalization
			if (clp.topMargin == 0) {
				return;
			}
		} else if (newTopPosition > vTopPartContainer.getMeasuredHeight() - mAlwaysVisibleTopPartHeight) {
			newTopPosition = vTopPartContainer.getMeasuredHeight() - mAlwaysVisibleTopPartHeight;
			// performance optimalization
			if (clp.topMargin == -newTopPosition) {
				return;
			}
		}
		setPlayBtnBgrAlpha(newTopPosition);

		clp.topMargin = -newTopPosition;
		vTopPartContainer.setLayoutParams(clp);
	}

	/**
	 * Alpha starts only once the panel has moved past the always-visible height and grows 5 per
	 * pixel, capped at 0xFF: with 70 px always visible, 100 gives 150 and 121 reaches 255. The
	 * background drawable is set the first time it is needed.
	 */
	private void setPlayBtnBgrAlpha(int newPosition) {
		int alpha = (newPosition - mAlwaysVisibleTopPartHeight) * 5;

		if (alpha > 0xFF) {
			alpha = 0xFF;
		} else if (alpha < 0) {
			alpha = 0;
		}

		if (vTopPartContainer.getBackground() == null) {
			vTopPartContainer.setBackgroundResource(R.drawable.shader_detail_text_top);
		}
		vTopPartContainer.getBackground().setAlpha(alpha);
	}

	/**
	 * Null check for top layouts that have no remaining-time view.
	 */
	private void setRentalTime(String text) {
		if (vRentRemainingTime != null) {
			vRentRemainingTime.setText(text);
		}
	}

	private void setRentalTimeVisibility(int visibility) {
		if (vRentRemainingTime != null) {
			vRentRemainingTime.setVisibility(visibility);
		}
}

	/**
	 * Confirming removes the finished recording through the activity service.
	 */
	@Override
	public void onDialogConfirm() {
		((ProjectBaseActivity) getContext()).getService().recordItemRemove(getData());
	}

	/**
	 * Cancelling flips the checkbox back to its state before the user's tap, without firing the
	 * listener.
	 */
	@Override
	public void onDialogCancel() {
		vBtnNoFire = true;
		setRecording(!vBtnRecord.isChecked());
		vBtnNoFire = false;
	}
}
