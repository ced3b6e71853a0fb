package de.dorvavan.java.services.amber;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Reads an Intel HEX file into the packets of an ASL update.
 */
public class AmbFWUpdate {

	private static final String DATA_RECORD = "00";

	private AmbFWUpdate() {
	}

	/**
	 * One packet per data record (":LLAAAA00DD…CC"): the record's bytes, decoded from hex. Other
	 * record types are left out; a record that is not hex throws NumberFormatException.
	 */
	public static LinkedList<byte[]> getBytes(String fileName) throws IOException {
		LinkedList<byte[]> packets = new LinkedList<byte[]>();
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Lines without the leading colon, blank ones included, are skipped.
				if (!line.startsWith(":")) {
					continue;
				}
				String record = line.substring(1);
				// A record needs at least 10 hex digits: count, address, type and checksum. An odd
				// count cannot be split into bytes.
				if (record.length() < 10 || record.length() % 2 != 0) {
					throw new NumberFormatException("malformed record: " + line);
				}
				// The record type is the fourth byte, at digits 6 and 7 after the colon.
				if (!DATA_RECORD.equals(record.substring(6, 8))) {
					continue;
				}
				// The packet keeps the count, address, type and checksum bytes as well as the
				// data: a record with 10 data bytes gives 15.
				byte[] packet = new byte[record.length() / 2];
				for (int i = 0; i < packet.length; i++) {
					packet[i] = (byte) Integer.parseInt(record.substring(2 * i, 2 * i + 2), 16);
				}
				packets.add(packet);
			}
		} finally {
			reader.close();
		}
		return packets;
	}
}
