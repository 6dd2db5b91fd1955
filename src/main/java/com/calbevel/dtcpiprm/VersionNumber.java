/*
 * Holds a fixed version string and a boolean flag, and writes the version to the log when asked.
 */
package com.calbevel.dtcpiprm;

import com.calbevel.utils.Logging;

public class VersionNumber 
{
	public static final boolean FOR_ESAM2 = true;
	private static final String VERSION = "1.0.0.10";

	public static void logVersion()
	{
        Logging.v ("DtcpIprm.jar", "ESAM-2 Version : " + VERSION);
	}
}
