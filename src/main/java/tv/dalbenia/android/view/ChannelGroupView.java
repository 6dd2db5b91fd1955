/*
 * Renders a card summarising one channel list: its name, its channel count, an edit or reorder
 * button and a single row of channel logos. setData stores the list and wires both the card and
 * the button to open ChannelsGroupEditFragment for the list key, then setChannels rebuilds the
 * logo row. Logo count and size come from the display width minus the card's padding and margins,
 * so the row fills that width exactly with 10 dp gaps.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.utils.UIUtils;

import java.util.LinkedList;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.ChannelList;
import tv.dalbenia.android.api.model.ChannelListsNumbers;
import tv.dalbenia.android.api.model.Pair;
import tv.dalbenia.android.fragments.ChannelsGroupEditFragment;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ImageLoaderService;

/**
 * View that renders summary about channels lists / groups
 *
 */
public class ChannelGroupView extends LinearLayout {
    private TextView vChannelGroupName;
    private TextView vChannelsCount;
    private TextView vChannelsEditBtn;
    private ImageView vUserListIcon;
    private LinearLayout vChannelsConationer;

    private ChannelList mChannels;

    public ChannelGroupView(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ChannelGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChannelGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // In the layout editor the child lookups are skipped, leaving the view fields null.
        if (isInEditMode()) {
            return;
        }

        vChannelGroupName = (TextView) findViewById(R.id.title);
        vChannelsCount = (TextView) findViewById(R.id.totalCount);
        vChannelsEditBtn = (TextView) findViewById(R.id.edit);
        vUserListIcon = (ImageView) findViewById(R.id.user_list_icon);
        vChannelsConationer = (LinearLayout) findViewById(R.id.channelsContainer);
    }

    /**
     * Initiates View with data.
     */
    public void setData(final String key, ChannelList channels) {
        vChannelGroupName.setText(ChannelListsNumbers.getListName(getContext(), key));

        mChannels = channels;

        // The listener builds a new bundle on each tap, holding the list key and its display name
        // as the title.
        OnClickListener onItemClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryHelper.logEvent("settings-channels-group-tapped");
                Bundle bundle = new Bundle();
                bundle.putString("groupName", key);
                bundle.putString("title_bundle_key", ChannelListsNumbers.getListName(getContext(), key));
                ((MainActivity) getContext()).addFragment(R.id.root_container, ChannelsGroupEditFragment.class, bundle, true);
            }
        };
        setOnClickListener(onItemClick);
        vChannelsEditBtn.setOnClickListener(onItemClick);

        // User lists show an icon and an edit label, and other lists show a reorder label; both
        // open the same editor.
        if (channels.isUserList()) {
            vUserListIcon.setVisibility(View.VISIBLE);
            vChannelsEditBtn.setText(getResources().getString(R.string.edit));
        } else {
            vUserListIcon.setVisibility(View.GONE);
            vChannelsEditBtn.setText(getResources().getString(R.string.reorder));
        }
        setChannels();
    }

    private void setChannels() {
        // Existing logos are cleared so that repeated setData calls do not stack rows.
        vChannelsConationer.removeAllViews();
        if (mChannels != null && mChannels.size() > 0) {
            vChannelsCount.setVisibility(View.VISIBLE);
            // The count shows the full list size even when fewer logos fit.
            vChannelsCount.setText(mChannels.size() + "");
            int count = 0;
            int maxChannels = getMaxChannelsCount();
            int channelLogoSize = getChannelLogoSize(maxChannels);
            for (Pair channelP : mChannels) {
                final String channel = channelP.getKey();
                Channel channelObj = SL.get(getContext(), ChannelInfoService.class).getChannel(channel);
                // Inflated against this LinearLayout without attaching, so its layout params are
                // LinearLayout params that the cast below accepts.
                ImageView logo = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.channel_logo, this, false);
                LayoutParams layoutParams = (LayoutParams) logo.getLayoutParams();
                layoutParams.height = channelLogoSize;
                layoutParams.width = channelLogoSize;
                if (channelObj != null && !TextUtils.isEmpty(channelObj.logoURL) ) {
                    SL.get(getContext(), ImageLoaderService.class).displayImage(channelObj.logoURL, logo);
                } else {
                    logo.setImageResource(R.drawable.placeholder_channel);
                }
                vChannelsConationer.addView(logo);
                count ++;
                // Stops after as many logos as fit, so the remaining channels are not shown.
                if (count >= maxChannels) { // max logos for max width
                    return;
                }
            }
        } else {
            vChannelsCount.setVisibility(View.GONE);
        }
    }

    private int getMaxChannelsCount() {
        float contentAreaWidth = getContentLayoutWidth();
        float logoWidth = getResources().getDimension(R.dimen.channel_lists_logo_size) + UIUtils.convertDpToPixel(10, getContext());
        // Each slot counts the logo dimension plus a 10 dp gap, e.g. 1000 px of content with 100
        // px logos and 10 px gaps gives floor(1000 / 110) = 9 logos.
        int maxImagesInRow = (int) Math.floor(contentAreaWidth / logoWidth);
        return maxImagesInRow;
    }

    private int getChannelLogoSize(int imagesCount) {
        float spaceWidth = UIUtils.convertDpToPixel(10, getContext());
        float contentWidth = getContentLayoutWidth();
        // Solves for n logos plus n - 1 gaps filling the width: with 1000 px, n = 5 and 10 px gaps
        // this gives 200 - 10 + 2 = 192 px, and 5 * 192 + 4 * 10 = 1000.
        float logoWidth = contentWidth / imagesCount - spaceWidth + (spaceWidth / imagesCount);
        return (int) logoWidth;
    }

    private float getContentLayoutWidth() {
        // Display width less twice the card content padding and twice the big card margin.
        return UIUtils.getDisplayWidth(getContext()) - (getResources().getDimension(R.dimen.channels_card_content_padding) * 2) - (getResources().getDimension(R.dimen.channels_card_margin_big) * 2);
    }

    private ChannelList getRecetChannels() {
        // Builds a list of the recent channel keys, each paired with its 1-based place in the
        // stored order.
        LinkedList<String> keys = SL.get(getContext(), AppSettingsService.class).getRecentChannelsOrder();
        ChannelList channelList = new ChannelList();
        for (int i = 0; i < keys.size(); i ++) {
            String key = keys.get(i);
            channelList.add(new Pair(key, i + 1));
        }
        return channelList;
    }
}
