/*
 * Feeds hand-built gateway answers into MessageFactory and checks the Gateway it parses or the
 * exception it throws. parserGateway takes each answer both as a DatagramPacket from the gateway
 * address and as a string. DHCP answers go through parserDhcpResponse, which gives null when an
 * answer is incomplete.
 */
package de.dorvavan.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import de.dorvavan.exception.AuthErrorException;
import de.dorvavan.exception.ErrorException;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MessageFactoryTest {

	private final MessageFactory factory = MessageFactory.getInstance();

	@Test
	public void aFirmwareAnswerGivesTheGatewayItDescribes() throws Exception {
		// A firmware answer has one KEY:value line per field, each ended by a newline.
		String answer = "NAME:Kitchen\nIP:10.0.0.5\nMAC:02-77-00-00-00-01\nHWV:f3\nSWV:F3\nVER:2.8.1\nRFV:0101\n"
				+ "RFF:0001\nSN:255.255.255.0\nGW:10.0.0.1\nDNS:10.0.0.2\nDHCP:TRUE\nTFTP:10.0.0.3\nRFM:0D\nTZ:21\n"
				+ "EID:0042\nFF:02\nUPWD:pw\n";

		Gateway gateway = parse(answer.getBytes(StandardCharsets.ISO_8859_1));

		// This answer parses as state FW, while the ID answer below parses as BL.
		assertEquals(Gateway.GatewayState.FW, gateway.getGatewayState());
		assertEquals("Kitchen", gateway.getName());
		assertEquals("10.0.0.5", gateway.getIpAddress());
		assertEquals("02-77-00-00-00-01", gateway.getMacAddress());
		assertEquals("f3", gateway.getHwv());
		assertEquals("2.8.1", gateway.getFWVersion());
		assertEquals("0101", gateway.getRFV());
		assertEquals("255.255.255.0", gateway.getSubMask());
		assertEquals("10.0.0.2", gateway.getDnsServer());
		assertEquals(true, gateway.isDhcp());
		assertEquals(Gateway.RF868Mode.HOMEMATIC, gateway.getRf868Mode());
		// TZ:21 is read as in UTCTimeTest, giving UTC+1.
		assertEquals("UTC+1", gateway.getUTCTime().getUTC());
		assertEquals("0042", gateway.getEid());
		assertEquals("02", gateway.getFf());
		assertEquals("pw", gateway.getPassword());
	}

	@Test
	public void aBootloaderAnswerCarriesTheRawMacAndHardwareVersion() throws Exception {
		// After "ID:" come raw bytes, not text: six MAC bytes, then one byte that becomes the
		// hardware version, then the newline.
		byte[] answer = { 'I', 'D', ':', 0x02, 0x77, 0x00, 0x0A, (byte) 0xB0, (byte) 0xFF, (byte) 0xF9, '\n' };

		Gateway gateway = parse(answer);

		assertEquals(Gateway.GatewayState.BL, gateway.getGatewayState());
		// The MAC bytes come back as lower-case hex pairs joined by hyphens.
		assertEquals("02-77-00-0a-b0-ff", gateway.getMacAddress());
		assertEquals("f9", gateway.getHwv());
		// The answer has no IP line, so the address comes from the packet's source address.
		assertEquals("10.77.0.2", gateway.getIpAddress());
	}

	@Test
	public void linesMayEndWithCarriageReturnAndNewline() throws Exception {
		// The same keys as above but with \r\n endings, checked for both the gateway and the DHCP
		// parser.
		Gateway gateway = parse("NAME:Kitchen\r\nIP:10.0.0.5\r\nDHCP:TRUE\r\nTZ:21\r\n".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("Kitchen", gateway.getName());
		assertEquals(true, gateway.isDhcp());
		assertEquals("UTC+1", gateway.getUTCTime().getUTC());

		gateway = factory.parserDhcpResponse(packet("D_IP:10.0.0.9\r\nD_SN:255.255.255.0\r\nD_GW:10.0.0.1\r\nD_DNS:10.0.0.2\r\n"
				.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("10.0.0.9", gateway.getIpAddress());
		assertEquals("10.0.0.2", gateway.getDnsServer());
	}

	@Test
	public void eachByteOfARawMacHasTwoDigits() throws Exception {
		// 0x05 must come out as 05, not 5, so every MAC byte has two digits.
		byte[] answer = { 'M', 'A', 'C', ':', 0x02, 0x77, 0x00, 0x05, (byte) 0xB0, (byte) 0xFF, '\n' };

		assertEquals("02-77-00-05-b0-ff", parse(answer).getMacAddress());
	}

	@Test
	public void authAndErrorAnswersAreThrown() throws Exception {
		try {
			// AUT followed by a MAC raises AuthErrorException, whose event carries that MAC.
			parse("AUT 02-77-00-00-00-01\n".getBytes(StandardCharsets.ISO_8859_1));
			fail("AUT is an auth error");
		} catch (AuthErrorException e) {
			assertEquals("02-77-00-00-00-01", e.getAuthErrorEvent().getMacAddress());
		}
		try {
			parse("ERR\n".getBytes(StandardCharsets.ISO_8859_1));
			fail("ERR is an error");
		} catch (ErrorException e) {
			// the gateway refused the request
		}
	}

	@Test
	public void aDhcpAnswerNeedsAllFourAddresses() throws Exception {
		Gateway gateway = factory.parserDhcpResponse(packet("D_IP:10.0.0.9\nD_SN:255.255.255.0\nD_GW:10.0.0.1\nD_DNS:10.0.0.2\n"
				.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("10.0.0.9", gateway.getIpAddress());
		assertEquals("10.0.0.2", gateway.getDnsServer());
		// Only D_IP and D_SN are given, so the answer is rejected with null rather than a partly
		// filled Gateway.
		assertNull(factory.parserDhcpResponse(packet("D_IP:10.0.0.9\nD_SN:255.255.255.0\n".getBytes(StandardCharsets.ISO_8859_1))));
	}

	private Gateway parse(byte[] answer) throws Exception {
		// ISO-8859-1 maps each byte to one char, so raw bytes such as the bootloader MAC reach the
		// string unchanged.
		return factory.parserGateway(packet(answer), new String(answer, StandardCharsets.ISO_8859_1));
	}

	private static DatagramPacket packet(byte[] answer) throws Exception {
		return new DatagramPacket(answer, answer.length, InetAddress.getByName("10.77.0.2"), 1901);
	}
}
