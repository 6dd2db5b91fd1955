/*
 * Converts an exception whose message is a DTCP error name into the matching DtcpException
 * subclass and throws it. The message must equal a DtcpMessage constant name exactly: Enum.valueOf
 * picks the constant, and a switch then picks the class. Any input that fails either step ends as
 * a bare DtcpBaseException. The input exception is neither attached as a cause nor rethrown, so
 * its stack trace is not carried forward.
 */
package com.calbevel.dtcp;

import com.calbevel.utils.Logging;

/**
 * Dtcp exceptions map. Turns a DTCP error name carried in an exception
 * message into the matching DtcpException.
 */
public class DtcpExceptionMap {
	private static final String TAG = DtcpExceptionMap.class.getSimpleName();
	
	/** DTCP error names, matched against exception messages */
    enum DtcpMessage {
		/**
		 * The constant names are the exact strings expected in messages, so renaming one changes
		 * which message maps. Each ordinal matches the number noted beside its switch case, with
		 * DTCP_ERR_SUCCESS at 0 and DTCP_ERR_RA_AKE_ENTRY_NOT_FOUND at 40.
		 */
		DTCP_ERR_SUCCESS,
		DTCP_ERR_UNKNOWN_ERROR,
		DTCP_ERR_CONTENT_EXPIRED,
		DTCP_ERR_INVALID_INPUT_ERROR,
		DTCP_ERR_RIGHTS_OBJECT_FAILED,
		DTCP_ERR_CRYPTO_ERROR,
		DTCP_ERR_NOT_IMPLEMENTED,
		DTCP_ERR_EXCHANGE_KEY_FAILED,
		DTCP_ERR_AKE_FAILED,
		DTCP_ERR_FILE_IO_FAILURE,
		DTCP_ERR_MOVE_FAILED,
		DTCP_ERR_CONNECTION_FAILURE,
		DTCP_ERR_CERT_FAILURE,
		DTCP_ERR_SRM_FAILURE,
		DTCP_ERR_CMI_FAILURE,
		DTCP_ERR_INTERNAL_ERROR,
		DTCP_ERR_INITIATION_ERROR,
		DTCP_ERR_REMOTE_ACCESS_FAILED,
		DTCP_ERR_RTT_FAILED,
		DTCP_ERR_DEVICE_ID_FAILURE,
		DTCP_ERR_SESSION_NOT_FOUND,
		DTCP_ERR_CERT_DL_FAILED,
		DTCP_ERR_PVK_FAILURE,
		DTCP_ERR_OPUS_CONNECTION_ERROR,
		DTCP_ERR_CERT_FILE_MISSING,
		DTCP_ERR_PVT_KEY_FILE_MISSING,
		DTCP_ERR_PVT_KEY_CORRUPTED,
		DTCP_ERR_SRM_FILE_MISSING,
		DTCP_ERR_SMHN_CERT_DL_FAILED,
		DTCP_ERR_OPUS_CERT_DL_FAILED,
		DTCP_ERR_SSL_CERT_DL_FAILED,
		DTCP_ERR_VMS_NAME_MISMATCH,
		DTCP_ERR_SMHNCERTSCHAIN_NOT_FOUND,
		DTCP_ERR_REMOTE_REGISTRATION_FAILED,
		//Errors for keychain support 
		DTCP_ERR_KEYCHAIN_OPERATION_FAILED,
		DTCP_ERR_KEYCHAIN_DTCP_BLOB_NOTFOUND,
		DTCP_ERR_KEYCHAIN_SSL_BLOB_NOTFOUND,
		DTCP_ERR_KEYCHAIN_DTCP_SSL_BLOB_NOTFOUND,
		DTCP_ERR_MAX_SESSIONS_REACHED,
		DTCP_ERR_SESSION_IN_USE,
		DTCP_ERR_RA_AKE_ENTRY_NOT_FOUND;
	}
	
	/** Always throws: the exception matching the message, or DtcpBaseException if it matches none. */
	public static void mapToDTCPException(Exception exception) throws DtcpException.DtcpBaseException {
	    // This initial value is replaced by valueOf on every path that reaches the switch, since
	    // each failure before that point throws.
	    DtcpMessage message = DtcpMessage.DTCP_ERR_UNKNOWN_ERROR;

		String exceptionMessage = exception.getMessage();
		// Null is checked first because Enum.valueOf throws NullPointerException on a null name.
		// Trim is used here only to detect blank text, so a message like " DTCP_ERR_AKE_FAILED"
		// passes this check yet fails the exact lookup below.
		if (exceptionMessage == null || exceptionMessage.trim().isEmpty()) {
			Logging.e(TAG, " ERROR mapToDTCPException() invalid message ");
			throw new DtcpException.DtcpBaseException();
		}
		Logging.v(TAG, "  mapToDTCPException() message = " + exceptionMessage);
		try	{
			// valueOf is case-sensitive and exact. For example, "dtcp_err_ake_failed", or a
			// correct name followed by extra text, throws IllegalArgumentException, which is
			// caught next.
			message = DtcpMessage.valueOf(exceptionMessage);
		}
		catch (Exception e) {
			Logging.e(TAG, " ERROR mapToDTCPException() invalid message ");
			// The lookup failure is dropped rather than chained, so the verbose log of the message
			// just before the lookup is the only record of the rejected text.
			throw new DtcpException.DtcpBaseException();
		}
		// Each case ends in a throw, so none falls into the next. For example,
		// "DTCP_ERR_MOVE_FAILED" becomes the constant with ordinal 10 and throws
		// DtcpMoveException.
		switch(message)
		{
			case DTCP_ERR_UNKNOWN_ERROR: // 1
				throw new DtcpException.DtcpUnknownException();
			case DTCP_ERR_CONTENT_EXPIRED: // 2
				throw new DtcpException.DtcpContentExpiredException();
			case DTCP_ERR_INVALID_INPUT_ERROR: // 3
				throw new DtcpException.DtcpInvalidInputException();
			case DTCP_ERR_RIGHTS_OBJECT_FAILED: // 4
				throw new DtcpException.DtcpRightsObjectException();
			case DTCP_ERR_CRYPTO_ERROR: // 5
				throw new DtcpException.DtcpCryptoException();
			case DTCP_ERR_NOT_IMPLEMENTED: // 6
				throw new DtcpException.DtcpNotImplementedException();
			case DTCP_ERR_EXCHANGE_KEY_FAILED: // 7
				throw new DtcpException.DtcpExchangeKeyException();
			case DTCP_ERR_AKE_FAILED: // 8
				throw new DtcpException.DtcpAkeException();
			case DTCP_ERR_FILE_IO_FAILURE: // 9
				throw new DtcpException.DtcpFileIOException();
			case DTCP_ERR_MOVE_FAILED: // 10
				throw new DtcpException.DtcpMoveException();
			case DTCP_ERR_CONNECTION_FAILURE: // 11
				throw new DtcpException.DtcpConnectionException();
			case DTCP_ERR_CERT_FAILURE: // 12
				throw new DtcpException.DtcpCertException();
			case DTCP_ERR_SRM_FAILURE: // 13
				throw new DtcpException.DtcpSrmException();
			case DTCP_ERR_CMI_FAILURE: // 14
				throw new DtcpException.DtcpCmiException();
			case DTCP_ERR_INTERNAL_ERROR: // 15
				throw new DtcpException.DtcpInternalException();
			case DTCP_ERR_INITIATION_ERROR: // 16
				throw new DtcpException.DtcpInitiationException();
			case DTCP_ERR_REMOTE_ACCESS_FAILED: // 17
				throw new DtcpException.DtcpRemoteAccessException();
			case DTCP_ERR_RTT_FAILED: // 18
				throw new DtcpException.DtcpRttException();
			case DTCP_ERR_DEVICE_ID_FAILURE: // 19
				throw new DtcpException.DtcpDeviceIdException();
			case DTCP_ERR_SESSION_NOT_FOUND: // 20
				throw new DtcpException.DtcpSessionNotFoundException();
			case DTCP_ERR_CERT_DL_FAILED: // 21
				throw new DtcpException.DtcpCertDlException();
			case DTCP_ERR_PVK_FAILURE: // 22
				throw new DtcpException.DtcpPvkException();
			case DTCP_ERR_OPUS_CONNECTION_ERROR: // 23
				throw new DtcpException.DtcpOpusConnectionException();
			case DTCP_ERR_CERT_FILE_MISSING: // 24
				throw new DtcpException.DtcpCertFileMissingException();
			case DTCP_ERR_PVT_KEY_FILE_MISSING: // 25
				throw new DtcpException.DtcpPvkFileMissingException();
			case DTCP_ERR_PVT_KEY_CORRUPTED: // 26
				throw new DtcpException.DtcpPvkCorruptedException();
			case DTCP_ERR_SRM_FILE_MISSING: // 27
				throw new DtcpException.DtcpSrmFileMissingException();
			case DTCP_ERR_SMHN_CERT_DL_FAILED: // 28
				throw new DtcpException.DtcpSmhnCertDlException();
			// The only name without its own class. Callers catching DtcpCertException get the same
			// type here as for case 12.
			case DTCP_ERR_OPUS_CERT_DL_FAILED: // 29
				throw new DtcpException.DtcpCertException();
			case DTCP_ERR_SSL_CERT_DL_FAILED: // 30
				throw new DtcpException.DtcpSslCertException();
			case DTCP_ERR_VMS_NAME_MISMATCH: // 31
				throw new DtcpException.DtcpVmsNameMismatchException();
			case DTCP_ERR_SMHNCERTSCHAIN_NOT_FOUND: // 32
				throw new DtcpException.DtcpSmhnCertChainNotFoundException();
			case DTCP_ERR_REMOTE_REGISTRATION_FAILED: // 33
				throw new DtcpException.DtcpRemoteRegistrationException();
			case DTCP_ERR_KEYCHAIN_OPERATION_FAILED: // 34
				throw new DtcpException.DtcpKeyChainOpException();
			case DTCP_ERR_KEYCHAIN_DTCP_BLOB_NOTFOUND: // 35
				throw new DtcpException.DtcpKeyChainDtcpBlobException();
			case DTCP_ERR_KEYCHAIN_SSL_BLOB_NOTFOUND: // 36
				throw new DtcpException.DtcpKeyChainSslBlobException();
			case DTCP_ERR_KEYCHAIN_DTCP_SSL_BLOB_NOTFOUND: // 37
				throw new DtcpException.DtcpKeyChainDtcpSslBlobException();
			case DTCP_ERR_MAX_SESSIONS_REACHED: // 38
				throw new DtcpException.DtcpMaxSessionException();
			case DTCP_ERR_SESSION_IN_USE: // 39
				throw new DtcpException.DtcpSessionInUseException();
			case DTCP_ERR_RA_AKE_ENTRY_NOT_FOUND: // 40
				throw new DtcpException.DtcpRaAkeEntryException();
			// Success is not a valid input: it throws the base type just like an unknown name, as
			// would any constant added to DtcpMessage without its own case.
			case DTCP_ERR_SUCCESS: // 0
			default:
				throw new DtcpException.DtcpBaseException();
		}
	}
}
