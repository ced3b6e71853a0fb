/*
 * Tests the DHCP client and the suggested-address service. Each test passes a listener or callback
 * that puts every answer, offer or error into a queue or list, so the test thread can wait for
 * whichever comes first. The first test sends a reply of another transaction to port 68 before the
 * request, and expects the client to ignore it and still report an offer from the 10.77.0.x
 * network. The second test holds port 68 itself and counts the errors. The third test asks the
 * gateway for a free address and checks that exactly one request was sent.
 */
package de.dorvavan.java.services.impl;

import static harness.Harness.PROGRAM_ADDRESS;
import static harness.Harness.requireHarness;
import static harness.Harness.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorvavan.java.services.SuggestIPObtainService;
import de.dorvavan.java.services.listener.DHCPServiceListener;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.DHCPInfo;

import harness.Harness.StandIn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPPacket;
import org.junit.Test;

public class DHCPClientServiceImplTest {

	@Test
	public void theDhcpServerOffersAnAddressForTheGatewaysMac() throws Exception {
		requireHarness();
		// The queue holds a DHCPInfo or an error string, so one poll sees whichever the client
		// reported first.
		final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
		DHCPClientServiceImpl client = new DHCPClientServiceImpl(new DHCPServiceListener() {
			public void onDHCPServerOffer(DHCPInfo dhcpInfo) {
				answers.add(dhcpInfo);
			}

			public void onError(String errorMsg) {
				answers.add(errorMsg);
			}
		});
		// 10 s, shorter than the 15 s poll below, so a client that times out reports its error
		// before the poll gives up.
		client.setTimeout(10000);
		// the answer of another transaction comes first
		DHCPPacket other = new DHCPPacket();
		other.setOp(DHCPConstants.BOOTREPLY);
		other.setHtype(DHCPConstants.HTYPE_ETHER);
		other.setHlen((byte) 6);
		other.setXid(1);
		other.setChaddrHex("0277000000e9");
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] bytes = other.serialize();
			// BOOTP_REPLY_PORT is UDP port 68, the one the client listens on for server replies.
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), DHCPConstants.BOOTP_REPLY_PORT));
		}

		client.getDhcpInformation("0277000000e1");

		Object answer = answers.poll(15, TimeUnit.SECONDS);
		assertTrue("an offer, not " + answer, answer instanceof DHCPInfo);
		DHCPInfo offer = (DHCPInfo) answer;
		assertTrue(offer.getIpAddress(), offer.getIpAddress().matches("10\\.77\\.0\\.1\\d\\d"));
		assertEquals("255.255.255.0", offer.getSubnetMaskAddress());
		assertEquals("10.77.0.2", offer.getGwAddress());
		assertEquals("10.77.0.2", offer.getDnsAddress());
		// the client closes port 68 after the offer; the next test binds it
		client.join(5000);
	}

	@Test
	public void aTakenPortIsAnError() throws Exception {
		final List<String> errors = new ArrayList<String>();
		try (DatagramSocket taken = new DatagramSocket(DHCPConstants.BOOTP_REPLY_PORT)) {
			DHCPClientServiceImpl client = new DHCPClientServiceImpl(new DHCPServiceListener() {
				public void onDHCPServerOffer(DHCPInfo dhcpInfo) {
				}

				public void onError(String errorMsg) {
					errors.add(errorMsg);
				}
			});
			// The request is made while the socket still holds port 68, so the client cannot bind
			// it.
			client.getDhcpInformation("0277000000e1");
		}
		// Exactly two errors are expected for one request on a taken port.
		assertEquals(2, errors.size());
	}

	@Test
	public void theGatewaySuggestsAFreeAddress() throws Exception {
		try (StandIn gateway = startGateway("--mac", "02-77-00-00-00-E2")) {
			final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
			// 3000 ms is the timeout; the callback reports either a Gateway suggestion or an error
			// message.
			new SuggestIPObtainService().getSuggestIPAddress(InetAddress.getByName(PROGRAM_ADDRESS),
					"02-77-00-00-00-E2", 3000, new SuggestIPObtainService.Callback() {
						public void onSuccess(Gateway suggestion) {
							answers.add(suggestion);
						}

						public void onFailure(String errorMessage) {
							answers.add(errorMessage);
						}
					});

			Object answer = answers.poll(10, TimeUnit.SECONDS);
			assertTrue("a suggestion, not " + answer, answer instanceof Gateway);
			assertEquals("10.77.0.3", ((Gateway) answer).getIpAddress());
			assertEquals("255.255.255.0", ((Gateway) answer).getSubMask());
			// past the timeout: no retry follows the answer
			assertEquals(null, answers.poll(4, TimeUnit.SECONDS));
			// The gateway logged exactly one DHCP request for this MAC.
			assertEquals(1, gateway.count("DHCP:02-77-00-00-00-E2"));
		}
	}
}
