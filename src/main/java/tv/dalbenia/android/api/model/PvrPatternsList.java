/*
 * One page of PvrPattern results with paging counts and recording time totals, ignoring unknown
 * JSON keys.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PvrPatternsList {

    public int totalCount = 0;
    public int offset = 0;
    public int permanentRecordingTimeUsed;
    public int recordingTimeUsed;
    public int recordingTimeRemaining;
	/**
	 * Null until set; clearEntities empties the held list in place, which callers holding it from
	 * getEntities also see.
	 */
	private List<PvrPattern> entities = null;


    public List<PvrPattern> getEntities() {
        return entities;
    }

    public void clearEntities() {
        entities.clear();
    }

    public void setEntities(List<PvrPattern> entities) {
		this.entities = entities;
	}
}
