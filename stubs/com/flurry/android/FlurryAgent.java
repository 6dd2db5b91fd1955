// Stand-in for the Flurry analytics SDK's com.flurry.android.FlurryAgent: sends nothing, only logs (tag "FlurryAgent",
// debug level) what would have been reported.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		// Sessions, events and errors are only logged here; the Flurry SDK reports them to its
		// service.
		Log.d(TAG, "session start");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end");
	}

	public static void onPageView() {
		Log.d(TAG, "page view");
	}

	public static void logEvent(String eventId) {
		logEvent(eventId, null, false);
	}

	public static void logEvent(String eventId, boolean timed) {
		logEvent(eventId, null, timed);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		logEvent(eventId, parameters, false);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.d(TAG, "event " + eventId + (parameters != null ? " " + parameters : "") + (timed ? " (timed)" : ""));
	}

	public static void endTimedEvent(String eventId) {
		Log.d(TAG, "end of event " + eventId);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.d(TAG, "error " + errorId + ": " + message + " (" + errorClass + ")");
	}

	public static void onError(String errorId, String message, Throwable throwable) {
		Log.d(TAG, "error " + errorId + ": " + message + " (" + throwable + ")");
	}

	/**
	 * Ignored here; in the SDK it turns its crash capture on or off.
	 */
	public static void setCaptureUncaughtExceptions(boolean capture) {
	}

	public static void setUserId(String userId) {
	}
}
