/*
 * Data model of a player status message, mapped from JSON by Jackson into public fields grouped in
 * nested classes for capabilities, volume, playback state, flags, current media and parental
 * control. Every class carries @JsonIgnoreProperties(ignoreUnknown = true), so extra properties in
 * the message are skipped instead of failing the mapping. Properties that are absent keep Java
 * defaults of false, 0 or null. Only Media overrides equals and hashCode, and it compares just a
 * subset of its fields.
 */
package tv.dalbenia.android.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerInfo implements Serializable {
  private static final long serialVersionUID = -8725357772092286571L;

  public Capability capability;
  public long timestamp;
  public boolean standbyMode;
  public String mode;
  public boolean pig;
  public Volume volume;
  public State state;
  public Flags flags;
  public Media media;
  /**
   * Kept as an untyped Jackson tree, so whatever structure arrives under info is stored without a
   * matching class.
   */
  public JsonNode info;
  public ParentalControl parentalControl;

  @Override
  public String toString() {
    return "PlayerInfo2{" +
        "capability=" + capability +
        ", timestamp=" + timestamp +
        ", standbyMode=" + standbyMode +
        ", mode='" + mode + '\'' +
        ", pig=" + pig +
        ", volume=" + volume +
        ", state=" + state +
        ", flags=" + flags +
        ", media='" + media + '\'' +
        ", info=" + info +
        ", parentalControlIsLocked=" + parentalControl +
        '}';
  }

  /**
   * Each capability defaults to false when its property is absent, so a missing flag reads as not
   * supported.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Capability implements Serializable {
    private static final long serialVersionUID = -4856230810348337780L;

    public boolean canFastForward;
    public boolean canPlay;
    public boolean canPause;
    public boolean canStop;
    public boolean canSeek;
    public boolean canPvr;
    public boolean canFastRewind;
    public boolean canGetPosition;
    public boolean canWatchFromBegining;
    public boolean canRecord;

    @Override
    public String toString() {
      return "Capability{" +
          "canFastForward=" + canFastForward +
          ", canPlay=" + canPlay +
          ", canPause=" + canPause +
          ", canStop=" + canStop +
          ", canSeek=" + canSeek +
          ", canPvr=" + canPvr +
          ", canFastRewind=" + canFastRewind +
          ", canGetPosition=" + canGetPosition +
          ", canWatchFromBegining=" + canWatchFromBegining +
          ", canRecord=" + canRecord +
          '}';
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Volume {
    public boolean isMuted;
    public int level;

    @Override
    public String toString() {
      return "Volume{" +
          "isMuted=" + isMuted +
          ", level=" + level +
          '}';
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class State {
    public int duration;
    public boolean playing;
    public int speed;
    public int position;
    public long startTime;
    public boolean recording;
    public int recordingPosition;
    public boolean recordTV;
    public String recordTVType;

    @Override
    public String toString() {
      return "State{" +
          "duration=" + duration +
          ", playing=" + playing +
          ", speed=" + speed +
          ", position=" + position +
          ", startTime=" + startTime +
          ", recording=" + recording +
          ", recordingPosition=" + recordingPosition +
          ", recordTV=" + recordTV +
          ", recordTVType='" + recordTVType + '\'' +
          '}';
    }
  }


  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Flags {
    public String aspect_ratio;
    /**
     * The underscore names are the JSON property names themselves, since Jackson maps public
     * fields by their names.
     */
    public boolean audio_subtitle_tracks;
    public boolean hd;
    public boolean teletext;
    public boolean background;
    public boolean chapters;

    @Override
    public String toString() {
      return "Flags{" +
          "aspect_ratio='" + aspect_ratio + '\'' +
          ", audio_subtitle_tracks=" + audio_subtitle_tracks +
          ", hd=" + hd +
          ", teletext=" + teletext +
          ", background=" + background +
          ", chapters=" + chapters +
          '}';
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Media {
    public boolean beforeStopChannel;
    public String channelKey;
    public String channelType;
    public String epgId;
    public int entityId;
    public String entityType;
    public String contentProvider;
    public String tv_beforeStopChannel;
    public boolean dvb;
    public String channelName;
    public String programName;
    public String programDescription;
    /**
     * The two track ids are mapped but appear neither in toString nor in equals and hashCode.
     */
    public int audioTrackId;
    public int subtitleTrackId;


    @Override
    public String toString() {
      return "Media{" +
          "beforeStopChannel=" + beforeStopChannel +
          ", channelKey='" + channelKey + '\'' +
          ", channelType='" + channelType + '\'' +
          ", epgId=" + epgId +
          ", entityId=" + entityId +
          ", entityType='" + entityType + '\'' +
          ", contentProvider='" + contentProvider + '\'' +
          ", tv_beforeStopChannel='" + tv_beforeStopChannel + '\'' +
          ", dvb=" + dvb +
          ", channelName='" + channelName + '\'' +
          ", programName='" + programName + '\'' +
          ", programDescription='" + programDescription + '\'' +
          '}';
    }

    /**
     * Two Media are equal when channelKey, epgId, entityId, entityType and dvb all match, with
     * null matching only null; names, descriptions, provider and track ids are ignored. For
     * example, two values with channelKey "a", entityId 5 and the rest null or false are equal
     * even if their programName differs.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Media media = (Media) o;

      if (entityType != null ? !entityType.equals(media.entityType) :
          media.entityType != null) return false;
      if (entityId != media.entityId) return false;
      if (epgId != null ? !epgId.equals(media.epgId) : media.epgId != null) return false;
      if (dvb != media.dvb) return false;
      return !(channelKey != null ? !channelKey.equals(media.channelKey) :
          media.channelKey != null);
    }

    /**
     * Hashes the fields that equals compares, so equal Media get equal hash codes.
     */
    @Override
    public int hashCode() {
      // Example: channelKey null and epgId null start at 0 and stay 0, entityId 5 gives 5,
      // entityType null gives 155, and dvb true gives 4806.
      int result = channelKey != null ? channelKey.hashCode() : 0;
      result = 31 * result + (epgId != null ? epgId.hashCode() : 0);
      result = 31 * result + entityId;
      result = 31 * result + (entityType != null ? entityType.hashCode() : 0);
      result = 31 * result + (dvb ? 1 : 0);
      return result;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ParentalControl {
    public boolean isLocked;
    public boolean requiredPin;
    /**
     * Boxed Boolean, unlike the other two flags, so a missing property stays null and is printed
     * as null rather than false.
     */
    public Boolean channelParentalControl;

    @Override
    public String toString() {
      return "ParentalControl{" +
          "isLocked=" + isLocked +
          ", requiredPin=" + requiredPin +
          ", channelParentalControl=" + channelParentalControl +
          '}';
    }
  }
}
