/*
 * Checks how UTCTime converts a one-byte timezone value, given in hex or as eight binary digits,
 * to its UTC offset, daylight saving flag and city name.
 */
package de.dorvavan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UTCTimeTest {

	@Test
	public void theByteHoldsDaylightSavingAndTheTimezone() {
		// Hex 21 is 00100001, which gives daylight saving and UTC+1.
		UTCTime berlin = UTCTime.parseFromHexString("21");
		assertTrue(berlin.isDaylightSaving());
		assertEquals("UTC+1", berlin.getUTC());
		assertEquals("00100001", berlin.getBinFormat());

		// The low five bits 10101 equal what getBinFromUTC gives for UTC-5 below, and this byte
		// has no daylight saving.
		UTCTime newYork = UTCTime.parseFromBinString("00010101");
		assertFalse(newYork.isDaylightSaving());
		assertEquals("UTC-5", newYork.getUTC());
		assertEquals("15", newYork.getHexFormat());
		// The hex form keeps two digits, so 00000101 gives 05.
		assertEquals("05", UTCTime.parseFromBinString("00000101").getHexFormat());

		assertEquals("10101", UTCTime.getBinFromUTC("UTC-5"));
		// UTC+13 maps to 11111, the largest five-bit value.
		assertEquals("11111", UTCTime.getBinFromUTC("UTC+13"));
		assertEquals("Alaska", UTCTime.getCityNameFromUTC("UTC-9"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aValueOfOtherThanTwoHexDigitsIsRefused() {
		// Only exactly two hex digits are accepted.
		UTCTime.parseFromHexString("215");
	}
}
