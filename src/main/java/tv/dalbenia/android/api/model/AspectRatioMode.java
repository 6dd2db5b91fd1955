/*
 * Aspect ratio choices, each with a short label for display.
 */
package tv.dalbenia.android.api.model;

public enum AspectRatioMode {

    ASPECT_AUTO, ASPECT_16_9, ASPECT_4_3;

    /**
     * Maps each constant to its label, for example ASPECT_16_9 to "16:9"; a null argument throws
     * NullPointerException from the switch.
     */
    public static String getDisplayName(AspectRatioMode aspectRationMode) {
        String displayName;

        switch (aspectRationMode) {
            case ASPECT_4_3:
                displayName = "4:3";
                break;
            case ASPECT_AUTO:
                displayName = "AUTO";
                break;
            case ASPECT_16_9:
                displayName = "16:9";
                break;
            default:
                displayName = "err";
                break;
        }

        return displayName;
    }

}
