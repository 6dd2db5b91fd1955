package tv.dalbenia.android.core;

import android.content.Context;
import android.net.Uri;

/**
 * Global uris in the application.
 */
public class Contract {

	public static final String CHANNELS = "channel";
	public static final String CHANNELS_SUBSCRIBED = "channel/subscribed";
	public static final String CONFIGURATION_SUBSCRIBED = "configuration-subscribed";
	public static final String PROGRAMS = "program";

	private static String getAuthority(Context context) {
		String authorityClassName = context != null ? context.getPackageName() : "";
		return authorityClassName;
	}

	public static Uri getAuthorityUri(Context context) {
		return Uri.parse("content://" + getAuthority(context));
	}

	/**
	 * Returns uri that points to configuration content provider.
	 */
	public static Uri getUriConfigurationSubscribed(Context context) {
		return Contract.getAuthorityUri(context).buildUpon().appendPath(CONFIGURATION_SUBSCRIBED).build();
	}

	/**
	 * Returns uri that points to channels content provider.
	 */
	public static Uri getUriChannels(Context context) {
		return getAuthorityUri(context).buildUpon().appendPath(CHANNELS).build();
	}

	/**
	 * Returns uri that points to channels provider that will return only
	 * purchased/subscribed channels.
	 */
	public static Uri getUriChannelsPurchased(Context context) {
		// Encoded append keeps the slash, so this yields two path segments, "channel" and
		// "subscribed".
		return getAuthorityUri(context).buildUpon().appendEncodedPath(CHANNELS_SUBSCRIBED).build();
	}

	/**
	 * Returns uri that points to programs content provider.
	 */
	public static Uri getUriProgram(Context context) {
		return getAuthorityUri(context).buildUpon().appendPath(PROGRAMS).build();
	}

	/**
	 * Path order is timestamp, then channel key.
	 */
	public static Uri buildProgramUri(Context context, String ts, String channelKey) {
		return getUriProgram(context).buildUpon().appendPath(ts).appendPath(channelKey).build();
	}

	public static Uri buildProgramUri(Context context, String ts) {
		return getUriProgram(context).buildUpon().appendPath(ts).build();
	}
}
