/*
 * Renders one grid tile for a MovieEntity: a title, up to two subtitle lines or a rating bar,
 * recording and paused markers, a lock overlay and a cover image. onFinishInflate binds the child
 * views once. Each setData call stores the entity and subtitle mode, then runs the title,
 * subtitle, recording and cover steps in that order against those stored fields. The subtitle mode
 * selects a renderer, and the view's own id picks the landscape layout and the image crop. Channel
 * names, parental flags and playability come from ChannelInfoService, and the current programme
 * for channel tiles from DbService.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.DbService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.util.DateTimeUtil;

public class GridItemView extends RelativeLayout {

    /**
     * item grid subtitle
     */
    public static final int SUBTITLE_NONE = 0;
    public static final int SUBTITLE_EPG = 1;
    /**
     * SUBTITLE_TIME_TO has no branch in setItemSubtitle, so it shows no subtitle, the same as
     * SUBTITLE_NONE.
     */
    public static final int SUBTITLE_TIME_TO = 2;
    public static final int SUBTITLE_TIME_FROM = 3;
    public static final int SUBTITLE_VOD = 4;
    public static final int SUBTITLE_RATINGS = 5;
    /**
     * Lets the entity choose between VOD, programme and channel rendering, see setSubtitleByType.
     */
    public static final int SUBTITLE_BY_TYPE = 6;

    /**
     * Entity of the latest setData call; every private renderer reads it, so they must only run
     * after it is set.
     */
    private MovieEntity mMovieEntity;
    private int mSubtitleType;

    private ImageView vCoverImage;
    private ImageView vPausedImage;
    private TextView vTitle;
    private TextView vSubtitle;
    private TextView vSecSubtitle;
    private RatingBar vRatingBar;
    private ViewGroup vGridInfoBottom;

    private View vRecIcon;
    private ImageView vLockedIcon;

    public GridItemView(final Context context) {
        super(context);
    }

    public GridItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        // Lookups are skipped in the layout editor, leaving the fields null. Most renderers
        // null-check their view, but setTitle and setCoverImage do not, so the title, cover,
        // paused and locked ids must exist in any layout using this class.
        if (!isInEditMode()) {
            vCoverImage = (ImageView) findViewById(R.id.imageViewCover);
            vPausedImage = (ImageView) findViewById(R.id.imageViewPaused);
            vTitle = (TextView) findViewById(R.id.textTitle);
            vSubtitle = (TextView) findViewById(R.id.textSubtitle);
            vSecSubtitle = (TextView) findViewById(R.id.textSecSubtitle);
            vRatingBar = (RatingBar) findViewById(R.id.itemRatingbar);
            vGridInfoBottom = (ViewGroup) findViewById(R.id.grid_info_bottom);
            vRecIcon = findViewById(R.id.recIcon);
            vLockedIcon = (ImageView) findViewById(R.id.itemLocked);
        }
    }

    public void setData(final MovieEntity movieEntity, final int subtitleType, final boolean showTypeIcon) {

        mMovieEntity = movieEntity;
        mSubtitleType = subtitleType;

        setGridInfoBottomVisibility(true);

        // An exception in one step is logged and skips the remaining steps, leaving those parts of
        // the tile as they were before this call.
        try {


            setTitle();

            setItemSubtitle();

            setRecordingItem();

            setCoverImage();

        } catch (Exception ex) {
            DebugLog.wtf("Unknown error in Moview rendering", ex);
        }
    }

    private void setRecordingItem() {
        if (vRecIcon != null) {
            // The recording icon shows only for PVR programmes; layouts without recIcon skip this
            // step.
            if (mMovieEntity.isPvrProgram()) {
                vRecIcon.setVisibility(View.VISIBLE);
            } else {
                vRecIcon.setVisibility(View.GONE);
            }
        }
    }

    private void setItemSubtitle() {

        // Both lines are hidden first so that a mode filling only one line, or none, does not
        // leave text from the previous entity.
        if (vSubtitle != null) {
            vSubtitle.setVisibility(View.GONE);
        }

        if (vSecSubtitle != null) {
            vSecSubtitle.setVisibility(View.GONE);
        }

        // od subtitle druh podla kludov
        switch (mSubtitleType) {
            case SUBTITLE_EPG:
                setSubtitleEpg();
                break;

            case SUBTITLE_TIME_FROM:
                setSubtitleTimeFrom();
                break;

            case SUBTITLE_VOD:
                setSubtitleVod();
                break;

            case SUBTITLE_RATINGS:
                setSubtitleRating();
                break;

            case SUBTITLE_BY_TYPE:
                setSubtitleByType();
                break;

            case SUBTITLE_NONE:
            default:
                break;

        }
    }

    private void setSubtitleRating() {
        if (vRatingBar != null) {
            if (mMovieEntity.rating != null) {
                // Ratings are halved for the bar, e.g. a rating of 7 shows 3.5 stars; a null
                // rating hides the bar.
                vRatingBar.setRating(mMovieEntity.rating / 2.0F);
                vRatingBar.setVisibility(View.VISIBLE);

            } else {
                vRatingBar.setVisibility(View.GONE);
            }
        }
    }

    private void setSubtitleTimeFrom() {
        setSecSubtitle(getLongDate());
    }

    private void setSubtitleEpg() {
        // Landscape tiles get one line: the upper-cased channel name, a comma and the short date;
        // without a channel name only the date is shown, and if that is also null the line is
        // hidden.
        if (getId() == R.id.item_grid_landscape) {
            // pozeram na programTv index, mam zobrazit pre izku nazov kanala a vedla skratku casu..
            final String channelName = getChannelName();
            setSubtitle(channelName != null ? channelName.toUpperCase() + ", " + getShortDate() : getShortDate());

        } else {
            // start cas a name kanala..
            setSecSubtitle(getStartTime());
            // Other tiles put the relative start time on the second line and the channel name on
            // the first; either is hidden when null.
            setSubtitle(getChannelName());
        }
    }

    private void setSubtitleVod() {

        // Years that are null, zero or negative hide the line instead of being printed.
        if (mMovieEntity.year != null && mMovieEntity.year > 0) {
            setSubtitle(mMovieEntity.year + "");
        } else {
            setSubtitle(null);
        }

        setSecSubtitle(mMovieEntity.getGenresAsText(getContext()));
    }

    private void setSubtitleChannel()
    {
        // Channel tiles show what is on now: the programme currently playing on this entity's
        // channelKey; with no such programme both lines stay hidden.
        MovieEntity currentlyPlayingProgram = SL.get(getContext(), DbService.class).getCurrentlyPlayingProgram(mMovieEntity.channelKey);

        if (currentlyPlayingProgram != null) {
            // The start-to-end range needs both timestamps, each formatted by
            // DateTimeUtil.formatTime; otherwise the first line stays hidden.
            if (currentlyPlayingProgram.startTimestamp != null && currentlyPlayingProgram.endTimestamp != null) {
                setSubtitle(getTime(currentlyPlayingProgram.startTimestamp) + " - " + getTime(currentlyPlayingProgram.endTimestamp));
            }

            // If device should hide parental controlled channels and we are in that situation and this channel is which we are going to show
            // don't show program name, just Locked text instead
            boolean hideProgramNamesFlag = SL.get(getContext(), AppSettingsService.class).isParentalLockLocked();
            Channel channel = SL.get(getContext(), ChannelInfoService.class).getChannel(currentlyPlayingProgram.channelKey);
            // The title is masked only while the parental lock is locked and the channel is found
            // and marked for parental control; a programme without a title leaves the second line
            // hidden.
            boolean showLockedInsteadProgramName = hideProgramNamesFlag && channel != null && channel.parentalControl == true;
            if (showLockedInsteadProgramName) {
                setSecSubtitle(getResources().getString(R.string.pc_locked));

            } else {
                if (currentlyPlayingProgram.title != null) {
                    setSecSubtitle(currentlyPlayingProgram.title);
                }
            }
        }
    }

    private String getTime(long timestamp) {
        return DateTimeUtil.formatTime(getContext(), timestamp);
    }


    private void setSubtitleByType() {
        // The checks run in order, so an entity that is VOD renders as VOD even if a later check
        // would also match; an entity matching none keeps both lines hidden.
        if (mMovieEntity.isVod()) {

            setSubtitleVod();

        } else if (mMovieEntity.isEpg() || mMovieEntity.isPvrProgram() || mMovieEntity.isOpvr()) {

            setSubtitleEpg();

        } else if (mMovieEntity.isChannel()) {

            setSubtitleChannel();
        }
    }

    private void setSubtitle(final String text) {
        if (vSubtitle != null) {
            // A null text hides the line rather than clearing it, while an empty string still
            // shows an empty line; setSecSubtitle follows the same rule.
            if (text != null) {
                vSubtitle.setText(text);
                vSubtitle.setVisibility(View.VISIBLE);
            } else {
                vSubtitle.setVisibility(View.GONE);
            }
        }
    }

    private void setSecSubtitle(final String text) {
        if (vSecSubtitle != null) {
            if (text != null) {
                vSecSubtitle.setText(text);
                vSecSubtitle.setVisibility(View.VISIBLE);
            } else {
                vSecSubtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set movie name
     */
    private void setTitle() {
        // Content from a locked channel is masked with the locked text, except entries whose type
        // is the channel type, which keep their own title.
        if (mMovieEntity.isFromLockedChannel() && !MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(mMovieEntity.type)) {
            vTitle.setText(getResources().getString(R.string.pc_locked));

        } else {
            vTitle.setText(mMovieEntity.title);
        }

        // The colour marks playability: color_white_to_black when the entity can play on this
        // device with its channel, as looked up by channelKey, otherwise color_gray_to_black.
        if (mMovieEntity.isPlayableOnThisDevice(SL.get(getContext(), ChannelInfoService.class).getChannel(mMovieEntity.channelKey))) {
           vTitle.setTextColor(getContext().getResources().getColorStateList(R.color.color_white_to_black));
       } else {
           vTitle.setTextColor(getContext().getResources().getColorStateList(R.color.color_gray_to_black));
       }
    }

    private String getStartTime() {
        // Each date helper returns null for a missing, zero or negative start timestamp, which
        // makes the caller hide its line; they differ only in the DateTimeUtil format applied.
        return (mMovieEntity.startTimestamp != null && mMovieEntity.startTimestamp > 0) ? DateTimeUtil.getRelativeDate(getContext(), mMovieEntity.startTimestamp) : null;
    }

    private String getShortDate() {
        return (mMovieEntity.startTimestamp != null && mMovieEntity.startTimestamp > 0) ? DateTimeUtil.toDateWithoutYear(getContext(), mMovieEntity.startTimestamp) : null;
    }

    /**
     * Long relative date of the start time
     */
    private String getLongDate() {
        return (mMovieEntity.startTimestamp != null && mMovieEntity.startTimestamp > 0) ? DateTimeUtil.getRelativeLongDate(getContext(), mMovieEntity.startTimestamp) : null;
    }

    private String getChannelName() {

        String channelName = null;

        // The entity's own channelName wins; otherwise the name is looked up by channelKey, and
        // null comes back if neither yields a non-empty name.
        if (!TextUtils.isEmpty(mMovieEntity.channelName)) {
            channelName = mMovieEntity.channelName;

        } else  if (!TextUtils.isEmpty(mMovieEntity.channelKey)) {

            // only the channel key is known, look the name up
            final ChannelInfoService channelsMapService = SL.get(getContext(), ChannelInfoService.class);
            Channel channel = channelsMapService.getChannel(mMovieEntity.channelKey);
            if (channel != null && !TextUtils.isEmpty(channel.name)) {
                channelName = channel.name;
            }
        }

        return channelName;
    }

    private void setGridInfoBottomVisibility(final boolean visibility) {
        if (this.vGridInfoBottom != null) {
            // INVISIBLE rather than GONE keeps the area's space in the layout; setData always
            // passes true.
            this.vGridInfoBottom.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Set movie cover image
     */
    private void setCoverImage() {
        // Locked non-channel items get a black cover with the lock icon and no paused marker; the
        // black image set below replaces the placeholder set here.
        if (mMovieEntity.isFromLockedChannel() && !mMovieEntity.isChannel()) {
            vCoverImage.setImageResource(R.drawable.placeholder);
            vLockedIcon.setVisibility(View.VISIBLE);

            vCoverImage.setBackgroundResource(R.color.color_black);
            vCoverImage.setImageResource(R.color.color_black);

            vPausedImage.setVisibility(View.GONE);
        } else {
            vLockedIcon.setVisibility(View.GONE);

            ViewGroup.LayoutParams params = vCoverImage.getLayoutParams();
            // Channel logos use the channel crop and wrap their width; everything else fills the
            // width, with the crop chosen by this view's id: portrait for item_grid and
            // item_grid_enlarged, landscape for item_grid_landscape, none otherwise.
            if (mMovieEntity.isChannel()) {
                SL.get(getContext(), ImageLoaderService.class).displayImage(mMovieEntity.coverImage, vCoverImage, ImageLoaderService.CHANNEL_CROP);
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                if (getId() == R.id.item_grid_enlarged || (getId() == R.id.item_grid)) {
                    SL.get(getContext(), ImageLoaderService.class).displayImage(mMovieEntity.coverImage, vCoverImage, ImageLoaderService.PORTRAIT_CROP);

                } else if (getId() == R.id.item_grid_landscape) {
                    SL.get(getContext(), ImageLoaderService.class).displayImage(mMovieEntity.coverImage, vCoverImage, ImageLoaderService.LANDSCAPE_CROP);

                } else {
                    SL.get(getContext(), ImageLoaderService.class).displayImage(mMovieEntity.coverImage, vCoverImage, ImageLoaderService.NO_CROP);
                }
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // A positive watchPosition marks the item as partly watched and shows the paused
            // overlay.
            vPausedImage.setVisibility(mMovieEntity.watchPosition > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns null until setData has been called.
     */
    public MovieEntity getData() {
        return mMovieEntity;
    }
}
