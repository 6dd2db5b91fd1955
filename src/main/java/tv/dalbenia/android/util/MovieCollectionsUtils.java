/*
 * Sorts lists of MovieEntity in place by start or creation timestamp using Collections.sort, which
 * is stable, so equal keys keep their order. The creation-time sorts write a substitute into any
 * null createdTimestamp, which changes the entities themselves.
 */
package tv.dalbenia.android.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.dalbenia.android.api.model.MovieEntity;

public class MovieCollectionsUtils {
    
    public static void sortByStartTimestamp(List< MovieEntity > items) {
        Collections.sort(items, new Comparator<MovieEntity>() {
            @Override
            public int compare(MovieEntity first, MovieEntity second) {
                // A null element compares equal to anything, so it is left among its neighbours
                // instead of causing an exception.
                if (first == null || second == null) return 0;
                return first.startTimestamp.compareTo(second.startTimestamp);
            }
        });
    }
    
    public static void sortByCreatedTimestampDesc(List< MovieEntity > items) {
        Collections.sort(items, new Comparator<MovieEntity>() {
            @Override
            public int compare(MovieEntity first, MovieEntity second) {
                if (first == null || second == null) return 0;
                // Null is stored as 0, which puts those items last in this descending order. The
                // change persists, so a later ascending sort puts these items first.
                if(first.createdTimestamp == null) first.createdTimestamp = 0l;
                if(second.createdTimestamp == null) second.createdTimestamp = 0l;
                return -first.createdTimestamp.compareTo(second.createdTimestamp);
            }
        });
    }
    
    public static void sortByCreatedTimestampAsc(List< MovieEntity > items) {
        Collections.sort(items, new Comparator<MovieEntity>() {
            @Override
            public int compare(MovieEntity first, MovieEntity second) {
                if (first == null || second == null) return 0;
                // Null is stored as Long.MAX_VALUE, which puts those items last in ascending
                // order.
                if(first.createdTimestamp == null) first.createdTimestamp = Long.MAX_VALUE;
                if(second.createdTimestamp == null) second.createdTimestamp = Long.MAX_VALUE;
                return first.createdTimestamp.compareTo(second.createdTimestamp);
            }
        });
    }
    
}
