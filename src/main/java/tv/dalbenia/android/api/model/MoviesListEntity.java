/*
 * Holds one page of movie results from JSON with paging counts, recording time totals, sort field
 * names and facet data, ignoring unknown keys.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MoviesListEntity {

    public int totalCount = 0;
    public int offset = 0;
    public int recordingTimeRemaining;
    public int recordingTimeUsed;

    /**
     * Null until set; setContentHistories and setEntities both assign it, so either property name
     * fills the same list.
     */
    private List<MovieEntity> entities = null;
    private String[] availableSortFields;
	private String[] availableFacetFields;
	/**
	 * A LinkedHashMap keeps the facet fields in the order they were inserted.
	 */
	private LinkedHashMap<String, Map<String, Integer>> selectedFacetFields;
	private HashMap<String, HashSet<String>> selectedFacetFieldsValues;

    public void setContentHistories(List<MovieEntity> entities) {
        this.entities = entities;
    }

	public LinkedHashMap<String, Map<String, Integer>> getSelectedFacetFields() {
		return selectedFacetFields;
	}
	
	public HashMap<String, HashSet<String>> getSelectedFacetFieldsValues() {
		return selectedFacetFieldsValues;
	}
	
    public String[] getAvailableFacetFields() {
			return availableFacetFields;
	}
    
    public String[] getAvailableSortFields() {
			return availableSortFields;
	}

    public List<MovieEntity> getEntities() {
        return entities;
    }

    /**
     * Empties the held list in place, so a caller that kept it from getEntities also sees it
     * empty.
     */
    public void clearEntities() {
        entities.clear();
    }

    public void setEntities(List<MovieEntity> entities) {
		this.entities = entities;
	}

	public int getTotalCount() {
		return totalCount;
	}
}
