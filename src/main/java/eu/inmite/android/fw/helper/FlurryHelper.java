/*
 * Static gate in front of FlurryAgent analytics: each method forwards to the matching FlurryAgent
 * call only after enable has stored a non-null API key, and otherwise does nothing. The key lives
 * in shared static state and is also the value onStartSession hands to Flurry, so enable must run
 * before sessions start for any reporting to happen. Most methods write their arguments to
 * DebugLog whether reporting is on or not.
 */
package eu.inmite.android.fw.helper;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import eu.inmite.android.fw.DebugLog;

import java.util.Map;

/**
 * Class FlurryHelper is response for simply handle Flurry reporting
 */
public class FlurryHelper {

    // reporting is enabled only after an API key has been set
    private static String mApiKey = null;

    public static void enable(String apiKey) {
        DebugLog.v("FlurryHelper.enable()");
        // Passing null turns reporting back off, because every method checks mApiKey against null
        // before calling Flurry.
        mApiKey = apiKey;
    }

    public static void onPageView() {
        if (mApiKey != null) {
            FlurryAgent.onPageView();
        }
    }

    public static void logEvent(String eventId) {

        DebugLog.v("FlurryHelper.logEvent(" + eventId + ")");

        if (mApiKey != null) {
            FlurryAgent.logEvent(eventId);
        }
    }

    /**
     * Unlike the single-argument variant, this one writes nothing to DebugLog.
     */
    public static void logEvent(final String eventId, final Map<String, String> params) {
        if (mApiKey != null) {
            FlurryAgent.logEvent(eventId, params);
        }
    }

    /**
     * Logs named event with no attached parameters.
     * @param eventId - name of the event
     * @param timed - if timed is true, this specifies the event to be timed, for a duration
     */
    public static void logEvent(final String eventId, final boolean timed) {
        DebugLog.v("FlurryHelper.logEvent(" + eventId + ", " + timed + ") - timed variant");
        if (mApiKey != null) {
            FlurryAgent.logEvent(eventId, timed);
        }
    }

    /**
     * Same gate as the other variants; with timed true, the event is meant to be closed later
     * through endTimedEvent with the same eventId.
     */
    public static void logEvent(final String eventId, final Map<String, String> params, final boolean timed) {
        if (mApiKey != null) {
            FlurryAgent.logEvent(eventId, params, timed);
        }
    }

    public static void endTimedEvent(final String eventId) {
        DebugLog.v("FlurryHelper.endTimedEvent(" + eventId + ")");
        if (mApiKey != null) {
            FlurryAgent.endTimedEvent(eventId);
        }
    }

    public static void onError(final String identfier, final String message, final String errorClass) {
        DebugLog.v("FlurryHelper.onError(" + identfier + "," + message + ", " + errorClass + ")");
        if (mApiKey != null) {
            FlurryAgent.onError(identfier, message, errorClass);
        }
    }

    public static void onError(final String identfier, final String message, final Throwable throwable) {
        // throwable must not be null: getLocalizedMessage() runs before the key check, so a null
        // throwable throws here even when reporting is off.
        DebugLog.v("FlurryHelper.onError(" + identfier + "," + message + ", " + throwable.getLocalizedMessage() + ")");
        if (mApiKey != null) {
            FlurryAgent.onError(identfier, message, throwable);
        }
    }

    public static void onStartSession(final Context context) {
        DebugLog.v("FlurryHelper.onStartSession()");
        if (mApiKey != null) {
            // The stored key is used here as the session key; everywhere else it only serves as
            // the on/off switch.
            FlurryAgent.onStartSession(context, mApiKey);
        }
    }

    public static void onEndSession(final Context context) {
        DebugLog.v("FlurryHelper.onEndSession()");
        if (mApiKey != null) {
            FlurryAgent.onEndSession(context);
        }
    }
}
