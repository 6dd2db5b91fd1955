/*
 * Wraps six private native methods behind public methods that each return an int status. Every
 * wrapper starts from -1 and returns the native result if the call links, so -1 means the native
 * symbol could not be found. That case is logged instead of thrown. The ERR_ constants give names
 * to status values 0 to 9 for callers to compare against. This class loads no library itself, so
 * the native code must already be loaded in the process before any wrapper can return anything but
 * -1.
 */
package com.calbevel.iprm;

import com.calbevel.dtcpiprm.VersionNumber;
import com.calbevel.utils.Logging;

public class X509AinfoGen 
{
	public static final int ERR_NO_ERROR 		= 0;
	public static final int ERR_INVALID_PARAM 	= 1;
	public static final int ERR_OUT_OF_MEMORY  	= 2;
	public static final int ERR_NOT_AVAILABLE  	= 3;
	public static final int ERR_DEVICE_ERROR   	= 4;
	public static final int ERR_FILE_IO_ERR    	= 5;
	public static final int ERR_CERT_ERROR     	= 6;
	public static final int ERR_TOO_SMALL_INPUT = 7;
	public static final int ERR_DECRYPT_FAILED 	= 8;
	public static final int ERR_SIGN_FAILED    	= 9;	

	private static final String TAG = X509AinfoGen.class.getSimpleName();

	/**
	 * Only logs the version number; all native work happens in the wrapper methods.
	 */
	public X509AinfoGen() throws Exception
	{
		VersionNumber.logVersion();
	}

	public int GenerateX509Ainfo(X509Ainfo X509Ainfo)
	{
		// -1 stays distinct from ERR_NO_ERROR (0) and the other ERR_ codes (1 to 9), so it marks a
		// link failure and nothing else.
		int retVal = -1;
		try
		{
			retVal = Generate_X509Ainfo(X509Ainfo);
		}
		catch (UnsatisfiedLinkError e) 
		{
			Logging.e(TAG,"EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
		}
		return retVal;
	}

	public int GetHUID(X509Ainfo X509HUIDData)
	{
		int retVal = -1;
		try
		{
			retVal = Get_HUID(X509HUIDData);
		}
		catch (UnsatisfiedLinkError e) 
		{
			Logging.e(TAG,"EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
		}
		return retVal;
	}

	public int GetRSAPublicKey(X509Ainfo X509RSAPubKey)
	{
		int retVal = -1;
		try
		{
			retVal = Get_RSAPublicKey(X509RSAPubKey);
		}
		catch (UnsatisfiedLinkError e) 
		{
			Logging.e(TAG,"EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
		}
		return retVal;
	}

	/**
	 * smhnHome is passed unchanged to the native Init as its ModuleName argument.
	 */
	public int SMHNInit(final String smhnHome)
	{
		int retVal = -1;
		try
		{
			retVal = Init(smhnHome);
		}
		catch (UnsatisfiedLinkError e) 
		{
			Logging.e(TAG,"EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
		}
		return retVal;
	}

	public int Encrypt(byte[] pInBuff, X509Ainfo X509Decrypt)
	{
		int retVal = -1;
		try
		{
			// The length comes from the whole array, so a null pInBuff throws NullPointerException
			// here, and the catch, which handles only UnsatisfiedLinkError, does not stop it.
			retVal = RSA_Encrypt(pInBuff,pInBuff.length,X509Decrypt);
		}
		catch (UnsatisfiedLinkError e) 
		{
			Logging.e(TAG,"EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
		}
		return retVal;
	}

	public int Decrypt(byte[] pInBuff, X509Ainfo X509Decrypt)
	{
		int retVal = -1;
		try
		{
			// As in Encrypt, the full array is passed, with no offset or partial length.
			retVal = RSA_Decrypt(pInBuff,pInBuff.length,X509Decrypt);
		}
		catch (UnsatisfiedLinkError e) 
		{
			Logging.e(TAG,"EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
		}
		return retVal;
	}

	/**
	 * Under JNI naming rules these names must match symbols exported for this class; if one is
	 * missing, the wrapper that calls it gets UnsatisfiedLinkError.
	 */
	private native int Init(String ModuleName);

	private native int Generate_X509Ainfo(X509Ainfo X509Ainfo);

	private native int Get_HUID(X509Ainfo X509HUIDData);

	private native int Get_RSAPublicKey(X509Ainfo X509RSAPubKey);

	private native int RSA_Encrypt(byte[] pInBuff, int InLen, X509Ainfo X509Decrypt);

	private native int RSA_Decrypt(byte[] pInBuff, int InLen, X509Ainfo X509Decrypt);


}
