// Stand-in for the SecureMedia DRM client SDK's com.qualelia.android.Client (a native client no registry serves).
// It stands for a client that is not installed: it holds no registration and no serial number, and every request to
// it fails with a SecureMediaException.
package com.qualelia.android;

public class Client {

	static final String NOT_AVAILABLE = "SecureMedia client not available";

	public int Register(String deviceID, String url, String code, boolean force) throws SecureMediaException {
		throw new SecureMediaException(NOT_AVAILABLE);
	}

	/** Nothing is registered, so there is nothing to remove. */
	public void Unregister() throws SecureMediaException {
	}

	public boolean CheckRegistration(boolean online) {
		return false;
	}

	public boolean HasRegistration() {
		return false;
	}

	public String Status() throws SecureMediaException {
		throw new SecureMediaException(NOT_AVAILABLE);
	}

	/** The device serial number given at registration; null while unregistered. */
	public String SN() throws SecureMediaException {
		return null;
	}

	public byte[] TextDecode(String text) throws SecureMediaException {
		throw new SecureMediaException(NOT_AVAILABLE);
	}

	public String RequestService(String request) throws SecureMediaException {
		throw new SecureMediaException(NOT_AVAILABLE);
	}

	public byte[] ProcessProtectedControlWord(byte[] protectedBlob) throws SecureMediaException {
		throw new SecureMediaException(NOT_AVAILABLE);
	}

	public void SynchronizeRights() throws SecureMediaException {
		throw new SecureMediaException(NOT_AVAILABLE);
	}
}
