/*
 * Holds one block of content bound from JSON by Jackson, ignoring unknown properties. It has a
 * type, a title, an orientation and a placeholder type as plain strings, plus a list of
 * MovieEntity; the constants give named string values for these fields.
 */
package tv.dalbenia.android.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WelcomeObject {

    public static final String TYPE_CAROUSEL = "CAROUSEL";
    public static final String TYPE_GRID = "GRID";
    public static final String TYPE_PLACEHOLDER = "PLACEHOLDER";

    public static final String ORIENTATION_VERTICAL = "VERTICAL";
    public static final String ORIENTATION_HORIZONTAL = "HORIZONTAL";

    public static final String RECENT_CHANNELS = "RECENT_CHANNELS";

    public String type;
    public String title;
    public String orientation;
    public ArrayList<MovieEntity> entities;
    public String placeholderType;
}
