/*
 * Static helpers for an Android app: existence checks and writes for files on external storage,
 * recursive deletion, image and download folders under that storage, bitmap loading and scaling,
 * Wi-Fi and network status, hex formatting, root detection and small string conversions.
 * isFileExists is the shared existence test. getBitmapFromSdcard, isClearStreamerHack and
 * Logging.initLogLevel all use it, so its rules about storage state apply to them as well.
 * Diagnostic output goes through Logging, so it follows that class's level.
 */
package com.calbevel.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;

public class Utils {
	
	static String TAG = Utils.class.getSimpleName();
	public static String JAR_VERSION = "1.0.0.1";
	/**
	 * Process-wide flag, changed only through setSysRebootSent and read through sysRebootSent.
	 */
	static boolean systemRebootSent = false;
	private Context mContext;
	private static boolean mIsX86;
	
	public static boolean sysRebootSent() {
		return systemRebootSent;
	}
	
	public static void setSysRebootSent(boolean val) {
		systemRebootSent = val;
	}
	
	public Utils(Context cxt) {
		mContext = cxt;
	}
	
	/**
	 * With absPath false the name is placed under the storage root, e.g. ("vms_verbose.txt",
	 * false) checks "<storage>/vms_verbose.txt". The result is false unless storage is mounted,
	 * read-write or read-only. An exception thrown by exists() counts as absent.
	 */
	public static boolean isFileExists(String filePathOrName, boolean absPath) {
	    boolean retVal = true;
	    File sdPath = Environment.getExternalStorageDirectory();
	    String path;
	    path = filePathOrName;
	    if(!absPath) {
	    	path = sdPath.getAbsolutePath() + "/" + filePathOrName;
	    }
	    Logging.i(TAG," isFielExists() path= "+path);
	    String state = Environment.getExternalStorageState();
	    if (  Environment.MEDIA_MOUNTED.equals(state) ||
	    		Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	File f = new File(path);
	    	if(f != null && f.getAbsolutePath() != null) {
	    		boolean bResult = false;
	    		try {
	    			bResult = f.exists();
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    	    if(!bResult) {
	    	    	Logging.i(TAG," isFielExists()==false");
		    		retVal = false;
	    	    }else {
	    	    	Logging.i(TAG," isFielExists() SUCCESS");
	    	    	retVal = true;
	    	    }
	    	} else {
	    		Logging.i(TAG," isFielExists()  == null");
	    		retVal = false;
	    	}
	    } else {
    		Logging.i(TAG," isFielExists() sdcard state= "+Environment.MEDIA_MOUNTED_READ_ONLY);
    		retVal = false;
    	}
	    return retVal;
	}
	
	/**
	 * Replaces any existing file, because the stream is not in append mode, and encodes with the
	 * platform default charset. It returns false on a null argument or on any open or write
	 * failure, and closes the stream in every case once it has been opened.
	 */
	public static boolean writeToFile(String fileName, String writeString) {
		if(fileName == null || writeString == null) {
			return false;
		}
		BufferedOutputStream bos;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(fileName));
		} catch (Exception e1) {
			Logging.e(TAG," ERROR writeToFile Unable to create file "+fileName);
			return false;
		}
		try {
			bos.write(writeString.getBytes());
			bos.flush();
		} catch (IOException e) {
			Logging.e(TAG," ERROR writeToFile Unable to write to file "+fileName);
			return false; 
		} finally {
			try {
				bos.close();
			} catch (IOException e) {}
		}
		return true;
	}
	
	/**
	 * Looks for "<storage>/data/images/<progId>.jpg". The result is null when that file is missing
	 * or when BitmapFactory cannot decode it.
	 */
	public static Bitmap getBitmapFromSdcard(String progId) {
		Bitmap bitmap = null;
		String fileName = getAppImageDir()+"/"+progId+".jpg";
		boolean isImageAvailable = isFileExists(fileName, true);
		if(isImageAvailable) {
			bitmap = BitmapFactory.decodeFile(fileName);	
		}
		return bitmap;
	}
	
	public static String getFileName(String url) {
		String fileName = url;
		int index = url.lastIndexOf("/");
		if(index != -1) {
			try	{
				fileName = url.substring(index+1,url.length());
			} catch(Exception e) {
				e.printStackTrace();
			} 
		}
		return fileName;
	}
	
	public static String getMyIPAddress(Context cxt) {
		WifiManager wifiManager = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		String formatedIpAddress = null;
		try {
			formatedIpAddress = String.format("%d.%d.%d.%d",
					(ipAddress & 0xff), (ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
		} catch(Exception e) {
			e.printStackTrace();
		}
		return formatedIpAddress;
	}
	
	public static String nullCheck(String data, String defaultReturnData) {
		return ((data == null)?defaultReturnData:data);
	}
	
	public static String[] nullCheck(String[] data, String[] defaultReturnData) {
		return ((data == null)?defaultReturnData:data);
	}
	
	public static String getAppName(Context cxt) {
		Resources appResource = cxt.getResources();
		// Looks up the string resource named app_name in the caller's package by name.
		CharSequence sequence = appResource.getText(appResource.getIdentifier(
				"app_name", "string", cxt.getPackageName()));
		return ((sequence == null)?"DummyAppName":sequence.toString());
	}
	
	public static boolean deleteFile(String file) throws IOException {
		File f;
		
		try	{
			 f = new File(file);
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return delete(f);
	}
	
	public static boolean deleteFile(File file) throws IOException {
		return delete(file);
	}
	
	/**
	 * Works depth first: children are deleted recursively, and the directory itself is deleted
	 * only when its listing is empty afterwards. The result comes from the delete call on this
	 * path, not from the children.
	 */
	public static boolean delete(File file) throws IOException {
		Logging.i(TAG,"  delete()");
		boolean bStatusDir = true;
		if (file.isDirectory()) {
			if (file.list().length == 0) {
				bStatusDir = file.delete();
			} else {
				String files[] = file.list();

				for (String temp : files) {
					File fileDelete = new File(file, temp);
					Thread.yield();
					delete(fileDelete);
				}

				if (file.list().length == 0) {
					bStatusDir = file.delete();
				}
				Logging.i(TAG,"  Directory: " + file.getAbsolutePath() + " deletion " + bStatusDir);
			}
		} else {
			bStatusDir = file.delete();
			Logging.i(TAG,"  File: " + file.getAbsolutePath()
					+ " deletion " + bStatusDir);
		}
		return bStatusDir;
	}
	
	/**
	 * mkdir creates only the last folder, so "<storage>/data" must already exist. The path is
	 * returned whether or not creation succeeded.
	 */
	public static String getAppImageDir() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/images";
		File logoFileFolder = new File(path);
		if(!logoFileFolder.exists() && !logoFileFolder.isDirectory()) {
			logoFileFolder.mkdir();
		}
		return path;
	}
	
	public static String getAppProgDownloadDir() {
		String appProgDownloadDir =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/downloadPrograms";
		File fileFolder = new File(appProgDownloadDir);
		if(!fileFolder.exists() && !fileFolder.isDirectory()) {
			fileFolder.mkdir();
		}
		return appProgDownloadDir;
	}
	
	/*
	 * Convert array values to comma seperated values.
	 */
	public static String convertArrayToString(String[] strArray) {
		// Joins with commas and no spaces, e.g. {"a","b","c"} gives "a,b,c". An empty array gives
		// "".
		String retString = "";
		for (int i = 0; i < strArray.length; i++) {
			retString +=	strArray[i];
			if (i < strArray.length - 1) {
				retString +=	",";
			}
		}
		return retString;
	}
	
	/*
	 * Convert comma separated string to string array
	 */
	public static String[] convertStringToArray(String str) {
		// String.split drops trailing empty entries, so "a,b," gives {"a","b"} and "" gives {""}.
		// An element that contained a comma does not survive a round trip through
		// convertArrayToString.
		String[] arr = str.split(",");
		return arr;
	}
	
	/*
	 * Resize the bitmap to the given height and width.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		// Note the argument order, height before width. A 200x100 bitmap with newWidth 100 and
		// newHeight 50 gets scale factors of 0.5 on both axes. The two factors are independent, so
		// the aspect ratio can change.
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;  
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION  
		Matrix matrix = new Matrix();  
		// RESIZE THE BIT MAP  
		matrix.postScale(scaleWidth, scaleHeight);  

		// "RECREATE" THE NEW BITMAP  
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);  
		return resizedBitmap;  
	}

	public static boolean isWiFiConnected(Context cxt) {
		ConnectivityManager connMgr = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device with no Wi-Fi type returns false. Anything short of connected returns false.
		NetworkInfo netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo == null) {
			return false;
		}
		WifiManager wifiMgr = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
		Logging.i(TAG,"  netInfo "+netInfo.toString());
		Logging.i(TAG,"  wifiMgr "+wifiMgr.getConnectionInfo().getSSID());
		// This connection state of the Wi-Fi network alone decides the result.
		if (netInfo.isConnected()) {
			return true;
		} else {
			if (3 == wifiMgr.getWifiState()) {
				return false;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Only the active network counts, and only when its type is Wi-Fi, mobile or Ethernet. An
	 * active network of any other type returns false.
	 */
	public static boolean isNetConnectionAvailable(Context cxt) {
		boolean result = false;
		ConnectivityManager connMgr = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		if(netInfo != null) {
			int netType = netInfo.getType();
			if(netInfo.isConnected() && ( netType == ConnectivityManager.TYPE_WIFI || 
					netType == ConnectivityManager.TYPE_MOBILE || netType == ConnectivityManager.TYPE_ETHERNET)) {
				result = true;
			}
		}
		return result;
	}
	
	public static boolean isClearStreamerHack() {
		// Checks for a file with this name at the external storage root.
		return isFileExists("clear_streamer.cfg", false);
	}
	
	/**
	 * The screenLayout size bits are compared first with XLARGE, then with LARGE. Small and normal
	 * layouts return false.
	 */
	public static boolean isAndroidTablet(Context cxt) {
		boolean mIsLarge = false;
		mIsLarge = (cxt.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_XLARGE;
		if(mIsLarge) return true;
		mIsLarge = (cxt.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_LARGE;
		return mIsLarge ? true : false;
	}
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, e.g. {0x0A, (byte)0xFF} gives
	 * "0AFF". Masking before the shift keeps negative bytes in the 0 to 15 index range.
	 */
	public static String getHex( byte [] raw ) {
		if ( raw == null ) {
			return null;
		}
		final StringBuilder hex = new StringBuilder( 2 * raw.length );
		for ( final byte b : raw ) {
			hex.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append( "0123456789ABCDEF".charAt( (b & 0x0F))  );
		}
		return hex.toString();
	}
	
	/**
	 * Checks run in order and stop at the first hit: build tags containing "test-keys", then a
	 * Superuser.apk file, then the command probes. A failed or throwing file check falls through
	 * to the next one.
	 */
	public static boolean isDeviceRooted() {
		String buildTags = android.os.Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}

		try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
				return true;
			}
		}
		catch (Exception e1) {
		}

		String[] symlinks = {
				"/sbin/",
				"/system/bin/",
				"/system/xbin/",
				"/system/xbin/which",
				"/data/local/xbin/",
				"/system/bin/which",
				"/data/local/bin/",
				"/system/sd/xbin/",
				"/system/bin/failsafe/",
				"/data/local/"
		};
		// A command counts as successful only when it runs and exits with code 0, so this
		// returns true when su is found.
		boolean canSelfSuCmd = canExecuteCommand("which su");
		if(canSelfSuCmd) {
			return canSelfSuCmd;
		}
		// Each entry is joined with " su" as a separate argument, e.g. "/system/bin/ su". Any
		// entry that runs and exits with code 0 returns true.
		for (String symlink : symlinks) {
			String currCmd = symlink + " su";
			canSelfSuCmd = canExecuteCommand(currCmd);
			if(canSelfSuCmd) {
				return true;
			}
		}
		return canSelfSuCmd;
	}
	/**
	 * Blocks the calling thread until the process exits. An exception, such as a program that
	 * cannot be started, counts as not successful.
	 */
	private static boolean canExecuteCommand(String command) {
		boolean executedSuccesfully = false;
		try {
			Process process = Runtime.getRuntime().exec(command);
			executedSuccesfully = process.waitFor() == 0;
		}	catch (Exception e)	{
		}
		return executedSuccesfully;
	}
	
	public static String parseIpFromUrl(String url) {
		String ip = null;
		InetAddress address = null;
		try {
			address = InetAddress.getByName(new URL(url).getHost());
		} catch (Exception e) {
		}
		if(address != null) ip = address.getHostAddress();
		return ip;
	}
	
	public static boolean isX86Processor() {
		String cpuType = android.os.Build.CPU_ABI;
		Logging.v(TAG," Processor Type "+cpuType);
		// A substring test, so both "x86" and "x86_64" return true.
		if(cpuType.contains("x86")) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Returns "abi: <CPU_ABI>" followed by every line of /proc/cpuinfo, each ending in a newline.
	 * If that file is absent, only the abi line is returned. A read error gives null.
	 */
	private static String getInfo() {
		String cpuInfoPath = "/proc/cpuinfo";
	    String line="";
	    StringBuffer stringBuffer = new StringBuffer();
	    stringBuffer.append("abi: ").append(Build.CPU_ABI).append("\n");
	    if(new File(cpuInfoPath).exists()) {
	        try {
	            BufferedReader reader = new BufferedReader(new FileReader(new File(cpuInfoPath)));
	            do{
	                if((line = reader.readLine()) == null){
	                    reader.close();
	                    break;
	                }
	                stringBuffer.append(line+"\n");
	            } while(true);
	        } catch(IOException e){
	            e.printStackTrace();
	            return null;
	        } 
	    } 
	    return stringBuffer.toString();
	}
}
