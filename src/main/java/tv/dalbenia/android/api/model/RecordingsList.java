/*
 * Sorts a batch of MovieEntity items by recording state and by PVR pattern id. putEntities sends
 * each entity either into the plain recorded or planned list or, when it carries pattern ids, into
 * pattern groups built by putPvrPatterns. That method finds an existing group with
 * getPvrEntityPattern or creates one and enriches it from the list given to setPvrPatternList.
 * That list has to be set before putEntities runs, because new groups are stored only when it
 * holds entries. All lists build up across calls, and the getters hand them out directly.
 */
package tv.dalbenia.android.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordingsList {
    private final  List<MovieEntity> mRecorded = new ArrayList<>();
    private final  List<MovieEntity> mPlanned = new ArrayList<>();
    /**
     * Holds every pattern group regardless of recording state and is left unsorted. The recorded
     * and planned lists below keep their own group objects for the same ids.
     */
    private final List<PvrEntityPattern> pvrEntityPatterns = new ArrayList<>();
    private final List<PvrEntityPattern> pvrEntityPatternsRecorded = new ArrayList<>();
    private final List<PvrEntityPattern> pvrEntityPatternsPlanned = new ArrayList<>();
    private PvrPatternsList pvrPatternsList = null;

    public void setPvrPatternList(final PvrPatternsList pvrPatternsList) {
        this.pvrPatternsList = pvrPatternsList;
    }

    public void putEntities(final List<MovieEntity> entities) {
        for(MovieEntity entity : entities) {
            // Entities with pattern ids go only into groups and never into mRecorded or mPlanned.
            // For example, ids [3, 7] with state DONE add the entity to groups 3 and 7, both here
            // and in the recorded groups.
            if (entity.getPvrPatterns() != null && entity.getPvrPatterns().size() > 0) {
                putPvrPatterns(entity, pvrEntityPatterns);
                // Any state other than done, new or running still lands in pvrEntityPatterns but
                // in neither of the split lists.
                if (MovieEntity.RECORDING_STATE_DONE.equals(entity.recordingState)) {
                    putPvrPatterns(entity, pvrEntityPatternsRecorded);
                } else if (MovieEntity.RECORDING_STATE_NEW.equals(entity.recordingState) || (MovieEntity.RECORDING_STATE_RUNNING.equals(entity.recordingState))) {
                    putPvrPatterns(entity, pvrEntityPatternsPlanned);
                }
            } else {
                if (MovieEntity.RECORDING_STATE_DONE.equals(entity.recordingState)) {
                    mRecorded.add(entity);
                } else if (MovieEntity.RECORDING_STATE_NEW.equals(entity.recordingState) || (MovieEntity.RECORDING_STATE_RUNNING.equals(entity.recordingState))) {
                    mPlanned.add(entity);
                }
            }
        }
        // Sorting runs over the whole built-up lists after each batch and orders groups by name.
        // The all-groups list keeps its insertion order.
        Collections.sort(pvrEntityPatternsRecorded, new AlphabeticalComparator());
        Collections.sort(pvrEntityPatternsPlanned, new AlphabeticalComparator());
    }

    private void putPvrPatterns(final MovieEntity entity,final List<PvrEntityPattern> pvrEntityPatternsList) {
        // Because of the label, a disabled pattern ends the loop over all of this entity's ids, so
        // a disabled id placed first leaves the entity's later ids ungrouped in this list.
        patternsLoop:
        for(Integer pattern : entity.getPvrPatterns()){
            PvrEntityPattern pvrEntityPattern = getPvrEntityPattern(pattern, pvrEntityPatternsList);
            if(pvrEntityPattern != null){
                    pvrEntityPattern.addEntity(entity);
            } else {
                pvrEntityPattern = new PvrEntityPattern();
                pvrEntityPattern.setPatternId(pattern);
                // The locked-channel flag comes from the entity that creates the group and is not
                // updated when later entities join it.
                pvrEntityPattern.setFromLockedChannel(entity.isFromLockedChannel());
                pvrEntityPattern.addEntity(entity);
                // Without a non-empty pattern list, the new group is built but not stored, so the
                // entity is not kept under that id.
                if(pvrPatternsList != null && pvrPatternsList.getEntities() != null && pvrPatternsList.getEntities().size() > 0){
                    // The group is stored before the enabled check, so a disabled pattern still
                    // leaves its group in the list without additional data.
                    pvrEntityPatternsList.add(pvrEntityPattern);
                    for(PvrPattern pvrPattern : pvrPatternsList.getEntities()){
                        if(pvrPattern.getPvrPatternId().intValue() == pvrEntityPattern.getPatternId()){
                            // a disabled pattern stops processing of the remaining pattern ids
                            if(!pvrPattern.getEnabled()) {
                                break patternsLoop;
                            }
                            pvrEntityPattern.setAdditionalData(pvrPattern);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a linear search and returns the first group whose id equals the given one. It returns
     * null when none matches or the list is empty.
     */
    private PvrEntityPattern getPvrEntityPattern(final int pvrPattern, final List<PvrEntityPattern> pvrEntityPatternsList) {
        PvrEntityPattern pvrEntityPattern = null;
        for(PvrEntityPattern pvrEntityPatternIter : pvrEntityPatternsList){
            if(pvrEntityPatternIter.getPatternId() == pvrPattern){
                pvrEntityPattern = pvrEntityPatternIter;
                break;
            }
        }
        return pvrEntityPattern;
    }

    public List<MovieEntity> getEntities(final boolean isRecorded) {
        return isRecorded ? mRecorded : mPlanned;
    }

    public List<PvrEntityPattern> getPvrEntityPatterns(){
        return pvrEntityPatterns;
    }

    public List<PvrEntityPattern> getPvrEntityPatternsRecorded() {
        return pvrEntityPatternsRecorded;
    }

    public List<PvrEntityPattern> getPvrEntityPatternsPlanned() {
        return pvrEntityPatternsPlanned;
    }

    /**
     * Orders groups by getName using String.compareTo, which is case-sensitive, so uppercase names
     * sort before lowercase ones.
     */
    public class AlphabeticalComparator implements Comparator<PvrEntityPattern> {
        @Override
        public int compare(PvrEntityPattern o1, PvrEntityPattern o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
