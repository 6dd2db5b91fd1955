/*
 * Keeps every channel list of the user in one LinkedHashMap keyed by a prefixed list name, for
 * example "user::" plus a name; insertion order is list order. The numbers constructor groups
 * lists by prefix and orders them all lists, then predefined, then user lists sorted by key. Other
 * methods add, rename, import or prune lists, drop channels that are DVB or unknown to
 * ChannelInfoService, and write everything back as JSON. List names for display come from string
 * resources or AppSettingsService.
 */
package tv.dalbenia.android.api.model;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.inmite.android.fw.SL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dalbenia.android.R;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;

public class ChannelListsNumbers {

    private static final boolean IGNORE_RADIO_STATIONS = true;

    /**
     * Jackson-bound holder for the listUserChannelNumbers map that the second constructor takes;
     * unknown JSON properties are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ListUserChannelNumbersModel
    {
        private LinkedHashMap<String, Map<String, Integer>> listUserChannelNumbers;

        public LinkedHashMap<String, Map<String, Integer>> getListUserChannelNumbers() {
            return listUserChannelNumbers;
        }
    }

    /**
     * Public and mutable. A list put under an existing key keeps its old place in the order, and a
     * new key goes to the end.
     */
    public LinkedHashMap<String, ChannelList> channelLists = null;

    public static final String ALL_CHANNELS = ChannelList.PREFIX_ALL + "TV";
    public static final String ALL_RADIOS = ChannelList.PREFIX_ALL + "RADIO";

    public ChannelListsNumbers() {
        channelLists = new LinkedHashMap<>();

    }

    /**
     * Keys whose prefix is none of the three known ones are dropped. The prefix comparison ignores
     * case, but each ChannelList receives the prefix exactly as written.
     */
    public ChannelListsNumbers(LinkedHashMap<String, Map<String, Integer>> numbers) {
        Iterator<Map.Entry<String, Map<String, Integer>>> it = numbers.entrySet().iterator();
        channelLists = new LinkedHashMap<String, ChannelList>();

        LinkedHashMap<String, ChannelList> listsAll = new LinkedHashMap<String, ChannelList>();

        LinkedHashMap<String, ChannelList> listsPredefined = new LinkedHashMap<String, ChannelList>();

        LinkedHashMap<String, ChannelList> listsUser = new LinkedHashMap<String, ChannelList>();

        while (it.hasNext()) {
            Map.Entry<String, LinkedHashMap<String, Integer>> channelList = (Map.Entry) it.next();
            // A key without "::" gives its first character as prefix, which matches nothing.
            String prefix = getListPrefix(channelList.getKey());

            if (ChannelList.PREFIX_ALL.equalsIgnoreCase(prefix)) {
                listsAll.put(channelList.getKey(), new ChannelList(channelList.getValue(), prefix));

            } else if (ChannelList.PREFIX_PREDEFINED.equalsIgnoreCase(prefix)) {
                listsPredefined.put(channelList.getKey(), new ChannelList(channelList.getValue(), prefix));

            } else if (ChannelList.PREFIX_USER.equalsIgnoreCase(prefix)) {
                listsUser.put(channelList.getKey(), new ChannelList(channelList.getValue(), prefix));
            }

        }

        channelLists.putAll(listsAll);
        channelLists.putAll(listsPredefined);
        // TreeMap orders user lists by case-sensitive String order of their full keys.
        channelLists.putAll(new TreeMap<String, ChannelList>(listsUser)); // Sort user lists
    }

    /**
     * Examples: "user::Sport" gives "Sport"; "predefined::5" gives the settings name for "5" if
     * there is one, otherwise "5"; a name without "::" is returned unchanged.
     */
    public static String getListName(Context context, String name) {
        String listName = name;

        if (ALL_CHANNELS.equals(listName)) {
            listName = context.getResources().getString(R.string.channels_title_all_tv_channels);
        } else if (ALL_RADIOS.equals(listName)) {
            listName = context.getResources().getString(R.string.channels_title_all_radio_channels);
        } else if (ChannelList.PREFIX_PREDEFINED.equals(getListPrefix(listName))) {
            if (SL.get(context, AppSettingsService.class).getChannelsCategoryName(
                    removePrefix(listName)) != null) {
                listName = SL.get(context, AppSettingsService.class).getChannelsCategoryName(
                        removePrefix(listName));
            } else {
                listName = removePrefix(listName);
            }
        } else if (listName.contains("::")) {
            listName = removePrefix(listName);
        }


        return listName;
    }

    /**
     * Returns the text after the first "::". Callers pass prefixed names, because without "::" the
     * first character is cut off.
     */
    public static String removePrefix(String listName) {
        return listName.substring(listName.indexOf("::") + 2);
    }

    private static String getListPrefix(String listName) {
        return listName.substring(0, listName.indexOf("::") + 2);
    }

    /**
     * The key must be present, since getByKey returns null for a missing key.
     */
    public boolean isUsetList(String key) {
        return (ChannelList.PREFIX_USER.equals(getByKey(key).getListPrefix()));
    }

    public int getCount() {
        return channelLists.size();
    }

    public ChannelList getByKey(String key) {
        return channelLists != null ? channelLists.get(key) : null;
    }

    /**
     * Builds {"listUserChannelNumbers": {listKey: {channelKey: number}}}, the shape
     * ListUserChannelNumbersModel reads back.
     */
    public String getListUserChannelNumbersString() throws JSONException {
        JSONObject jsonListUserChannelNumbers = new JSONObject();
        Iterator<Map.Entry<String, ChannelList>> it = channelLists.entrySet().iterator();
        JSONObject jsonChannelLists = new JSONObject();

        while (it.hasNext()) {
            Map.Entry<String, ChannelList> channelList = it.next();

            String key = channelList.getKey();
            ChannelList value = channelList.getValue();

            JSONObject channels = value.getListUserChannelNumbersString();
            jsonChannelLists.put(key, channels);
        }
        jsonListUserChannelNumbers.put("listUserChannelNumbers", jsonChannelLists);
        return jsonListUserChannelNumbers.toString();
    }

    /**
     * Each new group becomes a user list with its channels numbered 1, 2, 3 in the given order and
     * is appended to the end of the order.
     */
    public void importFavChannelLists(LinkedHashMap<String, List<String>> favoriteChannelsGroup) {

        Set<String> favoritesGroups = favoriteChannelsGroup.keySet();

        for (String favorite : favoritesGroups) {

            if (!channelLists.containsKey(ChannelList.PREFIX_USER + favorite)) { // neimportovat kategorie,
                // ktere uz
                // existuju
                ChannelList uList = new ChannelList(ChannelList.PREFIX_USER);
                int i = 1;
                for (String channel : favoriteChannelsGroup.get(favorite)) {
                    uList.add(new Pair(channel, i++));
                }
                channelLists.put(ChannelList.PREFIX_USER + favorite, uList);
            }
        }
    }

    /**
     * By the parentheses, ALL_RADIOS is always excluded, while ALL_CHANNELS is excluded only when
     * ignoreAllList is set. Both comparisons ignore case.
     */
    public ArrayList<String> getChannelListKeys(boolean ignoreAllList, boolean ignoreEmptyList) {
        ArrayList<String> channelListsKeys = new ArrayList<String>();

        for (String channel : channelLists.keySet()) {
            if (!((ignoreAllList && channel.equalsIgnoreCase(ALL_CHANNELS)) ||
                    channel.equalsIgnoreCase(ALL_RADIOS)) &&
                    !(ignoreEmptyList && channelLists.get(channel).isEmpty())) {
                channelListsKeys.add(channel);
            }

        }

        return channelListsKeys;

    }

    /**
     * A null list is ignored.
     */
    public void putAllChannelsList(ChannelList channelList) {
        if (channelList != null) {
            channelLists.put(ALL_CHANNELS, channelList);
        }
    }

    public void putUserChannelList(String listName, ChannelList channelList) {

        channelLists.put(ChannelList.PREFIX_USER + listName, channelList);
    }

    public void putPredefinedChannelList(String listName, ChannelList channelList) {
        channelLists.put(ChannelList.PREFIX_PREDEFINED + listName, channelList);
    }

    public void removePredefinedChannelList(String listName) {
        channelLists.remove(ChannelList.PREFIX_PREDEFINED + listName);
    }

    /**
     * Checks if categories doesn't contain our predefined favorite and cleans our channel lists by
     * that.
     *
     * @param categories
     * 		categories to keep
     * @return If there is a deletion or not
     */
    public boolean clearPredefinedCategories(Set<Integer> categories) {
        // Goes through a copy of the keys, so removing lists does not disturb the iteration.
        boolean channelListRemoved = false;

        ArrayList<String> predefinedChannelLists = getPredefinedChannelListKeys();

        for (String channelList : predefinedChannelLists) {
            try {
                // Check if every entry from our predefined lists is in categories, if not, remove
                // it
                if (!categories.contains(Integer.valueOf(removePrefix(channelList)))) {
                    removeChannelList(channelList);
                    channelListRemoved = true;
                }

            } catch (NumberFormatException e) {
                // Lists whose suffix is not an integer are kept.
                e.printStackTrace();
            }
        }

        return channelListRemoved;
    }

    private ArrayList<String> getPredefinedChannelListKeys() {
        ArrayList<String> channelListsKeys = new ArrayList<String>();

        for (String channelList : channelLists.keySet()) {
            if (channelList.startsWith(ChannelList.PREFIX_PREDEFINED)) {
                channelListsKeys.add(channelList);
            }

        }

        return channelListsKeys;
    }

    public void removeChannelList(String listKey) {

        channelLists.remove(listKey);
    }

    /**
     * The new key always gets the user prefix and goes to the end of the order, replacing any list
     * that already has that name.
     */
    public void renameChannelList(String listKey, String newName) {
        ChannelList channelList = channelLists.get(listKey);
        channelLists.remove(listKey);
        channelLists.put(ChannelList.PREFIX_USER + newName, channelList);
    }

    /**
     * Removes channels through the iterator, which avoids ConcurrentModificationException.
     * Remaining channels keep their numbers, so gaps can appear.
     */
    public void clearDvbChannels(Context context) {
        if (context == null || channelLists.isEmpty()) {
            return;
        }
        Set<String> channelListKeys = channelLists.keySet();
        Iterator<String> channelListKeysIter = channelListKeys.iterator();
        while (channelListKeysIter.hasNext()) {

            ChannelList channelList = channelLists.get(channelListKeysIter.next());
            Iterator<Pair> channelIter = channelList.iterator();
            ChannelInfoService channelInfoService = SL.get(
                    context, ChannelInfoService.class);
            while (channelIter.hasNext()) {
                String channelKey = channelIter.next().getKey();
                Channel channel = channelInfoService.getChannel(channelKey);

                // unknown channels are removed as well
                if (channel == null || channel.dvb) {
                    channelIter.remove();
                }
            }
        }
    }
}
