/*
 * Plain holder of three recording time counters: permanent used, used and remaining.
 */
package tv.dalbenia.android.api.model;

public class MyRecordingStorageInfo {

	public int permanentRecordingTimeUsed;
	public int recordingTimeUsed;
	public int recordingTimeRemaining;

}
