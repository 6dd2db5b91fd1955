// Stand-in for the OSMP player SDK's com.telvinex.OSMPUtils.voLog: logs to android.util.Log, formatting the message
// with String.format when arguments are given.
package com.telvinex.OSMPUtils;

import android.util.Log;

public final class voLog {

	private voLog() {
	}

	public static void v(String tag, String message, Object... args) {
		Log.v(tag, format(message, args));
	}

	public static void i(String tag, String message, Object... args) {
		Log.i(tag, format(message, args));
	}

	public static void w(String tag, String message, Object... args) {
		Log.w(tag, format(message, args));
	}

	public static void e(String tag, String message, Object... args) {
		Log.e(tag, format(message, args));
	}

	private static String format(String message, Object... args) {
		return args.length == 0 ? String.valueOf(message) : String.format(message, args);
	}
}
