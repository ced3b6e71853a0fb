package de.dorvavan.java.util;

/**
 * Base64 encoding for the AUTH: lines and the basic-auth headers.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * With lineSep the output is broken into lines of 76 characters, each ended by CRLF.
	 */
	public static byte[] encodeToByte(byte[] data, boolean lineSep) {
		if (lineSep) {
			// The MIME encoder breaks lines at 76 characters with CRLF and adds no break after the
			// last line.
			return java.util.Base64.getMimeEncoder().encode(data);
		}
		// One line with no breaks, as a basic-auth header needs.
		return java.util.Base64.getEncoder().encode(data);
	}
}
