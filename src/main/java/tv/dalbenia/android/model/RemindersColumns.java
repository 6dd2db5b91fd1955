/*
 * Names three reminder columns as enum constants, in declaration order.
 */
package tv.dalbenia.android.model;

public enum RemindersColumns {
	reminderId, entityId, type
}
