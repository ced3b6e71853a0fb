/*
 * Static helpers for the local IPv4 network: they list interfaces, pick local addresses that share
 * a gateway's prefix, probe for an unused address, and convert between addresses and 32-bit
 * numbers. Subnet membership throughout is decided by isInSameSubnet, which compares the text up
 * to the last dot, so every selection here assumes that layout. getTFTPServerAddress first tries
 * getLocalIpAddress() and then scans getRealNetworkInterfaces, and getLocalIpAddress(String)
 * applies the same interface filter itself. The methods keep no state between calls; errors are
 * mostly printed and turned into -1, null or a partial list.
 */
package de.dorvavan.java.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkUtil {

	private static Log logger = LogFactory.getLog(NetworkUtil.class);
	
	public static InetAddress INTERNET_CONNECTION;

	/**
	 * Find a free port.
	 * 
	 * @return a free port. -1 if no free port is found.
	 */
	public static int findFreePort() {
		// Binding to port 0 lets the operating system choose a free port; the socket is closed
		// right away so the caller can bind that number itself. An IOException is printed and
		// gives -1.
		try {
			ServerSocket server = new ServerSocket(0);
			int port = server.getLocalPort();
			server.close();
			return port;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Get all real network interface, which is not loop back, not virtual and
	 * up.
	 * 
	 * @return A List<NetworkInterface> containing all real network interfaces.
	 */
	public static List<NetworkInterface> getRealNetworkInterfaces() {
		// An interface is kept only when it is not loopback, not virtual and up; a SocketException
		// is printed and the list gathered so far, possibly empty, is returned.
		List<NetworkInterface> result = new ArrayList<NetworkInterface>();
		try {
			Enumeration<NetworkInterface> networkList = NetworkInterface
					.getNetworkInterfaces();
			while (networkList.hasMoreElements()) {
				NetworkInterface ni = networkList.nextElement();

				if (!ni.isLoopback() && !ni.isVirtual() && ni.isUp()) {
					result.add(ni);
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Logs interface names and addresses, then each output line of the arp -a and netstat -nr
	 * commands, all at debug level; what the commands print depends on the operating system.
	 */
	public static void logNetworkInformation() {
		logger.debug("-----Network interfaces list-----");
		// display the network interface
		try {
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface netIf = networkInterfaces.nextElement();
				logger.debug(String.format("Display Name: %s\n",
						netIf.getDisplayName()));
				logger.debug(String.format("Name: %s\n", netIf.getName()));
				for (InetAddress inetAddr : Collections
						.list(netIf.getInetAddresses())) {
					logger.debug(String.format("NetAddress: %s\n",
							inetAddr.toString()));
				}
			}
		} catch (SocketException e) {
			logger.error("Cannot get all network interfaces.", e);
		}
		
		// display the arp list
		logger.debug("-----ARP table list-----");
		List<String> arpList = execCmd("arp -a");
		for (String arpEntry : arpList) {
			logger.debug(arpEntry);
		}

		// display the router table from system
		logger.debug("----- Route table list -----");
		List<String> routerTab = execCmd("netstat -nr");
		for (String routeEntry : routerTab) {
			logger.debug(routeEntry);
		}
	}
	
	/**
	 * Runs the command and collects only its standard output, line by line. On IOException the
	 * lines read so far are returned, and the process is destroyed in every case once reading
	 * ends.
	 */
	private static List<String> execCmd(String cmd) {
		List<String> result = new ArrayList<String>();
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(cmd);
			InputStreamReader isr = new InputStreamReader(p.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String strLine = null;	        
	        while((strLine = br.readLine()) != null) {
	        	result.add(strLine);
	        }
		} catch (IOException e) {
			logger.error("Cannot get the ARP table.", e);
		} finally {
			// ends the process and closes its streams
			if (p != null)
				p.destroy();
		}
		
		return result;
	}

	/**
	 * Check if 2 IP addresses are in the same subnet.
	 * 
	 * @param ipAddress1
	 *            the first ip address.
	 * @param ipAddress2
	 *            the second ip address.
	 * @return true, if 2 IP addresses are in the same subnet.
	 */
	public static boolean isInSameSubnet(String ipAddress1, String ipAddress2) {
		int index1 = ipAddress1.lastIndexOf(".");
		String section1 = ipAddress1.substring(0, index1 + 1);
		int index2 = ipAddress2.lastIndexOf(".");
		String section2 = ipAddress2.substring(0, index2 + 1);
		
		if (section1 != null && section2 != null) {
			if (section1.equals(section2)) {
				return true;
			}			
		}
		return false;
	}
	
	/**
	 * Check if a IP address is in the subnet of any of the given addresses.
	 * 
	 * @param list
	 *            the list of IP addresses.
	 * @param ipAddress
	 *            IP address.
	 * @return true, if the IP address is in the same subnet.
	 */
	public static boolean isInSameSubnetMultiAddress(List<InetAddress> list,
			String ipAddress) {
		// Every entry is checked and the results ORed, so the answer is true when at least one
		// address shares the prefix; a null or empty list gives false.
		boolean result = false;
		
		if (list != null) {
			for (InetAddress ip : list) {
				result |= isInSameSubnet(ip.getHostAddress(), ipAddress);
			}			
		}
		
		return result;
	}

	/**
	 * Rejects loopback and IPv6 addresses, so only non-loopback IPv4 addresses pass; link-local
	 * IPv4 addresses are not filtered out.
	 */
	private static final boolean isUsableAddress(InetAddress addr) {
		if (addr.isLoopbackAddress()) {
			return false;
		}

		if (addr instanceof Inet6Address) {
			return false;
		}

		return true;
	}

	/**
	 * Collects each usable address from every interface, without checking whether the interface is
	 * up. Any exception is printed and ends the scan, returning what was gathered so far.
	 */
	public static final List<InetAddress> getHostAddresses() {
		List<InetAddress> hostAddrs = new ArrayList<InetAddress>();

		try {
			Enumeration<NetworkInterface> nis = NetworkInterface
					.getNetworkInterfaces();

			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				Enumeration<InetAddress> addrs = ni.getInetAddresses();

				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!isUsableAddress(addr)) {
						continue;
					}

					hostAddrs.add(addr);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hostAddrs;
	}

	/**
	 * For each usable address, resolves a fixed host name and probes it through that address's
	 * interface with a TTL of 100 and a 500 ms timeout; the address is kept only if the probe
	 * succeeds. A failed name lookup or any other exception ends the whole scan and returns the
	 * partial list.
	 */
	public static final List<InetAddress> getInternetConnectionAddresses() {
		List<InetAddress> hostAddrs = new ArrayList<InetAddress>();

		try {
			Enumeration<NetworkInterface> nis = NetworkInterface
					.getNetworkInterfaces();

			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				Enumeration<InetAddress> addrs = ni.getInetAddresses();

				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!isUsableAddress(addr)) {
						continue;
					}
					InetAddress.getByName("www.vendor-portal.example");
					if (InetAddress.getByName("www.vendor-portal.example").isReachable(ni, 100, 500)) {
						hostAddrs.add(addr);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hostAddrs;
	}

	/**
	 * Returns the address the local host name resolves to, which need not be on the interface
	 * facing a given gateway; null when the local host cannot be resolved.
	 */
	public static String getLocalIpAddress() {
		InetAddress localAddr;
		try {
			localAddr = InetAddress.getLocalHost();			
			return localAddr.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the first IPv4 address, on an up, non-loopback, non-virtual interface, whose prefix
	 * matches ipAddress, in the order the platform lists them; null when none matches or
	 * interfaces cannot be listed.
	 */
	public static InetAddress getLocalIpAddress(String ipAddress) {
		try {
			Enumeration<NetworkInterface> networkList = NetworkInterface
					.getNetworkInterfaces();
			while (networkList.hasMoreElements()) {
				NetworkInterface ni = networkList.nextElement();

				if (!ni.isLoopback() && !ni.isVirtual() && ni.isUp()) {
					Enumeration<InetAddress> addressList = ni
							.getInetAddresses();
					while (addressList.hasMoreElements()) {
						InetAddress address = addressList.nextElement();

						if (address instanceof Inet4Address) {
							if (isInSameSubnet(address.getHostAddress(),
									ipAddress)) {
								return address;
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			return null;
		}
		return null;
	}

	public static String getNetworkPrefix() {

		return null;
	}

	public static String getTFTPServerAddress(String gatewayIpAddress) {
		String localIp = getLocalIpAddress();
		if (localIp != null && isInSameSubnet(gatewayIpAddress, localIp)) {
			return localIp;
		} else {
			List<NetworkInterface> niList = getRealNetworkInterfaces();
			for (NetworkInterface networkInterface : niList) {
				Enumeration<InetAddress> addressList = networkInterface
						.getInetAddresses();
				while (addressList.hasMoreElements()) {
					InetAddress address = addressList.nextElement();
					if (address instanceof Inet4Address) {
						if (isInSameSubnet(address.getHostAddress(),
								gatewayIpAddress)) {
							return address.getHostAddress();
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Tries at most 255 random host numbers under the gateway's prefix and returns the first
	 * candidate that does not answer within 1000 ms, so accepting a candidate always costs the
	 * full timeout. Candidates may repeat; null means every tried address answered. An IOException
	 * from the probe goes to the caller.
	 */
	public static String generateIpAddress(String gatewayIpAddress)
			throws IOException {
		Random random = new Random(System.nanoTime());
		String result = null;
		int lastIndex = gatewayIpAddress.lastIndexOf(".");
		String prefixSection = gatewayIpAddress.substring(0, lastIndex);
		StringBuilder sbIpAddress = new StringBuilder();
		sbIpAddress.append(prefixSection);

		for (int i = 0; i < 255; i++) {
			int lastSection = 2 + random.nextInt(252);
			// reset to the prefix before appending the next candidate
			sbIpAddress.setLength(prefixSection.length());
			result = sbIpAddress.append(".").append(lastSection).toString();
			try {
				InetAddress addr = InetAddress.getByName(result);
				if (!addr.isReachable(1000)) {
					return result;
				}
			} catch (UnknownHostException e) {
				// An unresolvable candidate is printed and the next one is tried.
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Splits the value big-endian into four octets, top byte first; e.g. 0xC0A80001 gives
	 * 192.168.0.1. Negative ints work because each byte is masked before the unsigned shift.
	 */
	public static final InetAddress int2InetAddress(int val) {
		byte value[] = { (byte) ((val & 0xff000000) >>> 24),
				(byte) ((val & 0x00ff0000) >>> 16),
				(byte) ((val & 0x0000ff00) >>> 8), (byte) ((val & 0x000000ff)) };

		try {
			return InetAddress.getByAddress(value);
		} catch (UnknownHostException e) {
			return null;
		}
	}
	
	public static final InetAddress long2InetAddress(long val) {
		// Test Bounds
		if (val < 0L || val > 0xFFFFFFFFL) {
			try {
				return InetAddress.getByName("0.0.0.0");
			} catch (UnknownHostException e) {
			}
		}

		return int2InetAddress((int) val);
	}

	public static final int inetAddress2Int(InetAddress addr) {
		if (!(addr instanceof Inet4Address)) {
			throw new IllegalArgumentException("Only IPv4 supported");
		}

		byte[] addrBytes = addr.getAddress();

		return ((addrBytes[0] & 0xFF) << 24) | ((addrBytes[1] & 0xFF) << 16)
				| ((addrBytes[2] & 0xFF) << 8) | (addrBytes[3] & 0xFF);
	}
	
	public static final long inetAddress2Long(InetAddress addr) {
		return inetAddress2Int(addr) & 0xFFFFFFFFL;
	}
}
