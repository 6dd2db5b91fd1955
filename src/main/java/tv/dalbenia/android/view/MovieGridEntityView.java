/*
 * Renders one movie entity as a grid cell. The subviews found after inflation are filled by
 * setData with a title, a subtitle of genres or channel name, a cover image or lock icon, and a
 * paused marker. Any exception during binding is logged rather than thrown.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.MovieEntity;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ImageLoaderService;
import tv.dalbenia.android.util.DateTimeUtil;

public class MovieGridEntityView extends LinearLayout {

    private ImageView vCoverImage;
    private ImageView vPausedImage;
    private MovieEntity mMovieEntity;
    private TextView vTitle;
    private TextView vSubtitle;
    private TextView vStartTime;
    /**
     * Static, so every instance shares the separator set by the latest inflation.
     */
    private static String mSeparator;

    public MovieGridEntityView (Context pContext) {
        super(pContext);
    }


    public MovieGridEntityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MovieGridEntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Skipped in edit mode, so in a layout preview the subviews stay null.
        if (!isInEditMode()) {
            vCoverImage = (ImageView) findViewById(R.id.imageViewCover);
            vPausedImage = (ImageView) findViewById(R.id.imageViewPaused);
            vTitle = (TextView) findViewById(R.id.textTitle);
            vSubtitle = (TextView) findViewById(R.id.textSubtitle);
            mSeparator = " " + getContext().getString(R.string.separator) + " ";
        }
    }

    public void setData(MovieEntity movieEntity) {
        mMovieEntity = movieEntity;
        try {
            // Cleared first so that, when setData is called again, no text from the previous
            // entity remains where neither genres nor a channel apply.
            vSubtitle.setText("");
            Channel channelInfo = null;
            // Channel entries show no subtitle; their channel name becomes the title instead.
            vSubtitle.setVisibility(MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(movieEntity.type)?View.GONE:View.VISIBLE);
            if (movieEntity.genres != null && movieEntity.genres.length > 0) {
                // Genres {"Drama", "Comedy"} give "Drama, Comedy".
                vSubtitle.setText(TextUtils.join(", ", movieEntity.genres));
            }
            // A channel key overrides the genres; a key with no matching channel leaves the
            // subtitle empty.
            if(!TextUtils.isEmpty(movieEntity.channelKey)) {
                channelInfo = SL.get(getContext(), ChannelInfoService.class).getChannel(movieEntity.channelKey);
                vSubtitle.setText(channelInfo != null ? channelInfo.name : "");
            }

            if (vStartTime == null) {
                // onFinishInflate never looks up a start time view
            } else if ((MovieEntity.TYPE_EPG.equalsIgnoreCase(movieEntity.getEntityType()) || MovieEntity.TYPE_NPVR.equalsIgnoreCase(movieEntity.getEntityType())) && movieEntity.startTimestamp != null) {
                vStartTime.setText(DateTimeUtil.getRelativeDate(getContext(), movieEntity.startTimestamp));
                vStartTime.setVisibility(View.VISIBLE);
            } else {
                vStartTime.setVisibility(View.GONE);
            }

            // Locked non-channel entries hide their real title; a channel entry whose info was not
            // found falls through to the plain title.
            if (movieEntity.isFromLockedChannel() && !MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(movieEntity.type)) {
                vTitle.setText(getResources().getString(R.string.pc_locked));
            } else if (MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(movieEntity.type) && channelInfo != null) {
                vTitle.setText(channelInfo.name);
            } else {
                // A title "X" with year 1999 shows "X (1999)".
                if(movieEntity.year != null && movieEntity.year != 0) {
                	// show more precise info about movie if year is different from 0
                	vTitle.setText(movieEntity.title+ " ("+movieEntity.year+")");
                } else {
                	vTitle.setText(movieEntity.title);
                }
            }

            boolean activeText = true;

            // Same lock test as for the title, so locked entries show the lock drawable instead of
            // loading the cover.
            if (movieEntity.isFromLockedChannel() && !MovieEntity.TYPE_CHANNEL.equalsIgnoreCase(mMovieEntity.type)) {
                vCoverImage.setImageResource(R.drawable.ic_lock_grid);
                vCoverImage.setVisibility(VISIBLE);
            } else {
                SL.get(getContext(), ImageLoaderService.class).displayImage(movieEntity.coverImage, vCoverImage);
            }

            if (activeText) {
                vTitle.setTextColor(getContext().getResources().getColor(R.color.text_color_black));
                vSubtitle.setTextColor(getContext().getResources().getColor(R.color.text_color_gray_lighter));
                if (vStartTime != null) vStartTime.setTextColor(getContext().getResources().getColor(R.color.text_color_gray_lighter));

            } else {
                vTitle.setTextColor(getContext().getResources().getColor(R.color.text_color_gray_dark));
                vSubtitle.setTextColor(getContext().getResources().getColor(R.color.text_color_gray_dark));
                if (vStartTime != null) vStartTime.setTextColor(getContext().getResources().getColor(R.color.text_color_gray_dark));
            }

            // no "pause" image for movies from locked channels
            if (movieEntity.isFromLockedChannel()) {
                vPausedImage.setVisibility(GONE);
            } else {
                // The marker appears only when a stored watch position above 0 exists.
                vPausedImage.setVisibility(movieEntity.watchPosition > 0 ? VISIBLE : GONE);
            }
        } catch (Exception ex) {
            DebugLog.wtf("Unknown error in Moview rendering", ex);
        }
    }

    /**
     * Returns the entity from the last setData call, or null before any call.
     */
    public MovieEntity getData(){
        return mMovieEntity;
    }
}
