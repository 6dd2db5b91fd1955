package tv.dalbenia.android.model;

import java.util.Calendar;

/**
 * Entity class representing Channel.
 * 
 * 
 */
public class Channel implements Comparable<Channel> {
    /**
     * Must be non-null for equals and hashCode, which dereference it.
     */
    public String channelKey;
    public int channelId;
    public String name;
    public String logoURL;
    public boolean parentalControl;
    public boolean timeShiftEnabled;
    public boolean startOverTvEnabled;
    public boolean pauseTvEnabled;
    public boolean liveTvPlayable;
    public boolean recordTvPlayable;
    public boolean npvrEnabled;
    public boolean npvrForStartedProgram;
    public boolean npvrForEndedProgram;
    public int epgStartOverlap;
    public int epgEndOverlap;
    public int storedMediaDuration;
    public int position;
    public boolean trailerChannel;
    public boolean iptv = true;
    public boolean dvb = false;

    public boolean stbTimeShiftEnabled;
    public boolean stbLiveTvPlayable;
    public String liveTvSource;

    public int channelNumber;

    /**
     * A negative value in either hour disables the time window.
     */
    public int playTimeStartHour;
    public int playTimeEndHour;

    /**
     * Decides, whether the program is broadcasting at a particular time. Channels can be set to play
     * programs only at some restricted intervals during the day. This method decides, whether a
     * program is broadcasting at a particular hour. If the channel has no playing time restriction,
     * the method always returns true.
     * 
     * @param datetime
     *            milliseconds timestamp
     * @return true, if the program is playing at @playTime
     */
    public boolean isBroadcastingAtDate(long datetime) {

        // initialize the calendar - it is used to extract the hour from the timestamp
        Calendar calendar = Calendar.getInstance();
        // Hours are taken in the device's default time zone.
        calendar.setTimeInMillis(datetime);

        // allways true, if there is no time window set
        boolean result = true;

        // if there is a time window set
        if (playTimeStartHour >= 0 && playTimeEndHour >= 0) {
            // get the decimal hour from datetime. Ex.: (17:00) -> (17.0); (8:30) -> (8.5)
            float time = (float) calendar.get(Calendar.HOUR_OF_DAY) + (float) calendar.get(Calendar.MINUTE) / 60;

            // if playTimeStartHour < playTimeEndHour, playing time is between start and end hours
            if (playTimeStartHour < playTimeEndHour) {
                // Both bounds are inclusive; with 8 to 17, 17:59 still counts as 17 and is inside
                // the window.
                if (time < playTimeStartHour || time > playTimeEndHour) {
                    result = false;
                }
            }
            // if playTimeEndHour < playTimeStartHour, playing time is between start hour and 0:00,
            // and between 0:00 and end hour
            else {
                // Window wraps midnight, e.g. 22 to 6 excludes only times strictly between 6 and
                // 22; equal hours also take this branch and block nothing.
                if (time < playTimeStartHour && time > playTimeEndHour) {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Implementation for equals operator.
     * Two channels are equal if they have equal position in their collections and equal channel keys.
     * 
     * @param o
     *            Object to compare with
     * @return true, if objects are equals, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so subclasses never equal a Channel.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Channel channel = (Channel) o;

        if (this.position != channel.position) {
            return false;
        } else if (!channelKey.equals(channel.channelKey)) {
            return false;
        }
        return true;
    }

    /**
     * Implementation for the hash code of an object.
     * Computed from the channel key and the position.
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal channels hash alike.
        int result = channelKey.hashCode();
        result = 31 * result + position;
        return result;
    }

    /**
     * Implements comparator for Channel collections.
     * Compares two channels according to their position in their collections.
     * 
     * @param another
     *            Another object to compare
     * @return -1 if this object is before another, 0 if they have same position, 1 if this object
     *         is behind another one
     */
    @Override
    public int compareTo(Channel another) {
        // Orders by position only, so channels with different keys at the same position compare as
        // 0, unlike equals.
        return (this.position == another.position) ? 0 : (this.position > another.position) ? 1 : -1;
    }

    @Override
    public String toString() {
        return "Channel{" +
                "channelKey='" + channelKey + '\'' +
                ", channelId='" + channelId + '\'' +
                ", name='" + name + '\'' +
                ", logoURL='" + logoURL + '\'' +
                ", parentalControl=" + parentalControl +
                ", timeShiftEnabled=" + timeShiftEnabled +
                ", startOverTvEnabled=" + startOverTvEnabled +
                ", pauseTvEnabled=" + pauseTvEnabled +
                ", liveTvPlayable=" + liveTvPlayable +
                ", recordTvPlayable=" + recordTvPlayable +
                ", npvrEnabled=" + npvrEnabled +
                ", npvrForStartedProgram=" + npvrForStartedProgram +
                ", npvrForEndedProgram=" + npvrForEndedProgram +
                ", epgStartOverlap=" + epgStartOverlap +
                ", epgEndOverlap=" + epgEndOverlap +
                ", storedMediaDuration=" + storedMediaDuration +
                ", position=" + position +
                '}';
    }
}
