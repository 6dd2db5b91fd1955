/*
 * Wraps a native DTCP library behind synchronized instance methods, so native calls through one
 * agent never overlap. The constructor loads crypto, ssl and iprmCryptoInterface in that order and
 * turns any load failure into a plain Exception. Most wrappers forward their arguments to one
 * private native method. They hand any caught Exception to DtcpExceptionMap.mapToDTCPException and
 * log UnsatisfiedLinkError. When no result comes back, they return -1 for int calls or "" for
 * String calls. A few wrappers derive lengths from their arguments or parse a native string result
 * before returning it.
 */
package com.calbevel.dtcp;

import com.calbevel.dtcpiprm.VersionNumber;
import com.calbevel.utils.Logging;

public class DtcpAgent {
    private static final String TAG = DtcpAgent.class.getSimpleName();

    /**
     * Set by init to the home path passed in; it starts as an empty string so it is never null
     * before init runs.
     */
    private String m_DtcpHome = "";

    /*
     * Natives
     */
    private native int DtcpInit(String dtcpHome, String hdcp, byte[] IDID, int idLen) throws Exception;
    /**
     * These declarations, DtcpInit above included, link by name and signature to exported JNI
     * symbols in the loaded libraries, so renaming one or changing its parameter types makes the
     * call fail with UnsatisfiedLinkError.
     */
    private native String DtcpDoAke(String remoteID, int portNum, int operation) throws Exception;
    private native int DtcpDoRaRegistry(String remoteID, int portNum) throws Exception;
    /**
     * Returns its result as a String; consumePcpHeader parses it into an int.
     */
    private native String DtcpConsumePcpHeader (String sessid, byte [] PcpHeader, int strLen) throws Exception;
    private native int DtcpCreateContentSink(String sessid) throws Exception;
    private native int DtcpDecryptData(String sessid, byte[] enc_data, byte[] dec_data, int datalen) throws Exception;
    private native int DtcpCloseAke(String remoteID) throws Exception;
    private native int DtcpShutDown() throws Exception;
    private native int DtcpCloseContentSink(String sessid) throws Exception;
    private native int DtcpMoveCommitment(String sessid) throws Exception;
    private native int DtcpUpdateExpiryAllRightObjects(String devicename, int devnamesize) throws Exception;
    private native int DtcpCreateRightsDataFile(String sessionID, String contentID, int contentID_len, int ecmLifetimeDays,
            String cmiString, int cmiStringLen, String devName, int devNameLen) throws Exception;
    private native int DtcpDeleteRightsData(String contentID, int contentID_len) throws Exception;
    private native int DtcpGetSSLClientCert(String operator_n) throws Exception;
    private native String DtcpGetSSLDeviceID() throws Exception;
    private native String DtcpDoLocalAke(String contentId, int contentId_len) throws Exception;
    /**
     * This native and the three after it declare no checked exception, so only runtime exceptions
     * reach the wrappers' Exception handlers.
     */
    private native String DtcpGetKeyLabel(String sessid);
    /**
     * Fills the caller's rights_info buffer and returns the number of bytes as a decimal string,
     * which getRightsInfo parses.
     */
    private native String DtcpGetRightsInfo(String contentId, int contentld_len, byte[] rights_info, int rights_info_len);
    private native String DtcpGetDtcpVersion();
    private native String DtcpGetActiveSession();
    private native int DtcpSetActiveSession(String session) throws Exception;
    private native int DtcpValidateExchangeKeyForCopy(String sessid) throws Exception;
    private native int DtcpSetMoveTestFlag(int level);
    private native int DtcpMoveCancel(String sessid);
    private native int DtcpGetClientCert(byte[] opaque_blob, int blob_len, String operator_n) throws Exception;
    /**
     * Called only by getSHMNClientCert; the two names differ in letter order, and each must stay
     * as spelled to keep linking and callers working.
     */
    private native int GetSMHNClientCert(String operator_n) throws Exception;
    private native String DtcpGetDeviceID() throws Exception;

    /*
     * Inits
     */
    public DtcpAgent() throws Exception {
        VersionNumber.logVersion();

        // theLib always names the library currently being loaded, so the exception text and the
        // last log line identify which load failed. Loading a library already loaded by this class
        // loader, such as iprmCryptoInterface, is a no-op.
        String theLib = "crypto";
        try {
            Logging.v(TAG, "BEFORE loading openssl lib : " + theLib);
            System.loadLibrary(theLib);
            Logging.v(TAG, "DONE loading library " + theLib);

            theLib = "ssl";
            Logging.v(TAG, "BEFORE loading openssl lib : " + theLib);
            System.loadLibrary(theLib);
            Logging.v(TAG, "DONE loading library  " + theLib);

            theLib = "iprmCryptoInterface";
            Logging.v(TAG, "BEFORE loading lib : " + theLib);
            System.loadLibrary(theLib);
            Logging.v(TAG, "DONE loading library NEW:::: " + theLib);

        } catch (UnsatisfiedLinkError e) {
            throw new Exception(e.toString());
        } catch (SecurityException e) {
            throw new Exception(e.toString());
        } catch (Exception egen) {
            throw new Exception(egen.toString());
        } catch (OutOfMemoryError e) {
            throw new Exception(e.toString());
        }
    }

    public synchronized int init(String dtcpHome, String hdcp, byte[] IDID) throws DtcpException.DtcpBaseException {
        // The home path is stored before the native call, so it is kept even when initialization
        // fails.
        m_DtcpHome = dtcpHome;
        try {
            // A null IDID passes length 0; a 16-byte IDID passes 16.
            return DtcpInit(dtcpHome, hdcp, IDID, IDID == null ? 0 : IDID.length);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        // Reached only when the mapper returns instead of throwing, or after a link error has been
        // logged.
        return -1;
    }

    /**
     * Returns the native result string, or "" when the call fails without a mapped exception being
     * thrown.
     */
    public synchronized String doAke(String remoteID, int portNum, int operation) throws DtcpException.DtcpBaseException {
        try {
            return DtcpDoAke(remoteID, portNum, operation);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return "";
    }

    public synchronized int doRaRegistry(String remoteID, int portNum) throws DtcpException.DtcpBaseException {
        try {
            return DtcpDoRaRegistry(remoteID, portNum);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    public synchronized int consumePcpHeader(String sessid, byte[] PcpHeader, int strLen) throws DtcpException.DtcpBaseException {
        try {
            // Integer.parseInt turns a native result such as "12" into 12. A null or non-numeric
            // result throws NumberFormatException, which is caught as an Exception and sent to the
            // mapper.
            return Integer.parseInt(DtcpConsumePcpHeader(sessid, PcpHeader, strLen));
        }  catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    public synchronized int createContentSink(String sessid) throws DtcpException.DtcpBaseException {
        try {
            return DtcpCreateContentSink(sessid);
        }  catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    /**
     * dec_data is supplied by the caller and filled natively; datalen tells the native side how
     * many bytes to process.
     */
    public synchronized int decryptData(String sessid, byte[] enc_data, byte[] dec_data, int datalen) throws DtcpException.DtcpBaseException {
        try {
            return DtcpDecryptData(sessid, enc_data, dec_data, datalen);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    public synchronized int closeAke(String remoteID) throws DtcpException.DtcpBaseException {
        try {
            return DtcpCloseAke(remoteID);
        }  catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    public synchronized int shutDown() throws DtcpException.DtcpBaseException {
        try {
            return DtcpShutDown();
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    public synchronized int closeContentSink(String sessid) throws DtcpException.DtcpBaseException {
        try {
            return DtcpCloseContentSink(sessid);
        }  catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    public synchronized  int commitMove(String sessid) throws DtcpException.DtcpBaseException {
        try {
            return DtcpMoveCommitment(sessid);
        }  catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    /**
     * Lengths are taken with String.length, which counts UTF-16 units; "abc" gives 3. A null
     * contentID or devName throws NullPointerException inside the try, which is then mapped. A
     * null cmiString is passed with length 0.
     */
    public synchronized int createRightsDataFile(String sessionID, String contentID, int ecmLifetimeDays,
            String cmiString, String devName) throws DtcpException.DtcpBaseException {
        try {
            return DtcpCreateRightsDataFile(sessionID, contentID, contentID.length(), ecmLifetimeDays, cmiString,
                    cmiString == null ? 0 : cmiString.length(), devName, devName.length());
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    public synchronized int deleteRightsDataFile(String contentID) throws DtcpException.DtcpBaseException {
        try {
            // A null contentID throws NullPointerException before the native call, and that
            // exception goes to the mapper.
            return DtcpDeleteRightsData(contentID, contentID.length());
        }  catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    /**
     * Unlike createRightsDataFile, the caller supplies the name length, which is passed through
     * unchecked.
     */
    public synchronized int updateExpiryAllRightObjects(String serverName, int serverNameLen) throws DtcpException.DtcpBaseException {
        try {
            return DtcpUpdateExpiryAllRightObjects(serverName, serverNameLen);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    /**
     * The caller supplies the content ID length, which is passed through as given.
     */
    public synchronized String doLocalAke(String contentID, int contentIDLen) throws DtcpException.DtcpBaseException {
        try {
            return DtcpDoLocalAke(contentID, contentIDLen);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return "";
    }

    /**
     * Returns "" on failure, which callers cannot tell apart from an empty label returned by the
     * native side.
     */
    public synchronized String getKeyLabel(String sessionID) throws DtcpException.DtcpBaseException {
        try {
            return DtcpGetKeyLabel(sessionID);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return "";
    }

    public synchronized String getActiveSession() throws DtcpException.DtcpBaseException {
        try {
            return DtcpGetActiveSession();
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return "";
    }

    public synchronized int setActiveSession(String session) throws DtcpException.DtcpBaseException {
        try {
            return DtcpSetActiveSession(session);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    /**
     * Differs from most wrappers: exceptions are only logged, never mapped, and the method
     * declares no DtcpBaseException.
     */
    public synchronized int setMoveTestFlag(int flag) {
        try {
            return DtcpSetMoveTestFlag(flag);
        } catch (Exception e) {
            Logging.e(TAG, "UNKNOWN EXCEPTION : " + e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    public synchronized int moveCancel(String sessionID) throws DtcpException.DtcpBaseException {
        try {
            return DtcpMoveCancel(sessionID);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    /**
     * The blob length is read from the array itself; a null blob causes NullPointerException,
     * which goes to the mapper.
     */
    public synchronized int getClientCert(byte[] opaque_blob, String operator_n) throws DtcpException.DtcpBaseException {
        try {
            return DtcpGetClientCert(opaque_blob, opaque_blob.length, operator_n);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    public synchronized int getSSLClientCert(String operator_n) throws DtcpException.DtcpBaseException {
        try {
            return DtcpGetSSLClientCert(operator_n);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    public synchronized String getSSLDeviceID() throws DtcpException.DtcpBaseException {
        try {
            return DtcpGetSSLDeviceID();
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return "";
    }

    /*
     * The native call fills rightsInfoBytes and returns the length of the data as a string.
     */
    public synchronized String getRightsInfo(String contentID, int contentLen) throws DtcpException.DtcpBaseException {
        // Fixed 512-byte buffer; the same size is passed to the native call as the buffer limit.
        byte[] rightsInfoBytes = new byte[512];
        String assetRightsInfo = "";
        String strRightsLen = null;
        int rightsLen = 0;

        try {
            strRightsLen = DtcpGetRightsInfo(contentID, contentLen, rightsInfoBytes, 512);
        }
        catch(Exception e)
        {
            DtcpExceptionMap.mapToDTCPException(e);
        }

        // A null or blank length string skips decoding and returns "".
        if (strRightsLen != null && !strRightsLen.trim().isEmpty())
        {
            try
            {
                // Surrounding whitespace is trimmed before parsing; if the text is not a number,
                // the method returns "" instead of mapping an exception.
                rightsLen = Integer.parseInt(strRightsLen.trim());
            }
            catch(Exception e)
            {
                Logging.e(TAG," ERROR Unable to convert rights len to int");
                return "";
            }
            catch (UnsatisfiedLinkError e)
            {
                Logging.e(TAG,"EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
                return "";
            }

            // Decodes rightsLen - 1 bytes with the platform default charset, dropping the last
            // reported byte; a reported length of "11" decodes bytes 0 through 9.
            assetRightsInfo = new String(rightsInfoBytes, 0, rightsLen - 1);
        }

        return assetRightsInfo;
    }

    /**
     * Like setMoveTestFlag, it only logs failures and returns "" rather than mapping them.
     */
    public synchronized String getDtcpVersion() {
        try {
            return DtcpGetDtcpVersion();
        } catch (Exception e) {
            Logging.e(TAG, "UNKNOWN EXCEPTION : " + e.getMessage());
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return "";
    }

    public synchronized int validateExchangeKeyForCopy(String sessid) throws DtcpException.DtcpBaseException {
        try {
            return DtcpValidateExchangeKeyForCopy(sessid);
        }  catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    /**
     * Forwards to GetSMHNClientCert, which is declared with a different letter order.
     */
    public synchronized int getSHMNClientCert(String operator_n) throws DtcpException.DtcpBaseException {
        try {
            return GetSMHNClientCert(operator_n);
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return -1;
    }

    /**
     * Returns "" on any unmapped failure, so an empty ID means no device ID was obtained.
     */
    public synchronized String getDeviceID() throws DtcpException.DtcpBaseException {
        try {
            return DtcpGetDeviceID();
        } catch (Exception e) {
            DtcpExceptionMap.mapToDTCPException(e);
        } catch (UnsatisfiedLinkError e) {
            Logging.e(TAG, "EXCEPTION : UnsatisfiedLinkError " + e.getMessage());
        }
        return "";
    }
}
