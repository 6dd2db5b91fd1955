/*
 * Shows channel keys as rows of the layout given to the constructor and marks the row whose key
 * matches the current channel key, ignoring case. The root view of the row decides the binding: a
 * RemoteChannelItem gets setData, and any other root is cast to ChannelTvItem and gets loadData.
 */
package tv.dalbenia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import tv.dalbenia.android.view.ChannelTvItem;
import tv.dalbenia.android.view.RemoteChannelItem;

/**
 * Binds channel keys to RemoteChannelItem (remote_channel_item) or ChannelTvItem
 * (list_item_epg_channel) rows and marks the row of the current channel.
 */
public class ChannelsAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Kept by reference, not copied; setData swaps it and refreshes, while getCount and getView
     * read it directly.
     */
    private List<String> mData;
    private final int mLayoutResId;
    private String mCurrentChannelKey;

    public ChannelsAdapter(Context context, List<String> channelKeys, int layoutResId) {
        mContext = context;
        mData = channelKeys;
        mLayoutResId = layoutResId;
    }

    public void setData(List<String> channelKeys) {
        mData = channelKeys;
        notifyDataSetChanged();
    }

    /**
     * Only stores the key; rows already drawn keep their old mark until the list binds them again,
     * for example after notifyDataSetChanged.
     */
    public void setCurrentChannelKey(String channelKey) {
        mCurrentChannelKey = channelKey;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a key across setData.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(mLayoutResId, viewGroup, false);
        }
        final String key = mData.get(position);
        // Binding resets the row background, which clears a mark left from an earlier current row.
        final boolean current = key != null && key.equalsIgnoreCase(mCurrentChannelKey);
        if (v instanceof RemoteChannelItem) {
            ((RemoteChannelItem) v).setData(key, position);
            if (current) {
                ((RemoteChannelItem) v).setPressed();
            }
        } else {
            ((ChannelTvItem) v).loadData(key, position);
            if (current) {
                ((ChannelTvItem) v).setPressed();
            }
        }
        return v;
    }
}
