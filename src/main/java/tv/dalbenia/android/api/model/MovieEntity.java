/*
 * Models one catalogue item for the app: a VOD title, an EPG programme, a PVR recording or a
 * channel. Jackson fills it from JSON, ignores unknown keys, and uses setters such as setPicture
 * or setPlotSummary so that other property names land in the same fields. The kind comes from type
 * when present, otherwise from which id field is set, and getId picks the matching id, with -1
 * meaning none. Time checks compare millisecond timestamps with System.currentTimeMillis on each
 * call, so results change as time passes. Recording and playback checks combine the item's own
 * flags with a Channel, either passed in or looked up through SL.get from a Context.
 */
package tv.dalbenia.android.api.model;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import tv.dalbenia.android.R;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize
public class MovieEntity implements Serializable {

	private static final long serialVersionUID = 6705726291195832202L;

	/**
	 * Type values read by getEntityType; the is* predicates compare them ignoring case, while
	 * getId compares with exact equals.
	 */
	public static String TYPE_VOD = "VOD";
    public static String TYPE_EPG = "EPG";
    public static String TYPE_NPVR = "NPVR";
    public static String TYPE_OPVR = "OPVR";
    public static String TYPE_CHANNEL = "CHANNEL";

    public static String SERVICE_TYPE_VOD_MOVIE = "VOD_MOVIE";
    public static String SERVICE_TYPE_VOD_TRAILER = "VOD_TRAILER";
    public static String SERVICE_TYPE_VOD_NPVR = "NPVR";
    public static String SERVICE_TYPE_LIVE_TV = "LIVE_TV";
    public static String SERVICE_TYPE_STARTOVER_TV = "STARTOVER_TV";
    public static String SERVICE_TYPE_TIMESHIFT_TV = "TIMESHIFT_TV";
    public static String SERVICE_TYPE_PAUSE_TV = "PAUSE_TV ";
    /**
     * Known recordingState values; isRecording only tests for a non-empty state, so any of them,
     * FAILED included, makes it true.
     */
    public static String RECORDING_STATE_NEW = "NEW";
    public static String RECORDING_STATE_RUNNING = "RUNNING";
    public static String RECORDING_STATE_DONE = "DONE";
    public static String RECORDING_STATE_FAILED = "FAILED";
    /**
     * Every id is null here, so getId returns -1 and isEmpty is true.
     */
    public static MovieEntity EMPTY_INSTANCE = new MovieEntity();

    public Integer entityId;
    public String title;
    public String originalTitle;
    public String coverImage;
    public String coverImageLandscape;
    public String shortDescription;
    public String longDescription;
    /**
     * In seconds: getEndTimestamp multiplies it by 1000 before adding it to the millisecond start.
     */
    public Double duration;
    public Integer year;
    public String audience;
    public String[] supportedDeviceTypes;
    public Integer price;
    public Integer expirationPeriod;
    public Boolean parentalControl;
    public String contentProviderCode;
	public String[] subtitleLanguages;
	public String[] audioLanguages;
    public boolean npvrEnabled;
    public boolean timeShiftEnabled;
    public Integer chapterCount;
    public String url;
    public Integer epgId;
    public Integer nextEpgId;
    public boolean hasBookmark = false;
    public boolean hasReminder = false;
    public boolean series;

    public String recordingState;
    
    public int watchPosition = 0;

    public String type;

    public SearchParams searchParams;
    
    public Float rating;
    
    public Integer pvrProgramId;
    /**
     * Milliseconds since the epoch, compared with System.currentTimeMillis; null reads as 0
     * through getStartTimestamp.
     */
    public Long startTimestamp = null;
    public Long endTimestamp;
    public String channelKey = null;
    public String channelName = null;
    public Long trailerChunkSpanId = null;
    public Long contentChunkSpanId = null;
    private boolean isFromLockedChannel = false;
    public Long nextTimestamp;
    public String nextTitle;
    public String[] countries;
    public String[] genres;
    public String[] directors;
    public String[] cast;
    public Boolean repetition;
    public Long purchaseTime;
    public Long expirationTime;
    public Long createdTimestamp;
	public String[] formattedPrices;

	public boolean trailer;

    public List<Integer> pvrPatterns = new ArrayList<Integer>();

    public boolean isFromLockedChannel() {
        return isFromLockedChannel;
	}

	public void setFromLockedChannel(boolean isFromLockedChannel) {
		this.isFromLockedChannel = isFromLockedChannel;
	}
    
    
    public List<Integer> getPvrPatterns() {
        return pvrPatterns;
    }

    public static class SearchParams {
        public HashMap<String,HashSet<String>> keyValuePairs = new HashMap<String, HashSet<String>>();

        @JsonAnySetter
        public void set(String name, HashSet<String> value) {
            keyValuePairs.put(name, value);
        }
    }

    /**
     * These getters turn a null id into -1, the same sentinel that getId and isEmpty use.
     */
    public int getEntityId() {
        return entityId == null ? -1 : entityId;
    }

    public int getEpgId() {
        return epgId == null ? -1 : epgId;
    }

    public int getPvrProgramId() {
        return pvrProgramId == null ? -1 : pvrProgramId;
    }

    /**
     * Type picks which id wins, matched case-sensitively: type EPG with epgId 7 and entityId 3
     * gives 7, but with epgId null it falls to the chain below and gives 3. Any other type, or
     * none, tries entityId, then pvrProgramId, then epgId, then -1.
     */
    public int getId() {
        if (type != null) {
            if (type.equals(TYPE_EPG)) {
                if (epgId != null) {
                    return epgId;
                }
            } else if (type.equals(TYPE_NPVR) || type.equals(TYPE_OPVR)) {
                if (pvrProgramId != null) {
                    return pvrProgramId;
                }
            }
        }

        return entityId != null ? entityId : pvrProgramId != null ? pvrProgramId : epgId != null ? epgId : -1;
    }
    
    /**
     * Ignores type and tries epgId before pvrProgramId, so entityId null, epgId 4 and pvrProgramId
     * 9 give 4 here but 9 from getId when type is null.
     */
    public int getIdWithPriorityForEpgId() {
        return entityId != null ? entityId : epgId != null ? epgId : pvrProgramId != null ? pvrProgramId : -1;
    }

    /**
     * Explicit type wins; otherwise entityId means VOD, then pvrProgramId means NPVR, and epgId
     * means EPG only when channelKey is also set. With none of these it returns null and every is*
     * predicate returns false; OPVR and CHANNEL only come from an explicit type.
     */
    public String getEntityType() {
        return type != null ? type : entityId != null ? TYPE_VOD : pvrProgramId != null ? TYPE_NPVR : epgId != null && channelKey != null ? TYPE_EPG : null;
    }

    public boolean isEpg() {
        return TYPE_EPG.equalsIgnoreCase(getEntityType());
    }

    public boolean isVod() {
        return TYPE_VOD.equalsIgnoreCase(getEntityType());
    }

    public boolean isOpvr() {
        return TYPE_OPVR.equalsIgnoreCase(getEntityType());
    }

    public boolean isNpvr() {
        return TYPE_NPVR.equalsIgnoreCase(getEntityType());
    }

    public boolean isChannel() {
        return TYPE_CHANNEL.equalsIgnoreCase(getEntityType());
    }

    public boolean isPvrProgram() {
        return TYPE_NPVR.equalsIgnoreCase(getEntityType());
    }
    
    public boolean isNpvrProgram() {
        return TYPE_NPVR.equalsIgnoreCase(getEntityType());
    }

    public boolean isTVProgram() {
        return TYPE_EPG.equalsIgnoreCase(getEntityType());
    }

    /**
     * Start must be strictly before now and the end, taken through getEndTimestamp's duration
     * fallback, at or after now. Example: start ten seconds ago, no endTimestamp and duration 60
     * give end start+60000, so it is playing.
     */
    public boolean isPlayingTVProgram() {
        return isTVProgram() && startTimestamp != null && startTimestamp < System.currentTimeMillis() && getEndTimestamp() >= System.currentTimeMillis(); 
    }
    
    /**
     * Uses the raw endTimestamp, so a programme known only by start and duration never counts as
     * ended here.
     */
    public boolean isEndedTVProgram() {
        return isTVProgram() && endTimestamp != null && endTimestamp < System.currentTimeMillis();
    }

    public static boolean isPlayingTVProgram(Long startTimestamp, Long endTimestamp) {
    	return startTimestamp != null && startTimestamp < System.currentTimeMillis() && endTimestamp != null && endTimestamp >= System.currentTimeMillis();
    }
    
    public static boolean isEndedTVProgram(Long endTimestamp) {
    	return endTimestamp != null && endTimestamp < System.currentTimeMillis();
    }

    public long getStartTimestamp() {
        return startTimestamp == null ? 0 : startTimestamp;
    }

    public long getEndTimestamp() {
        // Falls back to start plus duration converted from seconds, e.g. 90.4 s gives start +
        // 90400. With neither endTimestamp nor a positive duration it returns the start
        // timestamp, which is 0 when startTimestamp is null.
        return endTimestamp != null ? endTimestamp : duration != null && duration > 0 ? getStartTimestamp() + Math.round(duration * 1000) : getStartTimestamp();
    }

    /**
     * Caches the derived value in expirationPeriod, so later calls return it even if the times
     * change. Example: purchaseTime 1000 and expirationTime 3601000 give 3600; with either time
     * null it returns 0 without caching.
     */
    public int getExpirationPeriodInS() {
        if (expirationPeriod != null) {
            return expirationPeriod;
        }
        if (purchaseTime != null && expirationTime != null) {
            expirationPeriod = (int) ((expirationTime - purchaseTime) / 1000);
            return expirationPeriod;
        }
        return 0;
    }
    /**
     * @return true if this entity is invalid
     */
    public boolean isEmpty() {
        return getId() == -1;
    }

    public void setId(int id) {
        // Writes only entityId, so with type null the item is then inferred as VOD.
        entityId = id;
    }

    public void setType(String type) {
        this.type = type;
    }


    public void setPurchasePrice(Integer purchasePrice) {
        this.price = purchasePrice;
    }
    
    public static class MovieEntityTitleSeparator extends MovieEntity{
		private static final long serialVersionUID = 1L;
    }


    public void setFormattedPurchasePrice(String formattedPurchasePrice) {

    	formattedPrices = new String[1];
    	formattedPrices[0] = formattedPurchasePrice;
	}

    public void setPicture(String picture) {
        this.coverImage = picture;
    }

    public void setPictureLandscape(String pictureLandscape) {
        this.coverImageLandscape = pictureLandscape;
	}

    public void setName(String name) {
        // Only fills an empty title, so setName never overrides an existing title, while
        // setFullName always overwrites.
        if (TextUtils.isEmpty(title)) {
            title = name;
        }
    }

    public void setFullName(String name) {
        title = name;
    }

    public void setPlotOutline(String plotOutline) {
        shortDescription = plotOutline;
    }

    public void setPlotSummary(String plotSummary) {
        longDescription = plotSummary;
    }

    public void setStartTime(long startTime) {
        startTimestamp = startTime;
    }

    public void setPlayTime(double playTime) {
        duration = playTime;
    }

    public void setNpvrEnabled(Boolean npvrEnabled) {
        // A null value counts as enabled; if the setter is never called the field keeps its false
        // default.
        if (npvrEnabled != null) {
			this.npvrEnabled = npvrEnabled;
		} else {
			this.npvrEnabled = true;
		}
    }

    public void setTimeShiftEnabled(Boolean timeShiftEnabled) {
        if (timeShiftEnabled != null) {
			this.timeShiftEnabled = timeShiftEnabled;
		} else {
			this.timeShiftEnabled = true;
		}
    }

    public boolean isRecording() {
        return recordingState != null && !recordingState.isEmpty();
    }

    public String getRecordingState() {
        return recordingState;
    }

	public String getGenresAsText(Context context) {
		// The separator resource is padded with a space on each side; null or empty genres give an
		// empty string.
		String separator = " " + context.getString(R.string.separator) + " ";

		return genres != null && genres.length > 0 ? TextUtils.join(separator, genres) : "";
	}

    public boolean isPossibleToRecord(Context context) {
        // Returns false when either timestamp is null, before any service lookup.
        return startTimestamp != null && endTimestamp != null ? isPossibleToRecord(context, channelKey, startTimestamp, endTimestamp, npvrEnabled) : false;
    }

    /**
     * Checks in order: the app-wide recording setting, the item's npvrEnabled, then that the
     * channel is known and allows nPVR. Next come the time rules: a running programme needs
     * npvrForStartedProgram, an ended one needs npvrForEndedProgram, and a future one passes both.
     * Last, the start must still be inside the channel's storage window.
     */
    public static boolean isPossibleToRecord(Context context, String channelKey, long startTimestamp, long endTimestamp, boolean npvrEnabled) {
        AppSettingsService settings = SL.get(context, AppSettingsService.class);

        if (!settings.isRecordingAllowed()) {
            return false;
        }

        if (!npvrEnabled) {
            return false;
        }


        Channel channelInfo = SL.get(context, ChannelInfoService.class).getChannel(channelKey);

        if (channelInfo == null) {
            return false;
        }

        if (!channelInfo.npvrEnabled) {
            return false;
        }

        if (startTimestamp < System.currentTimeMillis() && endTimestamp >= System.currentTimeMillis() && !channelInfo.npvrForStartedProgram) {
            return false;
        }
        if (endTimestamp < System.currentTimeMillis() && !channelInfo.npvrForEndedProgram) {
            return false;
        }

        return isStillStored(channelInfo, startTimestamp);
    }

    public boolean isStillStored(Context context) {
        // An unknown channelKey yields a null channel, which isStillStored turns into false.
        Channel channelInfo = SL.get(context, ChannelInfoService.class).getChannel(channelKey);
        return isStillStored(channelInfo);
    }

    public boolean isStillStored(Channel channelInfo) {
        return isStillStored(channelInfo, startTimestamp);
    }
    
	public static boolean isStillStored(Channel channelInfo, long startTimestamp) {
		if (channelInfo == null) {
			    DebugLog.d("isStillStored - channelInfo is NULL");
		} else {
			// storedMediaDuration is in minutes, converted to milliseconds, and epgStartOverlap is
			// added. Example: 60 minutes with overlap 0 accepts only starts later than one hour
			// ago, any future start included.
			long lastStoredTime = System.currentTimeMillis() - Long.valueOf(channelInfo.storedMediaDuration) * 60 * 1000L + channelInfo.epgStartOverlap;
			if (startTimestamp > lastStoredTime) {
				return true;
			}
		}
		return false;
	}

    public boolean isPlayableOnThisDevice(Channel channelInfo) {
        boolean result = false;

        // VOD and NPVR items need TABLET or MOBILE, in any letter case, among
        // supportedDeviceTypes, and a null array means not playable. Other kinds are playable
        // unless the channel is known and liveTvPlayable is false.
        if (isVod() || isNpvrProgram()) {
            if (supportedDeviceTypes == null) {
                return result;
            }

            for (String deviceType : supportedDeviceTypes) {
                if ("TABLET".equalsIgnoreCase(deviceType) || "MOBILE".equalsIgnoreCase(deviceType)) {
                    result = true;
                    break;
                }
            }
        } else if (channelInfo != null && channelInfo.liveTvPlayable == false) {
            result = false;
        } else {
            result = true;
        }
        
        // A DVB channel makes any item unplayable, whatever the branch above decided.
        if (
    		channelInfo != null &&
    		channelInfo.dvb == true
        ) {
            result = false;
        }

        return result;
    }
    
    /*
     * Returns true if we can play this stream according to current time 
    */
    public boolean isFromTVPlayableNow(Channel channel) {
    	if (channel == null) {
    		return false;
    	}
    	// && binds tighter than ||, so a programme on air only needs the channel checks. An ended
    	// one must also still be stored and have time-shift enabled on both the item and the
    	// channel.
    	return 	channel.liveTvPlayable &&
    			channel.dvb == false &&
    			channel.isBroadcastingAtDate(getStartTimestamp()) && (
	    			isPlayingTVProgram(startTimestamp, endTimestamp) ||
	    			isEndedTVProgram(endTimestamp) && 
	    			isStillStored(channel, startTimestamp) && 
	    			timeShiftEnabled &&
	    			channel.timeShiftEnabled
	    		);
    }
    
    

    public boolean isStartOverPlayableNow(Channel channelInfo) {
        // Needs a running programme, start-over enabled on the channel, and more than 30000 ms
        // since the start.
        return channelInfo != null && 
        		isPlayingTVProgram() && 
        		channelInfo.startOverTvEnabled &&
        		System.currentTimeMillis() - getStartTimestamp() > 30000;
    }

    public Double getDuration() {
        // The fallback divides milliseconds as longs before converting, so 90500 ms gives 90.0;
        // with no times at all it gives 0.0.
        return duration != null ? duration : Double.valueOf((getEndTimestamp() - getStartTimestamp()) / 1000);
    }

    @Override
    public int hashCode() {
        // Uses getId, which equals also compares, so equal items share a hash.
        return getId();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MovieEntity) {
            MovieEntity other = (MovieEntity) o;

            // Ids must match; the type test is skipped when this type field or the other's
            // inferred type is null, and channelKey is compared only when both are set. Example:
            // two items of type EPG with epgId 5, one without channelKey, are equal.
            return getId() == other.getId() && 
					(type == null || other.getEntityType() == null || getEntityType().equals(other.getEntityType())) && 
					(channelKey == null || other.channelKey == null || channelKey.equals(other.channelKey));
        }

        return false;
    }

}
