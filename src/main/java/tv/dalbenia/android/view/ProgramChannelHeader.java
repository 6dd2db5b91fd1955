/*
 * Shows the channel header cell of the TV guide. It holds a logo and a name looked up after
 * inflation, an even or odd background, and a channel key and hidden flag that callers store and
 * read back. Once inflated, the view makes itself focusable and enabled.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.ImageLoaderService;

/**
 * TV Guide view - Channel header
 *
 */
public class ProgramChannelHeader extends LinearLayout {

    /** Channel logo **/
    private ImageView vChannelImage;

    /** Channel name **/
    private TextView vChannelName;

    /** EPG id **/
    private Integer mEpgId;
    
    /** Channel key **/
    private String mChannelKey;

     /** Channel hidden **/
    private boolean channelHidden = false;

    public ProgramChannelHeader(Context context) {
        super(context);
    }

    public ProgramChannelHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramChannelHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onFinishInflate() {
        vChannelImage = (ImageView) findViewById(R.id.epgChannelogo);
        vChannelName = (TextView) findViewById(R.id.epgChannelHeaderName);
        // Making the header focusable and enabled lets the header itself take focus, not only its
        // children.
        setFocusable(true);
        setEnabled(true);
    }

    public void setChannelName(String name) {
        // If the layout has no name view, the call does nothing.
        if (vChannelName != null) {
            vChannelName.setVisibility(View.VISIBLE);
            vChannelName.setText(name);
        }
    }

    public void setChannelKey(String chanelKey) {
        mChannelKey = chanelKey;
    }    
    
    public void setChannelLogo(String path) {
        // A null or empty path gets the bundled placeholder. Any other path is loaded through the
        // ImageLoaderService obtained from SL.
        if (TextUtils.isEmpty(path)) {
            vChannelImage.setImageResource(R.drawable.placeholder_channel);
        } else {
            ImageLoaderService imgService = SL.get(getContext(), ImageLoaderService.class);
            imgService.displayImage(path, vChannelImage);
        }
        // The logo is made visible in both branches.
        vChannelImage.setVisibility(View.VISIBLE);
    }

    /**
     * Callers alternate the flag per row to get the striped even and odd backgrounds.
     */
    public void setEven(boolean isEven) {
        setBackgroundResource(isEven ? R.drawable.tv_channel_bg_even : R.drawable.tv_channel_bg_odd);
    }

    public Integer getEpgId() {
        return mEpgId;
    }

    public String getChannelKey() {
        return mChannelKey;
    }    
    
    /**
     * The flag is only stored and reported back; nothing in this view changes its look from it.
     */
    public void setChannelHidden(boolean channelHidden) {
        this.channelHidden = channelHidden;
    }

    public boolean getChannelHidden() {
        return channelHidden;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
