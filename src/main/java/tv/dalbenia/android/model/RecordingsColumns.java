/*
 * Names three recording columns as enum constants, in declaration order.
 */
package tv.dalbenia.android.model;

public enum RecordingsColumns {
	r_pvrId, r_epgId, r_recordingState;
}
