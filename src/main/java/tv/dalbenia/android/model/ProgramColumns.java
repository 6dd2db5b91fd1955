/*
 * Names the program columns as enum constants; reordering them changes every later ordinal.
 */
package tv.dalbenia.android.model;

public enum ProgramColumns {
    _id, epgId, pvrId, date, channelKey, name, shortDescription,
    startTimestamp, timeShiftEnabled, endTimestamp, npvrEnabled, recorded, nextName, nextTimestamp,
    nextEpgId, prevEpgId 
}
