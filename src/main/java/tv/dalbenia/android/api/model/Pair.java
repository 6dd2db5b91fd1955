/*
 * Holds a fixed key and a number that setValue can change, sorting by the number and matching by
 * the key.
 */
package tv.dalbenia.android.api.model;

/**
 * A channel key with its channel number in a {@link ChannelList}. Pairs sort by number and are
 * equal when their keys are equal.
 */
public class Pair implements Comparable<Pair> {

    private final String mKey;
    private int mValue;

    /**
     * Leaves the number at 0 until setValue is called.
     */
    public Pair(String key) {
        mKey = key;
    }

    public Pair(String key, int value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    @Override
    public int compareTo(Pair another) {
        // Compares without subtracting, so numbers far apart cannot overflow; equal numbers
        // compare as 0 even when the keys differ.
        return mValue < another.mValue ? -1 : (mValue == another.mValue ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && (mKey == null ? ((Pair) o).mKey == null : mKey.equals(((Pair) o).mKey));
    }

    @Override
    public int hashCode() {
        return mKey == null ? 0 : mKey.hashCode();
    }
}
