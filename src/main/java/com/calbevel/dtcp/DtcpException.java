/*
 * Groups one checked exception type per DTCP error name as static nested classes inside a plain
 * holder class, which is not itself throwable. Every type extends DtcpBaseException directly, and
 * DtcpBaseException extends Exception, so callers must catch or declare them and can catch the
 * base to handle them all. No type adds fields or constructors, so only the class conveys the
 * error kind. DtcpExceptionMap creates each one with no message.
 */
package com.calbevel.dtcp;

/**
 * Dtcp Exceptions. Each DTCP error name is mapped to one of these
 * exceptions by DtcpExceptionMap.
 */
public class DtcpException {

	/**--------------Base exception--------------------*/
	/** Thrown for an invalid or unmapped DTCP error message. Parent of all Dtcp exceptions. */
	public static class DtcpBaseException extends Exception {
		/**
		 * The fixed serialVersionUID, repeated in every type here, keeps a serialized instance's
		 * stream version from depending on a compiler-computed hash. DtcpExceptionMap throws this
		 * base type itself for a null or blank message, for a message that names no DtcpMessage
		 * constant, and for DTCP_ERR_SUCCESS.
		 */
		private static final long serialVersionUID = 1L;
	}

	/** Exception for DTCP_ERR_UNKNOWN_ERROR. Failed to do the expected task. */
	public static class DtcpUnknownException extends DtcpBaseException {
		/**
		 * Thrown only when the message is exactly DTCP_ERR_UNKNOWN_ERROR. Unrecognized names get
		 * DtcpBaseException instead, so a catch of this type alone misses them.
		 */
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_CONTENT_EXPIRED
	public static class DtcpContentExpiredException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	/** Exception for DTCP_ERR_INVALID_INPUT_ERROR. */
	public static class DtcpInvalidInputException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	/** Exception for DTCP_ERR_RIGHTS_OBJECT_FAILED */
	public static class DtcpRightsObjectException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	/** Exception for DTCP_ERR_CRYPTO_ERROR */
	public static class DtcpCryptoException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	/** Exception for DTCP_ERR_NOT_IMPLEMENTED. */
	public static class DtcpNotImplementedException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	/** Exception for DTCP_ERR_EXCHANGE_KEY_FAILED. Failed to exchange key   */
	public static class DtcpExchangeKeyException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	/** Exception for DTCP_ERR_AKE_FAILED. Failed to authenticate.   */
	public static class DtcpAkeException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	/** Exception for DTCP_ERR_FILE_IO_FAILURE.   */
	public static class DtcpFileIOException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	/** Exception for DTCP_ERR_MOVE_FAILED.   */
	public static class DtcpMoveException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	/** Exception for DTCP_ERR_CONNECTION_FAILURE.   */
	public static class DtcpConnectionException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	/** Exception for DTCP_ERR_CERT_FAILURE.   */
	public static class DtcpCertException extends DtcpBaseException {
		/**
		 * Thrown for both DTCP_ERR_CERT_FAILURE and DTCP_ERR_OPUS_CERT_DL_FAILED, so a handler
		 * cannot tell those two apart by type.
		 */
		private static final long serialVersionUID = 1L;
	}

	/** Exception for DTCP_ERR_SRM_FAILURE.   */
	public static class DtcpSrmException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	/** Exception for DTCP_ERR_CMI_FAILURE.   */
	public static class DtcpCmiException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_INTERNAL_ERROR
	public static class DtcpInternalException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_INITIATION_ERROR
	public static class DtcpInitiationException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_REMOTE_ACCESS_FAILED
	public static class DtcpRemoteAccessException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_RTT_FAILED
	public static class DtcpRttException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_DEVICE_ID_FAILURE
	public static class DtcpDeviceIdException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_SESSION_NOT_FOUND
	public static class DtcpSessionNotFoundException extends DtcpBaseException {
		/**
		 * DtcpSessionNotFoundException, DtcpMaxSessionException and DtcpSessionInUseException
		 * share no parent below DtcpBaseException, so handling all three takes three catch clauses
		 * or one on the base.
		 */
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_CERT_DL_FAILED
	public static class DtcpCertDlException extends DtcpBaseException {
		/**
		 * A sibling of DtcpCertException rather than a subclass, as are DtcpSmhnCertDlException
		 * and DtcpSslCertException. A catch of DtcpCertException therefore catches none of these
		 * three.
		 */
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_PVK_FAILURE
	public static class DtcpPvkException extends DtcpBaseException {
		/**
		 * DtcpPvkException, DtcpPvkFileMissingException and DtcpPvkCorruptedException each extend
		 * DtcpBaseException directly, so catching one never catches the other two.
		 */
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_OPUS_CONNECTION_ERROR
	public static class DtcpOpusConnectionException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_CERT_FILE_MISSING
	public static class DtcpCertFileMissingException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_PVT_KEY_FILE_MISSING
	public static class DtcpPvkFileMissingException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_PVT_KEY_CORRUPTED
	public static class DtcpPvkCorruptedException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_SRM_FILE_MISSING
	public static class DtcpSrmFileMissingException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_SMHN_CERT_DL_FAILED
	public static class DtcpSmhnCertDlException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_OPUS_CERT_DL_FAILED, DtcpCertException
	
	// DTCP_ERR_SSL_CERT_DL_FAILED
	public static class DtcpSslCertException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_VMS_NAME_MISMATCH
	public static class DtcpVmsNameMismatchException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_SMHNCERTSCHAIN_NOT_FOUND
	public static class DtcpSmhnCertChainNotFoundException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_REMOTE_REGISTRATION_FAILED
	public static class DtcpRemoteRegistrationException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_KEYCHAIN_OPERATION_FAILED
	public static class DtcpKeyChainOpException extends DtcpBaseException {
		/**
		 * The four keychain types are unrelated siblings, so a handler for DtcpKeyChainOpException
		 * does not see the three blob-not-found cases.
		 */
		private static final long serialVersionUID = 1L;
	}

	// DTCP_ERR_KEYCHAIN_DTCP_BLOB_NOTFOUND
	public static class DtcpKeyChainDtcpBlobException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_KEYCHAIN_SSL_BLOB_NOTFOUND
	public static class DtcpKeyChainSslBlobException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_KEYCHAIN_DTCP_SSL_BLOB_NOTFOUND
	public static class DtcpKeyChainDtcpSslBlobException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_MAX_SESSIONS_REACHED
	public static class DtcpMaxSessionException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_SESSION_IN_USE
	public static class DtcpSessionInUseException extends DtcpBaseException {
		private static final long serialVersionUID = 1L;
	}
	
	// DTCP_ERR_RA_AKE_ENTRY_NOT_FOUND
	public static class DtcpRaAkeEntryException extends DtcpBaseException {
		/**
		 * Mapped from the last DtcpMessage constant. A new error name needs both a class here and
		 * a matching case in mapToDTCPException; without the case it falls to the switch default
		 * and surfaces as a bare DtcpBaseException.
		 */
		private static final long serialVersionUID = 1L;
	}
}
