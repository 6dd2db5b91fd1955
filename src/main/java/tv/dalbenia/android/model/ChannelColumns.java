/*
 * Names the channel columns as enum constants. Their ordinal() follows declaration order, so
 * inserting or reordering constants shifts every later ordinal.
 */
package tv.dalbenia.android.model;

public enum ChannelColumns {
    _id, channelId, channelKey, channelNumber, weight, purchased,
    parentalControl, channelName, originalLanguage, trailer, logo, timeShiftEnabled, startOverTvEnabled,
    pauseTvEnabled, liveTvPlayable, recordTvPlayable, npvrEnabled, npvrForStartedProgram, npvrForEndedProgram,
    epgStartOverlap, epgEndOverlap, storedMediaDuration, iptv, dvb, dvbChannelName, dvbChannelType, stbTimeShiftEnabled, stbLiveTvPlayable, liveTvSource 
}
