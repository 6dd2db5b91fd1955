/*
 * Wraps android.util.Log: i, e and w always write, while d and v write at debug level only after
 * setDebugFlag(true) sets the shared static flag.
 */
package com.qualelia.client;

import android.util.Log;

public class SMLog {

	static boolean bDebug=false;
	static public void setDebugFlag(boolean DEBUG){
		bDebug=DEBUG;	
	}

	public static void i(String tag, String message){

		Log.i(tag, message);
	}

	public static void e(String tag, String message){

		Log.e(tag, message);
	}

	public static void d(String tag, String message){

		if(bDebug)
			Log.d(tag, message);
	}

	public static void v(String tag, String message){
		if(bDebug)
			Log.d(tag, message);
	}

	public static void w(String tag, String message){

		Log.w(tag, message);
	}
}
