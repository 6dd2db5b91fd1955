/*
 * Names three bookmark columns as enum constants, in declaration order.
 */
package tv.dalbenia.android.model;

public enum BookmarksColumns {
	bookmarkId, entityId, type
}
