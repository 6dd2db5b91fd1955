/*
 * Groups the recorded MovieEntity items that belong to one recording pattern. setAdditionalData
 * copies the schedule from a PvrPattern, and entities are either added one by one or replaced as a
 * list. The total length and the readable day list are computed from that state on each call.
 */
package tv.dalbenia.android.api.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import tv.dalbenia.android.R;

public class PvrEntityPattern {
	
	private int days;
	private String name;
	private long startTime;
	private boolean enabled;
	private int patternId = -1;
	private String channelKey;
	private double duration;
	
	public String getChannelKey() {
		return channelKey;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getDays() {
		return days;
	}

	public String getName() {
		return name != null ? name : "";
	}

	public void setPatternId(int patternId) {
		// set pattern id only the first time
		if (this.patternId < 0) {
			this.patternId = patternId;
		}
	}

	public int getPatternId() {
		return patternId;
	}
	
	public void setEntities(List<MovieEntity> entities) {
		this.patternEntities = entities;
	}

	public List<MovieEntity> getEntities() {
		return patternEntities;
	}

	/**
	 * Entities that belongs to this pattern
	 */
	List<MovieEntity> patternEntities = new ArrayList<MovieEntity>();

	private boolean isFromLockedChannel;

	/**
	 * Add entity to this pattern
	 */
	public void addEntity(MovieEntity entity) {
		patternEntities.add(entity);
	}

	/**
	 * Unboxes days, startTime, enabled and duration from the PvrPattern, so if any of them is null
	 * this call throws NullPointerException.
	 */
	public void setAdditionalData(PvrPattern pvrPattern) {
		
		this.days = pvrPattern.getDays();
		this.startTime = pvrPattern.getStartTime();
		this.enabled = pvrPattern.getEnabled();
		this.channelKey = pvrPattern.getChannelKey();
		this.name = pvrPattern.getNamePattern();
		this.duration = pvrPattern.getDuration();
	}

	public void setFromLockedChannel(boolean isFromLockedChannel) {
		this.isFromLockedChannel  = isFromLockedChannel;
	}

	public boolean isFromLockedChannel() {
		return isFromLockedChannel;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public long getTotalLenght() {
		long totalLenght = 0;
		if (patternEntities == null) {
			return totalLenght;
		}
		for (MovieEntity entity : patternEntities) {
			// The compound add narrows back to long at each step, so fractions drop per entity:
			// durations 1.5 and 1.5 give 1, then 2.
			totalLenght += entity.getDuration();
		}
		return totalLenght;
	}

	public double getDuration() {
		return duration;
	}

	public String getDays(Context context) {
		// days is a seven-bit mask; 127, with all bits set, uses one resource string instead of a
		// list.
		if (this.days == 127) {
			return context.getResources().getString(R.string.day);
		}
		StringBuffer result = new StringBuffer();
		String[] daysOfWeek = context.getResources().getStringArray(R.array.days_in_week);
		boolean[] daysValues = new boolean[7];
		
		for (int i = 6; i >= 0; i--) {
			// Bit i selects daysOfWeek[i]: days 5 sets bits 0 and 2, giving the first and third
			// names joined by a comma and a space.
			daysValues[i] = (this.days & 1 << i) != 0;
		}
		
		for (int i = 0; i < daysOfWeek.length; i++) {
			if (daysValues[i]) {
				if (!TextUtils.isEmpty(result.toString())) {
					result.append(", ");
				}
				result.append(daysOfWeek[i]);
			}
		}
		return result.toString();
	}
		
}
