/*
 * Wraps android.util.Log behind one shared threshold, LEVEL, so that each of the five level
 * methods forwards a message only when LEVEL is at or below that method's priority. When file
 * logging is on, each message that passes the threshold is also appended as "tag message" to a
 * buffered file on external storage. initLogLevel must run first: it picks the threshold from a
 * marker file and creates the builder that file writes reuse. fileLogging(true) opens the writer
 * and fileLogging(false) flushes and closes it.
 */
package com.calbevel.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class Logging {
	private static final int ENABLE_LOG = 1;
	private static final int DISABLE_LOG = 7;
	/**
	 * With the platform priorities (VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6), the default of
	 * WARN lets w and e through and drops i, d and v.
	 */
	static int LEVEL = Log.WARN;
	private static final String LOG_FILE = "vms_sdk.log";
	private static final String SDK_TAG = "###xxx--- ";
	private static final boolean ENABLE_SDK_TAG = false;
	private static final String VERBOSE_LOG_LEVEL_INDICATOR = "vms_verbose.txt";
	private static BufferedWriter mBufferedWriter;
	private static StringBuilder mStringBuffer;
	private static boolean mFileLogging = false;
	private static final boolean ENCODE = false;
	
	public static void i(String tag, String string) {
	     if (LEVEL <= Log.INFO) {
	          Log.i(tag, string);
	          if(mFileLogging) {
	        	  writeToFile(tag, string);
	          } 
	     }
	  }
	
	public static void e(String tag, String string) {
	     if (LEVEL <= Log.ERROR) {
	          Log.e(tag, string);
	          if(mFileLogging) {
	        	  writeToFile(tag, string);
	          }
	     }
	 }
	
	public static void d(String tag, String string) {
	     if (LEVEL <= Log.DEBUG) {
	          Log.d(tag, string);
	          if(mFileLogging) {
	        	  writeToFile(tag, string);
	          }
	     }
	 }
	
	public static void v(String tag, String string) {
	     if (LEVEL <= Log.VERBOSE) {
	          Log.v(tag, string);
	          if(mFileLogging) {
	        	  writeToFile(tag, string);
	          }
	     }
	 }
	
	public static void w(String tag, String string) {
	     if (LEVEL <= Log.WARN) {
	          Log.w(tag, string);
	          if(mFileLogging) {
	        	  writeToFile(tag, string);
	          }
	     }
	 }
	
	public static void enableVerboseLogging() {
		LEVEL = Log.VERBOSE;
	}
	
	public static void disableVerboseLogging() {
		LEVEL = Log.WARN;
	}
	
	/**
	 * The file is created at the external storage root and truncated, because FileWriter is not
	 * opened in append mode. If opening fails, the flag stays true but the writer stays null, so
	 * later writes are skipped.
	 */
	public static void fileLogging(boolean flag, String logFileName) {
		mFileLogging = flag;
		if(mFileLogging) {
			try {
	        	String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + logFileName;
	        	FileWriter fileWirter = new FileWriter(logFilePath);
				mBufferedWriter = new BufferedWriter(fileWirter);
			} catch (Exception e) {
					e("Logging"," ERROR Can not create log file "+LOG_FILE);
			}
		} else {
			try {
				if(mBufferedWriter != null) {
					// Lines are buffered, so they may only reach disk at this flush.
					mBufferedWriter.flush();
					mBufferedWriter.close();
				}
			} catch (IOException e) {
				e("Logging"," ERROR Can not create log file ");
			}
		}
	}
	
	/**
	 * Relies on mStringBuffer from initLogLevel; calling it before initLogLevel would dereference
	 * null.
	 */
	private static void writeToFile(String tag,String data) {
		mStringBuffer.setLength(0);
		mStringBuffer.append(tag);mStringBuffer.append(" ");mStringBuffer.append(data);
		try {
			if(mBufferedWriter != null) {
				mBufferedWriter.write(mStringBuffer.toString());
				mBufferedWriter.newLine();
			}
		} catch (Exception e) {
			// Calls Log.e directly rather than e(), so a failed write does not loop back into
			// writeToFile.
			Log.e("Logging"," ERROR Unable to write to log file "+mStringBuffer.toString());
		}
	}
	
	public static void initLogLevel() {
		mStringBuffer = new StringBuilder(100);
		// Verbose logging is switched on by the presence of a marker file on the sdcard
		boolean isVerbose = Utils.isFileExists(VERBOSE_LOG_LEVEL_INDICATOR, false);
		if(isVerbose) {
			LEVEL = Log.VERBOSE;
		} else {
			LEVEL = Log.WARN;
		}
	}
}
