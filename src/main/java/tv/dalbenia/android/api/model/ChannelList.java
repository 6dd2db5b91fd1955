/*
 * Holds one channel list as an ArrayList of key/number Pairs, tagged with a prefix marking it as
 * an all, user or predefined list. The map constructor and changeFromDialog sort with Pair's
 * natural ordering. changeFromDialog, addToEnd and removeItem shift neighbouring numbers so a
 * channel that moves, is appended or is removed leaves no duplicate or gap inside a consecutive
 * run.
 */
package tv.dalbenia.android.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for setting new user list of channels
 */

public class ChannelList extends ArrayList<Pair> {

    /**
     * Each prefix ends in "::", which ChannelListsNumbers splits on to sort lists by kind and to
     * strip the prefix for display.
     */
    public static final String PREFIX_ALL = "all::";
    public static final String PREFIX_USER = "user::";
    public static final String PREFIX_PREDEFINED = "predefined::";
    /**
     * Highest number addToEnd hands out.
     */
    public static final Integer MAX_NUMBER = 9999;

    private String listPrefix = PREFIX_USER;

    public ChannelList() {

    }

    public ChannelList(String lname) {
        listPrefix = lname;
    }

    /**
     * Sorts after copying, so the map's iteration order does not affect the result.
     */
    public ChannelList(Map<String, Integer> channels, String lname) {
        Iterator<Map.Entry<String, Integer>> it = channels.entrySet().iterator();
        listPrefix = lname;
        while (it.hasNext()) {
            Map.Entry<String, Integer> pairs = it.next();
            this.add(new Pair(pairs.getKey(), pairs.getValue()));
        }
        Collections.sort(this);
    }

    public Integer getValueAtPosition(int position) {
        return this.get(position).getValue();
    }

    public String getKeyAtPosition(int position) {
        return this.get(position).getKey();
    }

    /**
     * id is a list index, not a channel number; the list should be sorted ascending. Example:
     * A1,B2,C3,D4, id 0, newValue 3: moveDown twice gives B1,C2,A3, and D4 ends the walk because 4
     * exceeds 3.
     */
    public void changeFromDialog(int id, int newValue) {

        getpositionByNumber(newValue);

        if (size() == 1) {
            this.get(id).setValue(newValue);

        } else {
            if (newValue > this.get(id).getValue()) { // potrebujeme znizit cisla vpravo

                for (int i = id; i < this.size(); i++) {
                    // The last Pair has no right-hand neighbour to collide with.
                    if (i < (this.size() - 1)) {

                        if (this.get(i + 1).getValue() > newValue) {
                            this.get(i).setValue(newValue);
                            break;
                        } else {
                            this.moveDown(i);
                        }
                    } else {
                        this.get(i).setValue(newValue);
                        break;
                    }
                }
            } else {
                // potrebujeme zvysit cisla vlavo

                for (int i = id; i >= 0; i--) {
                    // Mirrors the walk right, and is also used when newValue equals the current
                    // number. Example: A1,B2,C3, id 2, newValue 1 gives C1,A2,B3.
                    if (i > 0) {

                        if (this.get(i - 1).getValue() < newValue) {
                            this.get(i).setValue(newValue);
                            break;
                        } else {
                            this.moveUp(i);
                        }
                    } else {
                        this.get(i).setValue(newValue);
                        break;
                    }
                }
            }

        }

        Collections.sort(this);
    }

    /**
     * Returns the index of the first Pair holding channelNumber, or -1.
     */
    private int getpositionByNumber(int channelNumber) {
        ListIterator<Pair> iterator = this.listIterator();
        while (iterator.hasNext()) {
            Pair pair = iterator.next();
            if (pair.getValue() == channelNumber) {
                return iterator.previousIndex();
            }
        }
        return -1; // not found
    }

    /**
     * An empty list starts at 1. At MAX_NUMBER, a tail ending 9998,9999 becomes 9997,9998 and the
     * new Pair takes 9999. The result is not re-sorted.
     */
    public void addToEnd(String channelKey) {
        Pair lPair = new Pair(channelKey);

        int topKanal = getTopNumber();

        if (topKanal < MAX_NUMBER) {
            lPair.setValue(getTopNumber() + 1);
        } else {
            decreseTopBlock();
            lPair.setValue(MAX_NUMBER);
        }
        this.add(lPair);
    }

    /**
     * Walks back from the last Pair, lowering each one by one while the numbers run down from
     * MAX_NUMBER, and stops at the first gap.
     */
    private void decreseTopBlock() {
        for (int i = 0; i < size(); i++) {
            int actPos = size() - i - 1;
            if (get(actPos).getValue() == (MAX_NUMBER - i)) {
                get(actPos).setValue((MAX_NUMBER - i - 1));
            } else {
                break;
            }
        }

    }

    /**
     * Scans every Pair, so it works on an unsorted list; returns 0 when the list is empty.
     */
    private int getTopNumber() {
        int top = 0;
        Iterator<Pair> iterator = this.iterator();
        while (iterator.hasNext()) {
            Pair pair = iterator.next();
            if (pair.getValue() > top) {
                top = pair.getValue();
            }
        }
        return top;
    }

    public int getPositionByKey(String channelID) {
        ListIterator<Pair> iterator = this.listIterator();
        while (iterator.hasNext()) {
            Pair pair = iterator.next();
            if (pair.getKey().equals(channelID)) {
                return iterator.previousIndex();
            }
        }
        return -1; // not found
    }

    /**
     * Relies on Pair equality matching a Pair built from the key alone.
     */
    public boolean containsKey(String channelID) {
        return this.contains(new Pair(channelID));
    }

    /**
     * Removes the first match only and, unlike removeItem, renumbers nothing.
     */
    public boolean removeKey(String channelkey) {
        return this.remove(new Pair(channelkey));
    }

    public boolean isUserList() {
        return PREFIX_USER.equals(listPrefix);
    }

    public String getListPrefix() {
        return listPrefix;
    }

    public void setListPrefix(String prefix) {
        listPrefix = prefix;
    }

    /**
     * JSONObject.put replaces an existing entry, so a repeated key keeps its last number.
     */
    public JSONObject getListUserChannelNumbersString() throws JSONException {
        JSONObject channels = new JSONObject();
        ListIterator<Pair> li = this.listIterator();

        while (li.hasNext()) {
            Pair pair = li.next();
            channels.put(pair.getKey(), pair.getValue());
        }
        return channels;

    }

    public JSONArray getSparseUserChannelList() throws JSONException {
        JSONArray channels = new JSONArray();

        ListIterator<Pair> li = this.listIterator();

        while (li.hasNext()) {
            Pair pair = li.next();
            JSONObject jsonChannel = new JSONObject();
            jsonChannel.put("channelNumber", pair.getValue());
            jsonChannel.put("channelKey", pair.getKey());
            channels.put(jsonChannel);

        }
        return channels;

    }

    public JSONArray getUserChannelLists() throws JSONException {
        JSONArray channels = new JSONArray();
        ListIterator<Pair> li = this.listIterator();

        while (li.hasNext()) {
            Pair pair = li.next();
            channels.put(pair.getKey());
        }

        return channels;
    }

    public String[] getChannelsAsArray() {
        ArrayList<String> list = getChannelsAsList();
        return list.toArray(new String[list.size()]);
    }

    public ArrayList<String> getChannelsAsList() {
        ArrayList<String> list = new ArrayList<>();

        ListIterator<Pair> iter = listIterator();
        while (iter.hasNext()) {
            Pair pair = iter.next();
            list.add(pair.getKey());
        }
        return list;
    }

    /**
     * Closes the gap inside the following consecutive run. Example: A1,B2,C3,E7, removing index 0
     * gives B1,C2,E7, since 7 is not 4.
     */
    public void removeItem(int position) {
        Pair removedPair = this.get(position);
        this.remove(position);
        int prevChannelNumber = removedPair.getValue();

        for (int i = position; i < this.size(); i++) {
            int channelNumber = this.get(i).getValue();

            if ((prevChannelNumber + 1) == channelNumber) {
                this.get(i).setValue(prevChannelNumber);
                prevChannelNumber = channelNumber;
            } else {
                break;
            }
        }
    }

    /**
     * Example: A5,B6 at index 0 gives B5,A6. from+1 must be a valid index.
     */
    public void moveDown(int from) {
        int toValue = this.get(from + 1).getValue();
        this.get(from).setValue(toValue);
        this.get(from + 1).setValue(toValue - 1);

        Collections.swap(this, from, from + 1);
    }

    /**
     * Mirror of moveDown: A5,B6 at index 1 gives B5,A6. from must be at least 1.
     */
    public void moveUp(int from) {
        int toValue = this.get(from - 1).getValue();
        this.get(from).setValue(toValue);
        this.get(from - 1).setValue(toValue + 1);

        Collections.swap(this, from, from - 1);
    }

}
