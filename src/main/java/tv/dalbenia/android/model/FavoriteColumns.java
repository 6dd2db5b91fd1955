/*
 * Names the favorite columns as enum constants, in declaration order.
 */
package tv.dalbenia.android.model;

public enum FavoriteColumns {
    id, pname, channel, start, repeat, comment, priority
}
