/*
 * Pins down how MyUtils splits a response or error string at its first '|' into two parts, giving
 * an empty second part when there is no separator and two nulls for null input.
 */
package com.qualelia.client;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MyUtilsTest {

	@Test
	public void responseSplitsAtFirstSeparator() {
		assertArrayEquals(new String[] {"ssid42", "info|more"}, MyUtils.splitResponse("ssid42|info|more"));
	}

	@Test
	public void errorWithoutSeparatorHasEmptyAppResponse() {
		assertArrayEquals(new String[] {"IPRM_BEYOND_STC_TOLERANCE", ""},
				MyUtils.splitError("IPRM_BEYOND_STC_TOLERANCE"));
	}

	@Test
	public void nullResponseGivesTwoNulls() {
		assertArrayEquals(new String[] {null, null}, MyUtils.splitResponse(null));
	}
}
