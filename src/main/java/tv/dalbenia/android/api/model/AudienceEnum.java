/*
 * Audience ratings whose ordinals match the numbers noted beside them.
 */
package tv.dalbenia.android.api.model;

public enum AudienceEnum {
    NOT_RATED(), // 0
    OVER_12(), // 1
    OVER_15(), // 2
    OVER_18(), // 3
    INDECENT(); // 4

}
