/*
 * Wraps a secure media client and an IPRM agent into one API for registering a device and getting
 * rights to play encrypted content files. Registration calls go straight to the client and turn
 * its failures into MSC exceptions chosen by message text. To acquire rights, the code reads a
 * protected blob from the content file and gets a content key. It queries the server for rights
 * and passes the response and key to the agent, which writes a local rights data file. Every
 * server request first needs a non-empty device serial from the client.
 */
package com.qualelia.client;

import android.os.Environment;
import android.util.Xml;

import com.calbevel.iprm.IPRMException;
import com.calbevel.iprm.jAgentHN;
import com.qualelia.android.Client;
import com.qualelia.android.SecureMediaException;
import com.qualelia.client.exceptions.CommunicationFailureMSCException;
import com.qualelia.client.exceptions.ContentFormatNotSupportedMSCException;
import com.qualelia.client.exceptions.FailureMSCException;
import com.qualelia.client.exceptions.InsufficientRightsMSCException;
import com.qualelia.client.exceptions.InvalidRegistrationMSCException;
import com.qualelia.client.exceptions.NoAccessRightsMSCException;
import com.qualelia.client.exceptions.SDCARDNotMountedMSCException;
import com.qualelia.client.exceptions.SecurityThreatMSCException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.binary.Hex;
import org.xmlpull.v1.XmlSerializer;

public class OTTSecurityApi {
	/**
	 * Public flag set to true; nothing in this class reads it.
	 */
	public static final boolean SDCARD= true;

	/**
	 * Static and fixed at "VOD"; OTT_AcquireRights sends the rights query only for this value.
	 */
	private static String MSC_TYPE="VOD";

	private Client smHandle=null;
	private jAgentHN iprmHandle=null;

	private String MSC_VERSION="SM_V4.1.1.4";
	private String logtitle="SM_V4.1.1.4";
	String proDirAbsPath="DEFAULT";
	/**
	 * Per-instance counter that makes each OTT_AcquireRights nonce differ; it changes only inside
	 * that synchronized method, so each increment holds the instance lock.
	 */
	private int tempCtr=0;

	/**
	 * Class constructor
	 * @param _smHandle secure media client handle
	 * @param _iprmHandle IPRM handle
	 * @param _proDirAbsPath absolute path to Persistent rights directory
	 */
	protected OTTSecurityApi(Client _smHandle, jAgentHN _iprmHandle, String _proDirAbsPath) {

		smHandle = _smHandle;
		iprmHandle = _iprmHandle;
		proDirAbsPath=_proDirAbsPath;
		tempCtr=0;
	}


	/**
	 * Registration function
	 * @param regServerURL Server URL to register to. 
	 * @return the status returned by the secure media client registration
	 */
	protected int OTT_Register(String regServerURL, String deviceID, String registrationCode) throws CommunicationFailureMSCException, MalformedURLException, FailureMSCException {
		// SMLog.d writes only when the debug flag is on, so these START/END traces cost nothing in
		// normal runs.
		SMLog.d(logtitle, "API "+MSC_VERSION+": OTT_Register - START \nParams : " + regServerURL);
		SMLog.d(logtitle, "device id used for registration is ["+deviceID+"]");
		int ret = 0;

		// Trim off any trailing slash from the server name
		if(regServerURL.endsWith("/"))
			regServerURL = regServerURL.substring(0, regServerURL.length()-1);

		try {
			// The URL object is built only to validate the string; a malformed one becomes a fresh
			// MalformedURLException without the original message.
			URL url = new URL(regServerURL);
		}
		catch(MalformedURLException me) {
			SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_Register - END");
			throw new MalformedURLException();
		}

		try {	
			ret = smHandle.Register(deviceID, regServerURL, registrationCode, false);
		} catch (Exception se) {
			// Failures are sorted by message text: an HTTP GET failure means the server could not
			// be reached, and a denial or missing item also clears the registration before
			// throwing.
			if(se.getMessage() != null && se.getMessage().contains("HTTP GET") && se.getMessage().contains("fail")) {
				SMLog.d(logtitle, "API "+MSC_VERSION+" : register - END");
				throw new CommunicationFailureMSCException("Cannot COMMUNICATE to ESAM service : "+regServerURL);
			}
			else if(se.getMessage() != null && (se.getMessage().contains("ESAM Server has denied the request") || se.getMessage().contains("ESAM Server has not found an item required by the request"))) {
				OTT_UnRegister();
				SMLog.e(logtitle, se.getMessage());
				SMLog.d(logtitle, "API "+MSC_VERSION+" : register - END");
				throw new FailureMSCException(se.getMessage());
			}
			else {
				SMLog.e(logtitle, String.valueOf(se.getMessage()));
				SMLog.d(logtitle, "API "+MSC_VERSION+" : register - END");
				throw new FailureMSCException(se.getMessage());
			}
		}

		SMLog.d(logtitle, "AFTER calling SM register with status :  " + ret+"\n\n\n");

		SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_Register - END");
		return ret;
	}

	/**
	 * Unregistration function
	 */
	protected int OTT_UnRegister() {
		// Returns 0 on success or -1 if the client threw; the error is only printed, never
		// rethrown.
		int retval = 0;
		try {
			smHandle.Unregister();
		} catch (SecureMediaException se) {
			se.printStackTrace();
			retval=-1;
		}
		return retval;
	}

	/**
	 * Verify the user registration
	 * @return boolean true/false 
	 */
	protected boolean OTT_CheckRegistration() {
		boolean status =smHandle.CheckRegistration(true);
		SMLog.d(logtitle, "Returning registration status as : " + status);
		return status;
	}

	/**
	 * Builds a REGISTRATION_INFO XML string with STATUS, REG_SERVER_URL and DEVICE_ID. Any
	 * exception is turned into a returned string that starts "exception in xml: " instead of being
	 * thrown.
	 */
	protected String OTT_GetRegistrationInfo() {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		String strResponse;
		try {
			serializer.setOutput(writer);
			serializer.startTag("", "REGISTRATION_INFO");

			serializer.startTag("", "STATUS");
			serializer.text(smHandle.HasRegistration()+"");
			serializer.endTag("", "STATUS");


			String strRegServerURL = "";
			String strXML = smHandle.Status();
			// Both searches find the tag name, so the start index points at the opening tag's name
			// and the end index at the '/' of the closing tag.
			int intXMLBeg =strXML.indexOf("registration.surl");
			int intXMLEnd =strXML.indexOf("/registration.surl");		
			if(intXMLEnd>intXMLBeg){
				// Skipping 18 characters passes the 17-letter name and the '>' after it, and
				// ending one before the '/' drops the '<'. For
				// "<registration.surl>abc</registration.surl>" this yields "abc". If the tags are
				// absent both indexes are -1, and the URL stays empty.
				strRegServerURL =strXML.substring(intXMLBeg+18, intXMLEnd-1);
			}

			serializer.startTag("", "REG_SERVER_URL");
			serializer.text(strRegServerURL);
			serializer.endTag("", "REG_SERVER_URL");


			serializer.startTag("", "DEVICE_ID");

			// A null serial is written as an empty DEVICE_ID element.
			String strID =smHandle.SN(); 
			if(strID==null)
				strID="";

			serializer.text(strID);			
			serializer.endTag("", "DEVICE_ID");
			serializer.endTag("", "REGISTRATION_INFO");
			serializer.endDocument();
			strResponse = writer.toString();
		}
		catch(Exception e){
			strResponse="exception in xml: "+e.getMessage();
		}
		return strResponse; 
	}


	/**
	 * Acquire content key and content rights
	 * @param fileContentURI String file path to the content file
	 * @param appData String client-selected data sent to the server with the requests
	 * @param mediaKeyID String key with which this media was encrypted
	 * @return the application info part of the rights data file response
	 * @throws FileNotFoundException
	 * @throws CommunicationFailureMSCException
	 * @throws InvalidRegistrationMSCException
	 * @throws InsufficientRightsMSCException
	 * @throws NoAccessRightsMSCException
	 * @throws FailureMSCException
	 * @throws SDCARDNotMountedMSCException
	 * @throws ContentFormatNotSupportedMSCException
	 */
	protected synchronized String OTT_AcquireRights(String fileContentURI, String appData, String mediaKeyID, int gracePeriod) throws FileNotFoundException, CommunicationFailureMSCException, InvalidRegistrationMSCException, InsufficientRightsMSCException, NoAccessRightsMSCException, FailureMSCException, SecurityThreatMSCException, SDCARDNotMountedMSCException, ContentFormatNotSupportedMSCException {

		SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_AcquireRights - START \nParams : " + fileContentURI);

		String android_id="Droid_DEFAULT";
		String serviceResponse="default";
		// External storage must be mounted and writable before any work starts, since the rights
		// flow works with files there.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)){
			throw new SDCARDNotMountedMSCException("SDCARD not mounted.");						
		}

		//Check permission to SD card
		File root = Environment.getExternalStorageDirectory();
		if (!root.canWrite()){
			throw new SDCARDNotMountedMSCException("Cannot write to SDCARD.");				
		}

		// Content id is the last path segment, so "/sdcard/v/movie.mp4" gives "movie.mp4". This id
		// names the license to create or delete.
		String contentid = fileContentURI.substring(fileContentURI.lastIndexOf("/")+1);
		try {	
			// If reading the serial throws, android_id keeps its default value and the check below
			// passes.
			android_id =smHandle.SN();
		} catch (SecureMediaException se) {
			se.printStackTrace();
		}

		SMLog.d(logtitle, "device id : " + android_id);
		if(android_id==null || android_id.length()==0){
			SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_AcquireRights - END");
			throw new InvalidRegistrationMSCException("Invalid registration");

		}

		File file2read = new File(fileContentURI);
		if (!file2read.exists()) {
			SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_AcquireRights - END");
			throw new FileNotFoundException("content file not found :" + fileContentURI);
		}

		try{
			// Writes a one-byte ".nomedia" file in the content's directory, a standard Android
			// marker that keeps the media scanner out. Failure here is only logged.
			String noMediaFile =fileContentURI.substring(0, fileContentURI.lastIndexOf("/")+1);
			noMediaFile +=".nomedia";

			File f1 =new File(noMediaFile);

			if(!f1.exists()){
				OutputStream os =new FileOutputStream(f1);
				os.write(' ');
				os.close();
			}
		}
		catch(Exception e){
			SMLog.d(logtitle, "Error creating nomedia file: " + e.getMessage());
		}

		try{

			// Fixed 100-byte buffers: the agent fills protectedBlob, and iprmCK is replaced by the
			// key from ProcessProtectedControlWord when the ODSS step succeeds.
			byte[] protectedBlob = new byte[100];
			byte[] iprmCK = new byte[100];

			SMLog.d(logtitle, "Getting pblob from LOCAL file system");
			int ret;
			ret = iprmHandle.getSMProtectedBlobFromMP4(fileContentURI, protectedBlob);
			// A non-zero return code means the file has no readable protected blob. The resulting
			// exception is rethrown unchanged by its own catch below.
			if(ret != 0) {
				SMLog.e(logtitle, "Error getting pBlob, rc:" + ret);
				throw new ContentFormatNotSupportedMSCException("Not valid MSC Encrypted Content. Error retrieving pBlob");
			}

			SMLog.d(logtitle, "protected blob len : " + protectedBlob.length);
			// The whole 100-byte buffer becomes a String that the client text-decodes into the
			// blob it processes.
			String strPBlob =new String(protectedBlob);
			SMLog.d(logtitle, "protected blob : " + strPBlob);

			byte protected_blob[] =smHandle.TextDecode(strPBlob);;

			// When no key id is given, it is taken from characters 1 through 8 of the decoded
			// blob, eight characters in all.
			if(mediaKeyID==null){
				String mediaKeyID1 = new String(protected_blob);
				mediaKeyID =mediaKeyID1.substring(1,9);
			}
			SMLog.d(logtitle, "keyID : " + mediaKeyID);

			// Get ODSS Records
			long now1 = System.currentTimeMillis();
			tempCtr++;
			// Nonce joins counter, serial and current millis: counter 3, serial "ABC" and time
			// 1000 give "3ABC1000". The same nonce is sent with the ODSS and rights requests of
			// one call.
			String nonce= tempCtr+android_id+now1;
			String odssError="";
			boolean odssErrorFlag=false;
			// ODSS errors are recorded, not thrown, so the rights query below still runs; the
			// error is raised only afterwards.
			try{
				String odssService = "service=ODSS&m=" + mediaKeyID + "&appdata="+appData + "&nonce=" + nonce; 
				SMLog.d(logtitle, "ODSS service : " + odssService);
				String odssResponce = smHandle.RequestService(odssService);

				iprmCK =smHandle.ProcessProtectedControlWord(protected_blob);
				SMLog.d(logtitle, "iprm CK LENGTH ="+iprmCK.length);

			}
			catch(Exception e){

				odssErrorFlag=true;
				odssError =e.getMessage();
				SMLog.d(logtitle, "ODSS ERROR: " + odssError);

			}

			//			Get Rights Record
			if (MSC_TYPE == "VOD") {
				SMLog.d(logtitle, "Entering MSC_TYPE=VOD");
				String RMServiceName = "RIGHTSINFOINT";
				String rightsinfoService = "service=" + RMServiceName + "&ver=1.0&scmd=query&m=" + mediaKeyID +
						"&appdata=" + appData + "&nonce=" + nonce;

				SMLog.d(logtitle, "service REQuest QUERY command : " + rightsinfoService);
				serviceResponse = smHandle.RequestService(rightsinfoService);
				SMLog.d(logtitle, "service RESPONSE : " + serviceResponse+"\n");

				SMLog.d(logtitle, "-------- RM proto END");
			}

			// An ODSS failure ends the call here, after the rights query, and no rights data file
			// is created.
			if(odssErrorFlag) {
				SMLog.d(logtitle, "odssError, hence exception");
				throw new InsufficientRightsMSCException(odssError);
			}

			SMLog.d(logtitle, "BEFORE calling iprm.createLicense for content: " + contentid);
			SMLog.d(logtitle, "IPRM CK=== " + iprmCK.toString());

			Hex h = new Hex();
			SMLog.d(logtitle, "BEFORE sending xmlbuf to createRightsData file  : \n" + serviceResponse+serviceResponse.length());
			// The rights response text goes to the agent as raw bytes, together with the content
			// key and a length argument of 16.
			byte[] fromHex =serviceResponse.getBytes();
			String response =iprmHandle.createRightsDataFile(contentid, fromHex, fromHex.length, iprmCK,16);

			// The first part of the split result is the session id that is closed below, and the
			// second part is returned to the caller.
			String[] result = MyUtils.splitResponse(response);
			String tempssid = result[0];
			String returnInfo= result[1];

			if(response!=null){
				SMLog.d(logtitle, "Create PRO : SUCCESS \nreturn = " + response + "\n for content :" + contentid);


			}
			else{
				SMLog.e(logtitle, "Create PRO : ERROR \nreturn = " + response + "\n for content :" + contentid);
				throw new FailureMSCException("FAILED to create local Persistent Rights Object");

			}
			// Ends the agent session named in the response before returning the application info.
			iprmHandle.terminateSession(tempssid);
			SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_AcquireRights - END");
			return returnInfo;

		}
		catch(FailureMSCException fme){
			SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_AcquireRights - END");
			throw fme;
		}
		catch(ContentFormatNotSupportedMSCException ne){
			SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_AcquireRights - END");
			throw ne;
		}
		catch(IPRMException ie){

			// Agent errors are mapped by the code names in their message text. The split gives an
			// error part and an app response, and some NoAccessRights exceptions carry that app
			// response.
			SMLog.d(logtitle, "IPRMException " + ie.getMessage().toString());
			String[] result = MyUtils.splitError(ie.getMessage().toString());
			String error =result[0];
			String appResp=result[1];
			SMLog.i(logtitle+"error", error);
			SMLog.i(logtitle+"AppRes", appResp);
			// Both time-check errors become SecurityThreat; the STC one matches only when the
			// whole message equals the code.
			if(ie.getMessage().contains("IPRM_ROLLBACK_TIME_VIOLATION")){
				throw new SecurityThreatMSCException("LOCAL System time out of sync with servers, BEYOND SECURITY TOLERANCE");

			}
			else if(ie.getMessage().equals("IPRM_BEYOND_STC_TOLERANCE")){
				throw new SecurityThreatMSCException("SuspiciousTimeCounter is beyond tolerance");	
			}
			else if(ie.getMessage().contains("IPRM_MSC_CONTENT_ACCESS_ERROR")){
				// For access, play window, rights and elapsed-time errors, the stored license for
				// this content is deleted before throwing. A failed delete is only printed, so the
				// mapped exception is still raised.
				try {
					iprmHandle.deleteLicense(contentid);
				} catch (IPRMException e1) {

					e1.printStackTrace();
				}
				throw new NoAccessRightsMSCException("NO_ACCESS",appResp);

			}		
			else if(ie.getMessage().contains("IPRM_MSC_INVALID_PLAY_WINDOW")){

				try {
					iprmHandle.deleteLicense(contentid);
				} catch (IPRMException e1) {

					e1.printStackTrace();
				}
				throw new NoAccessRightsMSCException("Rights indicate PlayWindow Duration is 0");
			}
			else if(ie.getMessage().contains("IPRM_MSC_RC_ERROR")){

				try {
					iprmHandle.deleteLicense(contentid);

				} catch (IPRMException e1) {

					e1.printStackTrace();
				}	
				throw new InsufficientRightsMSCException("FAILED to get RIGHTS from Server");

			}
			else if(ie.getMessage().contains("IPRM_MSC_ELAPSE_TIME_ERROR")){
				try {
					iprmHandle.deleteLicense(contentid);
				} catch (IPRMException e1) {

					e1.printStackTrace();
				}
				throw new NoAccessRightsMSCException("content rights are EXPIRED",appResp);

			}
			else{
				throw new NoAccessRightsMSCException("IPRM_INTERNAL_ERROR");

			}

		}
		catch(Exception e){

			// Any other exception is sorted by message: an HTTP GET failure becomes a
			// communication failure, "Invalid registration" keeps its type, and everything else,
			// including a null message, becomes insufficient rights.
			if(e.getMessage() != null && e.getMessage().contains("HTTP GET") && e.getMessage().contains("fail")) {
				SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_AcquireRights - END");
				throw new CommunicationFailureMSCException("Cannot COMMUNICATE to ESAM Server");
			}
			else if(e.getMessage() != null && e.getMessage().contains("Invalid registration")) {
				SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_AcquireRights - END");
				throw new InvalidRegistrationMSCException("Invalid registration");
			}
			else{
				SMLog.d(logtitle, "API "+MSC_VERSION+" : OTT_AcquireRights - END");
				throw new InsufficientRightsMSCException(e.getMessage());
			}
		}
	}

	/**
	 * OTT_SynchronizeRights
	 * @throws CommunicationFailureMSCException
	 * @throws InvalidRegistrationMSCException
	 */
	protected void OTT_SynchronizeRights() throws CommunicationFailureMSCException, InvalidRegistrationMSCException {	


		try {
			// An empty or null serial means no usable registration, so the code throws before
			// contacting the server. Client failures then surface as a communication failure with
			// no message.
			String android_id = smHandle.SN();
			if(android_id==null || android_id.length()==0){
				throw new InvalidRegistrationMSCException("Invalid registration");

			}
			smHandle.SynchronizeRights();
		} catch (SecureMediaException se) {
			throw new CommunicationFailureMSCException();
		}	
	}


	/**
	 * OTT_RequestService
	 * @throws CommunicationFailureMSCException
	 * @throws InvalidRegistrationMSCException
	 */

	protected String OTT_RequestService(String service_name, String service_params) throws CommunicationFailureMSCException, InvalidRegistrationMSCException {
		String serviceResponse = null;
		// The caller's parameters are appended after "service=<name>&" without encoding, so they
		// must already be in key=value&... form.
		String rightsinfoService = "service=" + service_name + "&" +
				service_params;
		try {
			String android_id = smHandle.SN();
			if(android_id==null || android_id.length()==0){
				throw new InvalidRegistrationMSCException("Invalid registration");

			}
			serviceResponse = smHandle.RequestService(rightsinfoService);

		} catch (SecureMediaException se) {
			SMLog.d(logtitle, String.valueOf(se.getMessage()));
			throw new CommunicationFailureMSCException();
		}
		return serviceResponse;
	}

	protected String OTT_Status() {
		String strStatus=null;
		try {
			strStatus =smHandle.Status();	
			// Keeps the status text from the "<rpksmsresp>" tag onward and wraps it in
			// OTT_STATUS_INFO. If the client throws, null is returned.
			int intCR =strStatus.indexOf("<rpksmsresp>");
			strStatus ="<OTT_STATUS_INFO>\n"+strStatus.substring(intCR)+"\n</OTT_STATUS_INFO>";

		} catch (SecureMediaException e) {

			e.printStackTrace();
		}

		return strStatus;


	}



}
