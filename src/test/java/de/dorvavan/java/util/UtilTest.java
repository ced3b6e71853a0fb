/*
 * Checks how Util compares and formats revisions and its Base64, binary and hex helpers. Also
 * checks NetworkUtil's conversions between int, long and InetAddress and its subnet test.
 */
package de.dorvavan.java.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

	@Test
	public void revisionsCompareByTheirPartsWithoutASuffix() {
		// The result is -1, 0 or 1; parts compare as numbers, so 2.10.0 is above 2.9.0, and a
		// trailing letter such as the b in 2.0.8b is ignored.
		assertEquals(0, Util.compareRevision("2.0.8", "2.0.8"));
		assertEquals(1, Util.compareRevision("2.1.0", "2.0.8"));
		assertEquals(0, Util.compareRevision("2.0.8b", "2.0.8"));
		assertEquals(-1, Util.compareRevision("1.9.9", "2.0.0"));
		assertEquals(1, Util.compareRevision("2.10.0", "2.9.0"));
	}

	@Test
	public void fourHexDigitsFormatAsARevision() {
		// With four digits, the first two give the major number without a leading zero, then each
		// remaining digit is one part, so 0203 gives 2.0.3; three digits give "n.a.".
		assertEquals("2.0.3", Util.formatRevision("0203"));
		assertEquals("12.0.3", Util.formatRevision("1203"));
		assertEquals("n.a.", Util.formatRevision("203"));
	}

	@Test
	public void encodingsOfPasswordsAndAddresses() {
		assertEquals("dXNlcjpwYXNz", Util.base64Encode("user:pass"));
		assertEquals("00001010", Util.convertHexToBinary("A", 8));
		assertEquals("0fa0", Util.toHexString(new byte[] { 0x0F, (byte) 0xA0 }));
		// 0xC0A80101 is negative as an int, so inetAddress2Long must return it as an unsigned
		// value to equal 0xC0A80101L.
		assertEquals("192.168.1.1", NetworkUtil.int2InetAddress(0xC0A80101).getHostAddress());
		assertEquals(0xC0A80101L, NetworkUtil.inetAddress2Long(NetworkUtil.int2InetAddress(0xC0A80101)));
		assertEquals(true, NetworkUtil.isInSameSubnet("10.77.0.1", "10.77.0.2"));
		assertEquals(false, NetworkUtil.isInSameSubnet("10.77.0.1", "10.78.0.1"));
	}
}
