/*
 * Caches the purchased channels from DbService in a map keyed by channel key. It loads them lazily
 * on the first lookup or eagerly through preloadChannels, and allows in-memory additions. Locked
 * channels are read from the database on every call.
 */
package tv.dalbenia.android.services;

import android.content.Context;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.interfaces.IService;

import java.util.ArrayList;
import java.util.Map;

import tv.dalbenia.android.model.Channel;

public class ChannelInfoService implements IService {

    Context mContext;

    private Map<String, Channel> mChannels;

    public ChannelInfoService(Context context) {
        mContext = context;
    }

    /**
     * Replaces the whole map with a fresh read each time it is called, whether or not one was
     * loaded before.
     */
    public void preloadChannels() {
        DbService dbService = SL.get(mContext, DbService.class);
        mChannels = dbService.getPurchasedChannelsMap();
    }

    public Channel getChannel(String channelKey) {
        if (mChannels == null) {
            // Checked again under the lock so that threads that all saw null before entering load
            // the map only once.
            synchronized (this) {
                if (mChannels == null) {
                    preloadChannels();
                }
            }
        }

        return mChannels.get(channelKey);
    }

    public Map<String, Channel> getAllChannels() {
        if (mChannels == null) {
            synchronized (this) {
                if (mChannels == null) {
                    preloadChannels();
                }
            }
        }

        return mChannels;
    }

    public ArrayList<String> getLockedChannels() {
        return SL.get(mContext, DbService.class).getLockedChannels();
    }

    /**
     * Loads the channels first if they have not been loaded yet. The entry is only in memory and
     * is lost when preloadChannels runs again.
     */
    public void manualAdd(String channelKey, Channel new_channel) {
        getAllChannels().put(channelKey, new_channel);

    }

}
