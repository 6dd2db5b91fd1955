/*
 * Checks that mapToDTCPException turns a plain Exception's message into a DtcpException subclass
 * by its exact error name, and falls back to DtcpBaseException for anything else. The mapped
 * helper catches what the mapper throws and returns its class, and fails the test if nothing is
 * thrown.
 */
package com.calbevel.dtcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtcpExceptionMapTest {

	@Test
	public void errorNameMapsToItsException() {
		assertEquals(DtcpException.DtcpAkeException.class, mapped("DTCP_ERR_AKE_FAILED"));
		// this name has no exception of its own and shares the certificate one
		assertEquals(DtcpException.DtcpCertException.class, mapped("DTCP_ERR_OPUS_CERT_DL_FAILED"));
	}

	@Test
	public void unmatchedMessageGivesBaseException() {
		// A trailing space is enough to miss, so the lookup is exact and not trimmed.
		assertEquals(DtcpException.DtcpBaseException.class, mapped("DTCP_ERR_AKE_FAILED "));
		assertEquals(DtcpException.DtcpBaseException.class, mapped("  "));
	}

	@Test
	public void successGivesBaseException() {
		assertEquals(DtcpException.DtcpBaseException.class, mapped("DTCP_ERR_SUCCESS"));
	}

	/**
	 * Only DtcpBaseException and its subclasses are caught; any other throwable escapes and fails
	 * the test.
	 */
	private static Class<?> mapped(String message) {
		try {
			DtcpExceptionMap.mapToDTCPException(new Exception(message));
		} catch (DtcpException.DtcpBaseException e) {
			return e.getClass();
		}
		fail("mapToDTCPException did not throw");
		return null;
	}
}
