/*
 * Holds one item's rental rules as public fields that callers fill, or that jAgentHN's native rule
 * calls receive. display() logs them, and shows the expiry time and the current time, both in
 * seconds, as ISO 8601-style strings with a colon in the zone offset.
 */
package com.calbevel.iprm;

import com.calbevel.utils.Logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SMVODRules 
{

	private static final String TAG = "SMVODrules";
	private static String MYISO8601FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	public boolean rentalFlag;
	public long playStartTime;
	public long playWindow;
	public long expiryTime;

	public SMVODRules()
	{
		rentalFlag = false;
		playStartTime = 0;
		playWindow = 0;
		expiryTime = 0;
	}

	public void display()
	{
        Logging.v(TAG, "rentalflag  = " + rentalFlag);
        Logging.v(TAG, "start time  = " + playStartTime);
        Logging.v(TAG, "play window = " + playWindow);
		Logging.v(TAG, "expiry time = " + getTimeInMYISO8601FromSec(expiryTime));
		// Current time is divided down to seconds so that it uses the same unit as expiryTime.
		long now = System.currentTimeMillis()/1000;
		Logging.v(TAG, "NOW time = " + getTimeInMYISO8601FromSec(now));
	}

	public String getTimeInMYISO8601FromSec(final long TimeInSec) 
	{
		// A new formatter is built on each call, and it uses the JVM's default time zone and
		// locale.
		SimpleDateFormat sdf1 = new SimpleDateFormat(MYISO8601FORMAT);
		// The input is in seconds but Date needs milliseconds, so 1700000000 becomes
		// 1700000000000.
		String retTime = sdf1.format(new Date(TimeInSec*1000));
		StringBuffer sb = new StringBuffer(retTime);

		// turn the "+hhmm" zone offset into "+hh:mm"
		return(sb.insert(retTime.length()-2,':').toString());
	}


}
