/*
 * A recording pattern read from JSON with unknown keys ignored; its values are nullable wrappers
 * exposed only through getters, and PvrEntityPattern.setAdditionalData copies six of them.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize
public class PvrPattern implements Serializable {

	private static final long serialVersionUID = 7306736261185822692L;

	private String channelKey;
	/**
	 * Weekday bitmask that PvrEntityPattern.getDays(Context) decodes, with 127 meaning all seven
	 * days.
	 */
	private Integer days;
	private Double duration;
	private Boolean enabled;
	private Long endPeriodDate;
	private String mode;
	private String namePattern;
	private Boolean parentalControl;
	private Integer pvrPatternId;
	private Long startPeriodDate;
	private Long startTime;
	private String title;
	
	public String getChannelKey() {
		return channelKey;
	}
	public Integer getDays() {
		return days;
	}
	public Double getDuration() {
		return duration;
	}
	public Boolean getEnabled() {
		return enabled;
	}
	public Long getEndPeriodDate() {
		return endPeriodDate;
	}
	public String getMode() {
		return mode;
	}
	public String getNamePattern() {
		return namePattern;
	}
	public Boolean getParentalControl() {
		return parentalControl;
	}
	public Integer getPvrPatternId() {
		return pvrPatternId;
	}
	public Long getStartPeriodDate() {
		return startPeriodDate;
	}
	public Long getStartTime() {
		return startTime;
	}
	public String getTitle() {
		return title;
	}

	
}
