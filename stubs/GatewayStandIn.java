/*
 * STAND-IN for the home-automation gateway device. It is not the device's firmware: it keeps one
 * gateway's state and answers what the flash tool and its gateway library send, so that they can
 * be run inside the network harness (stubs/netns-run.sh) without a device.
 *
 *   UDP 1901  GET, SET (AUTH, settings, UPD jump), DHCP, FWU/RFU firmware packets and RST
 *   UDP 1903  ASL packets, each answered with 0x90 to the sender's port 1903
 *   TCP 80    /command?XC_FNC=... and the status page "/" behind basic auth
 *
 * Run it with the JDK alone, in the gateway's namespace:
 *   java stubs/GatewayStandIn.java [--mac 02-77-00-00-00-01] [--hwv f3] [--version 2.8.1]
 *       [--name StandIn] [--user-password user] [--admin-password admin]
 *       [--rf-chip-id 0A1B2C3D] [--bootloader]
 * Every request and its answer is printed on standard output.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

public class GatewayStandIn {

	private static final String[] SETTABLE = { "NAME", "IP", "SN", "GW", "DNS", "DHCP", "TFTP", "RFM", "TZ",
			"UPWD", "APWD", "UPD" };

	// the gateway's state
	private String mac = "02-77-00-00-00-01";
	private String hwv = "f3";
	private String version = "2.8.1";
	private String userPassword = "user";
	private String adminPassword = "admin";
	private String rfChipId = "0A1B2C3D";
	private boolean bootloader;
	private final Map<String, String> lines = new LinkedHashMap<String, String>();
	private final Map<String, String> systemValues = new LinkedHashMap<String, String>();
	private final List<String> eep = new ArrayList<String>();
	private final List<String> rfEep = new ArrayList<String>();
	private final Set<String> handedOut = new HashSet<String>();
	private int rfReceive = 3; // bit 0: 433 MHz, bit 1: 868 MHz

	// the firmware transfer in progress
	private String transferCmd;
	private int transferIndex;
	private ByteArrayOutputStream image = new ByteArrayOutputStream();

	private InetAddress ownAddress;
	private int prefixLength = 24;
	private DatagramSocket socket1901;

	public static void main(String[] args) throws Exception {
		new GatewayStandIn(args).run();
	}

	private GatewayStandIn(String[] args) throws IOException {
		String name = "StandIn";
		for (int i = 0; i < args.length; i++) {
			String option = args[i];
			if ("--bootloader".equals(option)) {
				bootloader = true;
				continue;
			}
			if (i + 1 >= args.length)
				throw new IllegalArgumentException("option " + option + " needs a value");
			String value = args[++i];
			if ("--mac".equals(option)) mac = value.toUpperCase();
			else if ("--hwv".equals(option)) hwv = value;
			else if ("--version".equals(option)) version = value;
			else if ("--name".equals(option)) name = value;
			else if ("--user-password".equals(option)) userPassword = value;
			else if ("--admin-password".equals(option)) adminPassword = value;
			else if ("--rf-chip-id".equals(option)) rfChipId = value.toUpperCase();
			else throw new IllegalArgumentException("unknown option " + option);
		}
		findOwnAddress();
		String ip = ownAddress.getHostAddress();
		lines.put("NAME", name);
		lines.put("IP", ip);
		lines.put("SN", prefixToMask(prefixLength));
		lines.put("GW", ip);
		lines.put("DNS", ip);
		lines.put("DHCP", "FALSE");
		lines.put("TFTP", ip);
		lines.put("RFM", "01");
		lines.put("TZ", "21");
		systemValues.put("SID", "1A2B");
		systemValues.put("KFS", "00");
		systemValues.put("KID", "FFFFFFFF");
		systemValues.put("LAT", "0000");
		systemValues.put("LONG", "0000");
		eep.add("00:" + mac.replace("-", ""));
		eep.add("01:" + hex(name.getBytes(StandardCharsets.ISO_8859_1)));
		eep.add("02:" + version);
		eep.add("03:" + hwv.toUpperCase());
		rfEep.add("00:" + rfChipId);
		rfEep.add("01:" + lines.get("RFM"));
	}

	private void findOwnAddress() throws IOException {
		for (NetworkInterface ni : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isLoopback() || !ni.isUp())
				continue;
			for (InterfaceAddress address : ni.getInterfaceAddresses()) {
				if (address.getAddress() instanceof Inet4Address) {
					ownAddress = address.getAddress();
					prefixLength = address.getNetworkPrefixLength();
					return;
				}
			}
		}
		throw new IOException("no IPv4 interface to serve on");
	}

	private void run() throws Exception {
		socket1901 = new DatagramSocket(1901);
		socket1901.setBroadcast(true);
		final DatagramSocket socket1903 = new DatagramSocket(1903);

		HttpServer http = HttpServer.create(new InetSocketAddress(80), 10);
		http.createContext("/", this::handleHttp);
		http.start();

		Thread asl = new Thread(() -> serveAsl(socket1903), "asl");
		asl.setDaemon(true);
		asl.start();

		System.out.println("GatewayStandIn ready: MAC " + mac + " HWV " + hwv + " VER " + version + " IP "
				+ ownAddress.getHostAddress() + (bootloader ? " in bootloader mode" : " in firmware mode"));
		byte[] buffer = new byte[2048];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			socket1901.receive(packet);
			byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
			byte[] answer;
			synchronized (this) {
				answer = answer1901(data, packet.getAddress());
			}
			if (answer != null) {
				socket1901.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
			}
		}
	}

	// ---- UDP 1901 -------------------------------------------------------------------------

	private byte[] answer1901(byte[] data, InetAddress from) {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		if (data.length == 272 && (text.startsWith("FWU:") || text.startsWith("RFU:"))) {
			return firmwarePacket(text.substring(0, 3), data);
		}
		if (data.length == 10 && text.startsWith("RST:")) {
			return endOfFirmware(data);
		}
		log("1901 <- " + from.getHostAddress() + ": " + text.trim().replace("\n", " | "));
		if (text.equals("GET\n")) {
			return reply(bootloader ? bootloaderAnswer() : firmwareAnswer(false));
		}
		if (text.startsWith("SET:")) {
			return reply(setAnswer(text));
		}
		if (text.startsWith("DHCP:")) {
			return reply(dhcpAnswer(text.substring(5).trim(), from));
		}
		log("   ignored");
		return null;
	}

	private byte[] reply(byte[] answer) {
		if (answer != null) {
			String shown = bootloader && answer[0] == 'I' ? "ID: " + mac + " HWV " + hwv
					: new String(answer, StandardCharsets.ISO_8859_1).trim().replace("\n", " | ");
			log("   -> " + shown);
		} else {
			log("   (no answer)");
		}
		return answer;
	}

	private byte[] firmwareAnswer(boolean withUserPassword) {
		StringBuilder sb = new StringBuilder();
		sb.append("NAME:").append(lines.get("NAME")).append('\n');
		sb.append("IP:").append(lines.get("IP")).append('\n');
		sb.append("MAC:").append(mac).append('\n');
		sb.append("HWV:").append(hwv).append('\n');
		sb.append("SWV:F3\n");
		sb.append("VER:").append(version).append('\n');
		sb.append("RFV:0101\n");
		sb.append("RFF:0001\n");
		for (String key : new String[] { "SN", "GW", "DNS", "DHCP", "TFTP", "RFM", "TZ" }) {
			sb.append(key).append(':').append(lines.get(key)).append('\n');
		}
		sb.append("EID:\n");
		sb.append("FF:\n");
		if (withUserPassword)
			sb.append("UPWD:").append(userPassword).append('\n');
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** "ID:", the six MAC bytes, the hardware version byte and a terminator */
	private byte[] bootloaderAnswer() {
		byte[] answer = new byte[11];
		answer[0] = 'I';
		answer[1] = 'D';
		answer[2] = ':';
		System.arraycopy(macBytes(), 0, answer, 3, 6);
		answer[9] = (byte) Integer.parseInt(hwv, 16);
		answer[10] = '\n';
		return answer;
	}

	private byte[] setAnswer(String text) {
		String[] request = text.split("\n");
		if (!request[0].substring(4).trim().equalsIgnoreCase(mac) || bootloader)
			return null;
		String password = "";
		if (request.length > 1 && request[1].startsWith("AUTH:")) {
			password = new String(Base64.getDecoder().decode(request[1].substring(5).trim()), StandardCharsets.UTF_8);
		}
		if (!password.equals(adminPassword)) {
			return ("AUT " + mac + "\n").getBytes(StandardCharsets.ISO_8859_1);
		}
		List<String[]> settings = new ArrayList<String[]>();
		for (int i = 2; i < request.length; i++) {
			int colon = request[i].indexOf(':');
			String key = colon > 0 ? request[i].substring(0, colon) : request[i];
			if (colon < 0 || !Arrays.asList(SETTABLE).contains(key)) {
				return "ERR\n".getBytes(StandardCharsets.ISO_8859_1);
			}
			settings.add(new String[] { key, request[i].substring(colon + 1) });
		}
		for (String[] setting : settings) {
			if ("UPWD".equals(setting[0])) userPassword = setting[1];
			else if ("APWD".equals(setting[0])) adminPassword = setting[1];
			else if ("UPD".equals(setting[0])) bootloader = true;
			else lines.put(setting[0], setting[1]);
		}
		byte[] answer = firmwareAnswer(true);
		if (bootloader)
			log("   jump message from " + text.substring(text.indexOf("UPD:")).trim() + ": entering the bootloader");
		return answer;
	}

	/** a free address of the subnet for the gateway with this MAC */
	private byte[] dhcpAnswer(String requestedMac, InetAddress from) {
		if (!requestedMac.equalsIgnoreCase(mac))
			return null;
		int own = toInt(ownAddress);
		int mask = prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
		for (int host = 1; host < ~mask; host++) {
			String candidate = toAddress((own & mask) | host);
			if (host == (own & ~mask) || candidate.equals(from.getHostAddress()) || handedOut.contains(candidate))
				continue;
			handedOut.add(candidate);
			return ("D_IP:" + candidate + "\nD_SN:" + lines.get("SN") + "\nD_GW:" + lines.get("GW") + "\nD_DNS:"
					+ lines.get("DNS") + "\n").getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	/** acks with 0x01 and the packet's index in this transfer, little-endian */
	private byte[] firmwarePacket(String cmd, byte[] data) {
		if (!Arrays.equals(Arrays.copyOfRange(data, 4, 10), macBytes()))
			return null;
		if ("FWU".equals(cmd) && !bootloader) {
			log("1901 <- FWU packet while not in the bootloader: ignored");
			return null;
		}
		if (!cmd.equals(transferCmd)) {
			transferCmd = cmd;
			transferIndex = 0;
			image.reset();
		}
		image.write(data, 10, 262);
		int index = transferIndex++;
		log("1901 <- " + cmd + " packet " + index + " -> ack " + index);
		return new byte[] { 0x01, (byte) index, (byte) (index >> 8) };
	}

	/** ends the transfer with the ack 0xFFFF; after a gateway image the gateway runs its firmware */
	private byte[] endOfFirmware(byte[] data) {
		if (!Arrays.equals(Arrays.copyOfRange(data, 4, 10), macBytes()))
			return null;
		byte[] received = image.toByteArray();
		int length = received.length;
		while (length > 0 && received[length - 1] == 0)
			length--;
		CRC32 crc = new CRC32();
		crc.update(received, 0, length);
		log("1901 <- RST: " + transferCmd + " image complete, " + transferIndex + " packets, " + length
				+ " bytes, crc32 " + String.format("%08x", crc.getValue()) + " -> ack ffff");
		if ("FWU".equals(transferCmd)) {
			bootloader = false;
			log("   leaving the bootloader, running firmware " + version);
		}
		transferCmd = null;
		image.reset();
		return new byte[] { 0x01, (byte) 0xFF, (byte) 0xFF };
	}

	// ---- UDP 1903: ASL --------------------------------------------------------------------

	private void serveAsl(DatagramSocket socket) {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				log("1903 <- ASL packet of " + packet.getLength() + " bytes: " + hex(Arrays.copyOf(buffer, packet.getLength()))
						+ " -> 90");
				socket.send(new DatagramPacket(new byte[] { (byte) 0x90 }, 1, packet.getAddress(), 1903));
			}
		} catch (IOException e) {
			log("ASL socket closed: " + e.getMessage());
		}
	}

	// ---- HTTP -----------------------------------------------------------------------------

	private void handleHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body;
		synchronized (this) {
			if ("/command".equals(path)) {
				body = command(query, exchange.getRemoteAddress().getAddress());
			} else if ("/".equals(path) && authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
				body = "<html><body>" + lines.get("NAME") + "<br>RF Empfang: 433 MHz - " + (rfReceive & 1)
						+ " 868 MHz - " + ((rfReceive >> 1) & 1) + "<br></body></html>";
			} else if ("/".equals(path)) {
				status = 401;
				body = "Unauthorized";
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"gateway\"");
			} else {
				status = 404;
				body = "Not found";
			}
		}
		log("http <- " + exchange.getRequestURI() + " -> " + status + " " + body);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		return credentials.equals("user:" + userPassword);
	}

	private String command(Map<String, String> query, final InetAddress requester) {
		String password = query.get("XC_PASS");
		if (password != null && !password.equals(userPassword) && !password.equals(adminPassword))
			return "{XC_AUT}";
		String function = String.valueOf(query.get("XC_FNC"));
		String ok = "{XC_SUC}";
		if ("rfchipcmd".equals(function) && "rfUpdate".equals(query.get("type"))) {
			// data=1 puts the chip into update mode, data=0 takes it out
			if ("1".equals(query.get("data")))
				sendRfChipId();
			return ok;
		}
		if ("rfchipcmd".equals(function) && "setERAdr".equals(query.get("type"))) {
			systemValues.put("ERADR", query.get("adr"));
			return ok + "{\"ERADR\":\"" + query.get("adr") + "\"}";
		}
		if ("GetSI".equals(function)) {
			StringBuilder json = new StringBuilder("{");
			for (Map.Entry<String, String> value : systemValues.entrySet()) {
				if (json.length() > 1)
					json.append(',');
				json.append('"').append(value.getKey()).append("\":\"").append(value.getValue()).append('"');
			}
			return ok + json.append('}');
		}
		if ("SetSV".equals(function) && query.containsKey("id") && query.containsKey("data")) {
			systemValues.put(query.get("id"), query.get("data"));
			return ok;
		}
		if ("setLocation".equals(function) && query.containsKey("long") && query.containsKey("lat")) {
			systemValues.put("LONG", query.get("long"));
			systemValues.put("LAT", query.get("lat"));
			return ok;
		}
		if (function.startsWith("SIAU") && function.endsWith("ASL")) {
			return ok;
		}
		if ("SendSC".equals(function) && query.containsKey("data")) {
			systemValues.put("LED", query.get("data"));
			return ok;
		}
		if ("SU".equals(function) && query.containsKey("code")) {
			systemValues.put("FEATUREKEY", query.get("code"));
			return ok;
		}
		if ("SetKL".equals(function) && query.containsKey("id") && query.containsKey("data")) {
			systemValues.put("KID", query.get("id"));
			return ok;
		}
		if ("Set".equals(function) && query.containsKey("rfm")) {
			rfReceive = Integer.parseInt(query.get("rfm")) & 3;
			return ok;
		}
		if ("GetEEP".equals(function) || "GetRFEEP".equals(function)) {
			List<String> data = "GetEEP".equals(function) ? eep : rfEep;
			StringBuilder json = new StringBuilder();
			for (String line : data)
				json.append(json.length() > 0 ? "," : "").append('"').append(line).append('"');
			return ok + "{\"" + function.substring(3) + "\":[" + json + "]}";
		}
		if (("SetEEP".equals(function) || "SetRFEEP".equals(function)) && query.containsKey("line")) {
			List<String> data = "SetEEP".equals(function) ? eep : rfEep;
			int line = Integer.parseInt(query.get("line"));
			while (data.size() < line)
				data.add("");
			data.set(line - 1, query.get("data"));
			return ok;
		}
		if ("ResetGW".equals(function)) {
			return ok;
		}
		return "{XC_ERR}";
	}

	/** the RF chip reports its bootloader: 0x01 0x02, the id's length (big-endian) and the id */
	private void sendRfChipId() {
		final byte[] id = new byte[rfChipId.length() / 2];
		for (int i = 0; i < id.length; i++)
			id[i] = (byte) Integer.parseInt(rfChipId.substring(2 * i, 2 * i + 2), 16);
		Thread thread = new Thread(() -> {
			try {
				// the chip needs a moment to jump to its bootloader
				Thread.sleep(300);
				byte[] message = new byte[4 + id.length];
				message[0] = 0x01;
				message[1] = 0x02;
				message[2] = (byte) (id.length >> 8);
				message[3] = (byte) id.length;
				System.arraycopy(id, 0, message, 4, id.length);
				// the flash tool listens on port 1902 of every interface, so the id is broadcast
				socket1901.send(new DatagramPacket(message, message.length, InetAddress.getByName("255.255.255.255"), 1902));
				log("1902 -> RF chip in bootloader, id " + rfChipId);
			} catch (Exception e) {
				log("cannot send the RF chip id: " + e);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	// ---- helpers --------------------------------------------------------------------------

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (rawQuery == null)
			return query;
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String key = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return query;
	}

	private byte[] macBytes() {
		String[] parts = mac.split("[-:]");
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++)
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		return bytes;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	private static int toInt(InetAddress address) {
		byte[] b = address.getAddress();
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	private static String toAddress(int value) {
		return ((value >>> 24) & 0xFF) + "." + ((value >>> 16) & 0xFF) + "." + ((value >>> 8) & 0xFF) + "."
				+ (value & 0xFF);
	}

	private static String prefixToMask(int prefix) {
		return toAddress(prefix == 0 ? 0 : -1 << (32 - prefix));
	}

	private static void log(String line) {
		System.out.println(line);
		System.out.flush();
	}
}
