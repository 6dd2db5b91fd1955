/*
 * Drives OTTSecurityApi with Client subclasses whose calls fail with a chosen message, and checks
 * which MSC exception each failure becomes and what side effects follow. FailingClient throws
 * SecureMediaException from every request, returns a settable serial number and counts Unregister
 * calls. The api helper wraps a client with a null second argument and a temporary directory. Each
 * test builds its own client, so no state is shared between tests.
 */
package com.qualelia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualelia.android.Client;
import com.qualelia.android.SecureMediaException;
import com.qualelia.client.exceptions.CommunicationFailureMSCException;
import com.qualelia.client.exceptions.FailureMSCException;
import com.qualelia.client.exceptions.InvalidRegistrationMSCException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OTTSecurityApiTest {

	/** A client whose requests fail with the given message; it counts its unregistrations. */
	private static class FailingClient extends Client {
		/**
		 * Carried by every thrown SecureMediaException; the API under test chooses its exception
		 * type from this text.
		 */
		final String mMessage;
		/**
		 * Non-empty by default; a test sets it to empty to reach the missing-serial case.
		 */
		String mSerial = "SN1";
		/**
		 * Incremented once per Unregister call, so a test can check that the registration was
		 * dropped exactly once.
		 */
		int mUnregistered;

		FailingClient(String message) {
			mMessage = message;
		}

		@Override
		public int Register(String deviceID, String url, String code, boolean force) throws SecureMediaException {
			throw new SecureMediaException(mMessage);
		}

		@Override
		public void Unregister() {
			mUnregistered++;
		}

		@Override
		public String SN() {
			return mSerial;
		}

		@Override
		public String RequestService(String request) throws SecureMediaException {
			throw new SecureMediaException(mMessage);
		}

		@Override
		public void SynchronizeRights() throws SecureMediaException {
			throw new SecureMediaException(mMessage);
		}

		@Override
		public String Status() throws SecureMediaException {
			throw new SecureMediaException(mMessage);
		}
	}

	@Test(expected = CommunicationFailureMSCException.class)
	public void registerHttpFailureIsCommunicationFailure() throws Exception {
		// The HTTP failure text maps to a communication failure rather than the generic one.
		api(new FailingClient("HTTP GET to ESAM fail")).OTT_Register("http://127.0.0.1:18765/", "dev", "code");
	}

	@Test
	public void registerDeniedDropsRegistration() throws Exception {
		FailingClient client = new FailingClient("ESAM Server has denied the request");
		try {
			// The denial must both throw FailureMSCException and unregister once.
			api(client).OTT_Register("http://127.0.0.1:18765", "dev", "code");
		} catch (FailureMSCException e) {
			assertEquals(1, client.mUnregistered);
			return;
		}
		// Reached only when OTT_Register returned normally.
		throw new AssertionError("no FailureMSCException");
	}

	@Test(expected = InvalidRegistrationMSCException.class)
	public void synchronizeWithoutSerialIsInvalidRegistration() throws Exception {
		FailingClient client = new FailingClient("any");
		// An empty serial number makes OTT_SynchronizeRights fail as an invalid registration
		// whatever the client's message is.
		client.mSerial = "";
		api(client).OTT_SynchronizeRights();
	}

	@Test(expected = CommunicationFailureMSCException.class)
	public void requestServiceFailureIsCommunicationFailure() throws Exception {
		api(new FailingClient("timeout")).OTT_RequestService("RIGHTSINFOINT", "ver=1.0");
	}

	@Test
	public void statusKeepsClientResponseOnlyOrIsNull() {
		// Status succeeds here; the text before <rpksmsresp> is dropped and the rest is wrapped in
		// OTT_STATUS_INFO tags, each on its own line.
		Client client = new Client() {
			@Override
			public String Status() {
				return "header<rpksmsresp>ok</rpksmsresp>";
			}
		};
		assertEquals("<OTT_STATUS_INFO>\n<rpksmsresp>ok</rpksmsresp>\n</OTT_STATUS_INFO>", api(client).OTT_Status());
		// A failing Status yields null instead of an exception.
		assertNull(api(new FailingClient("no status")).OTT_Status());
	}

	private static OTTSecurityApi api(Client client) {
		return new OTTSecurityApi(client, null, "/tmp");
	}
}
