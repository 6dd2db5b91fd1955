/*
 * Names three channel-category columns as enum constants, in declaration order.
 */
package tv.dalbenia.android.model;

public enum ChannelCategoryColumns {
    _id, categoryId, channelKey
}
