/*
 * Loads two native libraries in a fixed order at construction, then exposes native IPRM operations
 * through public wrapper methods. Most wrappers turn any Exception or UnsatisfiedLinkError from
 * the native side into an IPRMException that carries only the message, so callers catch one
 * checked type. getRightsInfo lets the native IPRMException pass through without a try block, and
 * getIPRMVersion logs a link failure and returns an empty string. The class has no instance
 * fields, so whatever state init, sessions and close share is held on the native side, which is
 * reachable only once the constructor has succeeded.
 */
package com.calbevel.iprm;

import com.calbevel.dtcpiprm.VersionNumber;
import com.calbevel.utils.Logging;

public class jAgentHN {

	private static final String TAG = jAgentHN.class.getSimpleName();

	/**
	 * If either library fails to load, the constructor throws and no object exists, so no wrapper
	 * can run against half-loaded native code.
	 */
	public jAgentHN() throws Exception  {
		   VersionNumber.logVersion();
	// theLib is reused: it first names the crypto interface library and is switched to the agent
	// library only after that load succeeds.
	String theLib = "iprmCryptoInterface";
        try
        {
            Logging.v(TAG,"BEFORE loading lib : " + theLib);
            System.loadLibrary(theLib);
            Logging.v(TAG,"DONE loading library " + theLib);
	    // This fixes the load order: the crypto interface library first, the agent library second.
	    theLib = "IPRM_AndroidAgent";
        }
        catch (UnsatisfiedLinkError e)
        {
            // Each catch rethrows as a plain Exception built from the cause's toString(), so the
            // cause's class name and text are kept but not the cause object.
            throw new Exception(e.toString());
        }
        catch (SecurityException e)
        {
            throw new Exception(e.toString());
        }
        catch (Exception egen)
        {
            throw new Exception(egen.toString());
        }
        catch (OutOfMemoryError e) 
        {
            // OutOfMemoryError is caught too, so even an allocation failure during loading reaches
            // the caller as Exception.
            throw new Exception(e.toString());
        }
        // The second load uses exactly the same handling as the first.
        try
        {
            Logging.v(TAG,"BEFORE loading lib : " + theLib);
            System.loadLibrary(theLib);
            Logging.v(TAG,"DONE loading library NEW:::: " + theLib);
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new Exception(e.toString());
        }
        catch (SecurityException e)
        {
            throw new Exception(e.toString());
        }
        catch (Exception egen)
        {
            throw new Exception(egen.toString());
        }
        catch (OutOfMemoryError e) 
        {
            throw new Exception(e.toString());
        }		

	}

	/**
	 * Private natives; the public methods below wrap them one for one, apart from the unused
	 * iprmGetVersion path, which getIPRMVersion covers.
	 */
	private native String iprmGetVersion();

	/**
	 * Most natives declare Exception, so native code may throw Java exceptions, which the wrappers
	 * convert to IPRMException.
	 */
	private native int iprmInit(String entity, String role, String IPaddr, boolean resetIPRM,
			String proDir, String iprmHomeDir, String lodDir, String idid) throws Exception;

	private native int iprmClose() throws Exception;

	private native int iprmGetMP4Offset(String fname, byte[] byte8offset) throws Exception;

	private native int iprmDecryptMP4(final String aSSID, byte[] ainPacket, int aPacketLen,
			                           byte[] aOutPacket,byte[] inOffset) throws Exception;

	private native int iprmGetSMProtectedBlobFromMP4(String fname, byte[] outPblob) throws Exception;

	private native String iprmEstablishSessionForLicensedContentMSC(String contID,
						String destName, String destRealm, String entity,
						String rightsRequestAction, String rightsRequestString) throws Exception;

	private native int iprmTerminateSession(final String aSSID) throws Exception;

	private native int iprmCreateEntity(String KDCname, String KDCrealm, String principal,
				String TimeServerName, int blobLen, byte[] blob) throws Exception;

	private native int iprmGetEntityConfigSize(String principal, String realm, String type)  throws Exception;

	private native int iprmEnroll(byte[] entityConfig) throws Exception;

	private native String iprmCreateRightsDataFile(String content, byte[] jxml, int xLen, byte[] jrule, int kLen) throws Exception;

	private native int iprmValidateRights(String content) throws Exception;

	/**
	 * This is the only native declared to throw IPRMException directly, which is why getRightsInfo
	 * needs no conversion.
	 */
	private native SMVODRules iprmGetRightsInfo(String content, SMVODRules ruleobj) throws IPRMException;	

	private native int iprmGetSMVODRule(String inContent, SMVODRules ruleobj) throws Exception;

	private native String iprmCreateLicense(String content, byte[] inCK, String url, String encAlg,
                                String authAlg, String df, boolean rentalFlag,
                                long playStartTime, long playWindow, long expiryTime,
                                boolean updateFlag) throws Exception;

	private native int iprmDeleteLicense(String contentID) throws Exception;

	private native int iprmUpdateSecureTime(byte[] xml, int xmlSize, long sleepTime) throws Exception;

	private native String iprmValidateHLSvodRights(byte[] xml, int xmlSize) throws Exception;

	private native String iprmCloneLicense(String inContent, String destContent,
				               String anEncAlg, String anAuthAlg, String ContDataFormat) throws Exception;

	private native int iprmGetClientCert(String kdcName, int certType) throws Exception;

	private native String iprmGetHostID() throws Exception;
	
	/**
	 * Exception and UnsatisfiedLinkError are unrelated types, one an Exception and one an Error,
	 * so the order of the two catches makes no difference.
	 */
	public int init(String entity, String role, String IPaddr, boolean resetIPRM,
			String proDir, String iprmHomeDir, String lodDir, String idid) throws IPRMException
	{
		try
		{
			// There are no argument checks here; nulls reach the native method as they are.
			return iprmInit(entity, role, IPaddr, resetIPRM, proDir, iprmHomeDir, lodDir, idid);
		}
		catch (Exception e) 
		{
			// Only getMessage() is kept, so a cause with no message gives an IPRMException whose
			// toString() returns null.
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	/**
	 * There is no guard against calling close before init or calling it twice; the native status
	 * is returned as it is.
	 */
	public int close() throws IPRMException
	{
		try
		{
			return iprmClose();
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	public int getMP4Offset(String fname, byte[] byte8offset) throws IPRMException
	{
		try
		{
			return iprmGetMP4Offset(fname,byte8offset);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}


	public int decryptMP4(final String aSSID, byte[] ainPacket, int aPacketLen,
                           byte[] aOutPacket,byte[] inOffset) throws IPRMException
	{
		try
		{
			// aPacketLen is passed separately from the array, and nothing here checks it against
			// the length of ainPacket or aOutPacket.
			return iprmDecryptMP4(aSSID,ainPacket,aPacketLen,aOutPacket,inOffset);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	/**
	 * The caller supplies outPblob; its size is not checked here.
	 */
	public int getSMProtectedBlobFromMP4(String fname, byte[] outPblob) throws IPRMException
	{
		try
		{
			return iprmGetSMProtectedBlobFromMP4(fname,outPblob);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}


	/**
	 * The public name drops the MSC suffix of the native method it calls; the parameters keep the
	 * same order.
	 */
	public String establishSessionForLicensedContent(final String contID, final String destName, final String destRealm,
									  final String entity, final String rightsRequestAction,
									  final String rightsRequestString) throws IPRMException
	{
		try
		{
			return iprmEstablishSessionForLicensedContentMSC(contID, destName, destRealm, entity,rightsRequestAction,rightsRequestString);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}


	public int terminateSession(final String aSSID) throws IPRMException
	{
		try
		{
			return iprmTerminateSession(aSSID);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}


	public int deleteLicense(final String contentID) throws IPRMException
	{
		try
		{
			return iprmDeleteLicense(contentID);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}


	/**
	 * The parameter names differ from the native ones, but the order is the same: original id,
	 * clone id, two algorithms, data format.
	 */
	public String cloneLicense(final String origContID, final String cloneContID,
					   final String encAlg, final String authAlg, final String contDataFormat) throws IPRMException
	{
		try
		{
			return iprmCloneLicense(origContID, cloneContID, encAlg, authAlg, contDataFormat);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	public String createLicense(final String content, byte[] inCK, final String url, final String encAlg,
		final String authAlg, final String df, boolean rentalFlag,
                                long playStartTime, long playWindow, long expiryTime,
                                boolean updateFlag) throws IPRMException
	{
		try
		{
			// All eleven arguments go through in order; the four rental values carry the same
			// names as the SMVODRules fields.
			return iprmCreateLicense(content, inCK, url, encAlg, authAlg, df, rentalFlag, playStartTime,
				playWindow, expiryTime, updateFlag);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}


	public int getSMVODRule(final String inContent, SMVODRules ruleobj) throws IPRMException
	{
		try
		{
			// ruleobj is handed to native code as is; the int returned is the native status.
			return iprmGetSMVODRule(inContent, ruleobj);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	public String getHostID() throws IPRMException
	{
		try
		{
			return iprmGetHostID();
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	public int getEntityConfigSize(String principal, String realm, String type) throws IPRMException
	{
		try
		{
			return iprmGetEntityConfigSize(principal, realm, type);	
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	public int createEntity(String KDCname, String KDCrealm, String principal,
				String TimeServerName, int blobLen, byte[] blob) throws IPRMException
	{
		try
		{
			// blobLen is passed alongside blob and is not compared with blob.length here.
			return iprmCreateEntity(KDCname, KDCrealm, principal,TimeServerName, blobLen, blob);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	public int enroll(byte[] entityConfig) throws IPRMException
	{
		try
		{
			return iprmEnroll(entityConfig);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	public String createRightsDataFile(String content, byte[] jxml, int xLen, byte[] jrule, int kLen) throws IPRMException
	{
		try
		{
			// xLen and kLen are passed beside their arrays and are not compared with their lengths
			// here.
			return iprmCreateRightsDataFile(content, jxml, xLen, jrule, kLen);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	public int validateRights(String content) throws IPRMException
	{
		try
		{
			return iprmValidateRights(content);
		}
		catch (Exception e) 
		{
			// This is the only wrapper that logs the native message before converting it.
			Logging.v(TAG, "validateRights: " + e.getMessage());
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	/**
	 * With no try block, an IPRMException from native code passes straight through, while an
	 * UnsatisfiedLinkError or runtime exception reaches the caller unconverted.
	 */
	public SMVODRules getRightsInfo(final String content, SMVODRules ruleobj) throws IPRMException
	{
			return iprmGetRightsInfo(content, ruleobj);
	}

	public int updateSecureTime(byte[] xml, int xmlSize, long sleepTime) throws IPRMException
	{
		try
		{
				// xmlSize is passed separately from xml.length, as in validateHLSvodRights.
				return iprmUpdateSecureTime(xml, xmlSize, sleepTime);
		}
		catch (Exception e)
		{
				throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e)
		{
				throw new IPRMException(e.getMessage());
		}
	}

	public String validateHLSvodRights(byte[] xml, int xmlSize) throws IPRMException
	{
		try
		{
				return iprmValidateHLSvodRights(xml, xmlSize);
		}
		catch (Exception e)
		{
				throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e)
		{
				throw new IPRMException(e.getMessage());
		}
	}

	/**
	 * The public name differs from the native iprmGetClientCert it calls.
	 */
	public int getSSLClientCert(String kdcName, int certType) throws IPRMException
	{
		try
		{
			return iprmGetClientCert(kdcName,certType);
		}
		catch (Exception e) 
		{
			throw new IPRMException(e.getMessage());
		}
		catch (UnsatisfiedLinkError e) 
		{
			throw new IPRMException(e.getMessage());
		}
	}

	public String getIPRMVersion()
	{
		// Starting from an empty string means a link failure yields "" rather than null, though a
		// null from native code is still returned as it is.
		String retVal = "";
		try
		{
			retVal = iprmGetVersion();
		}
		catch (UnsatisfiedLinkError e) 
		{
			Logging.e(TAG,"EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
		}
		return retVal;
	}


}
