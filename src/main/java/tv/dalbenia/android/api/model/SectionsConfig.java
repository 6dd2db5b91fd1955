/*
 * Holds the section layout and feature switches that Jackson loads from JSON, ignoring unknown
 * properties. There is one Sections block for anonymous use and one for a user. After binding,
 * initKeyStateMap must be called to flatten each block's top and bottom sections and their
 * subsections into a key-to-state map, which getStateByKey reads. The feature getters return raw
 * strings, and several of them fall back to a default when the value is null or empty.
 */
package tv.dalbenia.android.api.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SectionsConfig {

    /**
     * These are named state values; enabled and disabled serve as the defaults in the feature
     * getters below.
     */
    public static final String STATE_ENABLED = "enabled";
    public static final String STATE_DISABLED = "disabled";
    public static final String STATE_HIDDEN = "hidden";

    private  Sections anonymousUser;
    private  Sections user;

    public Sections getAnonymousUser() {
        return anonymousUser;
    }

    public Sections getUser() {
        return user;
    }

    /**
     * Both blocks, and the top and bottom lists inside each, must be non-null, because every one
     * of them is dereferenced without a check.
     */
    public void initKeyStateMap() {
        anonymousUser.initKeyStatesMap();
        user.initKeyStatesMap();
    }

    public static class Sections {
        @JsonProperty("setting_start_section")
        private String settingStartSection;
        @JsonProperty("setting_start_section_tablet")
        private String settingStartSectionTablet;
        @JsonProperty("feature_purchase")
        private String featurePurchase;
        @JsonProperty("feature_devicetype_tablet")
        private String feature_devicetype_tablet;
        @JsonProperty("feature_external_player")
        private String featureExternalPlayer;
        @JsonProperty("feature_playable_timeshift")
        private String featurePlayableTimeshift;
        @JsonProperty("feature_remote_control")
        private String featureRemoteControl;
        @JsonProperty("feature_channels_management")
        private String featureChannelsManagement;
        @JsonProperty("top")
        private List<Section> top;
        @JsonProperty("bottom")
        private List<Section> bottom;
        /**
         * Filled only by initKeyStatesMap and excluded from JSON, so it stays empty until that
         * call.
         */
        @JsonIgnore
        private final HashMap<String, String> sectionStates = new HashMap<>();

        /**
         * Bottom is put after top, so when a key appears in both lists the bottom state wins.
         * Calling this twice simply re-puts the same entries.
         */
        public void initKeyStatesMap() {
            putStates(top);
            putStates(bottom);
        }

        private void putStates(final List<Section> sections) {
            for(Section section : sections) {
                // A subsection is put after its parent, so a subsection that shares its parent's
                // key overwrites the parent's state.
                sectionStates.put(section.getKey(), section.getState());
                if(section.getSubsections() != null) {
                    for(Section.Subsection subsection : section.getSubsections()){
                        sectionStates.put(subsection.getKey(), subsection.getState());
                    }
                }
            }
        }

        /**
         * Returns null for a key that is not found in any section or subsection, and for every key
         * before initKeyStatesMap runs.
         */
        public String getStateByKey(final String key){
            return sectionStates.get(key);
        }

        public List<Section> getTop() {
            return top;
        }

        public List<Section> getBottom() {
            return bottom;
        }

        public String getFeature_purchase() {
            return featurePurchase;
        }

        /**
         * A missing or empty value reads as disabled, unlike the three getters below, which
         * default to enabled.
         */
        public String getFeatureDeviceType() {
            return TextUtils.isEmpty(feature_devicetype_tablet) ? STATE_DISABLED :  feature_devicetype_tablet;
        }

        public String getFeature_externalPlayer() { return featureExternalPlayer; }

        /**
         * For example, an absent feature_playable_timeshift gives "enabled", while any non-empty
         * value such as "hidden" passes through unchanged.
         */
        public String getFeature_playableTimeshift() {
            return TextUtils.isEmpty(featurePlayableTimeshift) ? STATE_ENABLED : featurePlayableTimeshift;
        }

        public String getFeatureRemoteControl() {
            return TextUtils.isEmpty(featureRemoteControl) ? STATE_ENABLED : featureRemoteControl;
        }

        public String getFeatureChannelsManagement() {
            return TextUtils.isEmpty(featureChannelsManagement) ? STATE_ENABLED : featureChannelsManagement;
        }

        public String getSetting_startSection() {
            return settingStartSection;
        }

        public String getSetting_startSectionTablet() {
            return settingStartSectionTablet;
        }

        public static class Section {
            private String key;
            private String state;
            private List<Subsection> subsections;

            public String getKey() {
                return key;
            }

            public String getState() {
                return state;
            }

            public List<Subsection> getSubsections() {
                return subsections;
            }

            /**
             * Returns null for any position at or past the count, which covers every non-negative
             * position when subsections is null.
             */
            public Subsection getSubsection(final int position){
                return position < getSubsectionsCount() ? subsections.get(position) : null;
            }

            /**
             * Counts zero when the JSON had no subsections list.
             */
            public int getSubsectionsCount(){
                return subsections != null ? subsections.size() : 0;
            }

            public static class Subsection {
                private String key;
                private String state;

                public String getKey(){
                    return key;
                }

                public String getState() {
                    return state;
                }
            }
        }
    }
}
