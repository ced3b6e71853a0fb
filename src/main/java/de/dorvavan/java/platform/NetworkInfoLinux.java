package de.dorvavan.java.platform;

import de.dorvavan.model.LocalGatewayInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * NetworkInfo of a Linux host: the default route from /proc/net/route, the DNS servers from
 * /etc/resolv.conf.
 */
public class NetworkInfoLinux implements NetworkInfo {

	private static Log logger = LogFactory.getLog(NetworkInfoLinux.class);

	/**
	 * The route table lists "Iface Destination Gateway …" with the addresses in little-endian hex;
	 * the default route has the destination 00000000. Both fields stay null without one.
	 */
	public LocalGatewayInfo getGatewayInfo() {
		LocalGatewayInfo info = new LocalGatewayInfo();
		try {
			for (String line : readLines("/proc/net/route")) {
				String[] fields = line.trim().split("\\s+");
				// A line needs at least three fields, so blank lines are skipped. The header line
				// never matches, because its second field is "Destination".
				if (fields.length > 2 && "00000000".equals(fields[1])) {
					// The address is little-endian hex. For example, 0101A8C0 parses to
					// 0xC0A80101; the low byte comes first, so it reads 192.168.1.1.
					long gateway = Long.parseLong(fields[2], 16);
					info.setGatewayIpAddress((gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "."
							+ ((gateway >> 16) & 0xFF) + "." + ((gateway >> 24) & 0xFF));
					info.setGatewayInterfaceId(fields[0]);
					// Only the first default route is kept.
					break;
				}
			}
		} catch (IOException e) {
			// A failure to read the route table is logged, not thrown; the caller gets an info
			// whose fields are null.
			logger.error("Cannot read the route table.", e);
		}
		return info;
	}

	/**
	 * Returns the nameserver entries in file order. Unlike getGatewayInfo, a failure to read the
	 * file throws IOException here.
	 */
	public List<String> getDnsList() throws IOException {
		List<String> dnsList = new ArrayList<String>();
		for (String line : readLines("/etc/resolv.conf")) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length > 1 && "nameserver".equals(fields[0])) {
				dnsList.add(fields[1]);
			}
		}
		return dnsList;
	}

	private List<String> readLines(String fileName) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			reader.close();
		}
		return lines;
	}
}
