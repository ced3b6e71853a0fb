/*
 * Obtains network settings for a MAC address by broadcasting a DHCP discover and listening on the
 * BOOTP reply port in its own thread. The constructor opens the listening socket, and
 * getDhcpInformation sends the discover, arms the timeout timer and starts the receive loop in
 * run. The first reply carrying the sent transaction id is turned into a DHCPInfo and handed to
 * the listener, which ends the loop. If the timer fires first, onTimeout closes the socket and
 * reports an error instead. The transaction id and the last received packet are kept so that
 * sendDhcpRequestMsg can follow up.
 */
package de.dorvavan.java.services.impl;

import org.dhcp4java.DHCPConstants;
import org.dhcp4java.DHCPOption;
import org.dhcp4java.DHCPPacket;
import de.dorvavan.java.services.DHCPClientService;
import de.dorvavan.java.services.listener.DHCPServiceListener;
import de.dorvavan.java.services.listener.TimeoutListener;
import de.dorvavan.java.util.TimeoutTimer;
import de.dorvavan.model.DHCPInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DHCPClientServiceImpl extends Thread implements
		DHCPClientService, TimeoutListener {

	/**
	 * Written by onTimeout as well as by the receive loop; volatile so that a write from another
	 * thread is seen by the loop.
	 */
	private volatile boolean running = true;
	/**
	 * Handed to the timer only when getDhcpInformation runs, so setTimeout must be called before
	 * that.
	 */
	private long timeout;

	/**
	 * A timer for executing the timeout job.
	 */
	private TimeoutTimer timeoutTimer = new TimeoutTimer();
	private DatagramSocket socket;
	private DHCPServiceListener listener;
	/**
	 * Phase of the last message sent; run only acts on replies while it is DHCP_DISCOVER.
	 */
	private DhcpPhase lastPhase;
	/**
	 * Set for every packet that parses, whatever its transaction id; sendDhcpRequestMsg copies its
	 * hardware address.
	 */
	private DHCPPacket lastReceivedPacket;
	/**
	 * Random transaction id of the discover; replies with another id are ignored, and a request
	 * reuses it.
	 */
	private int lastXid;

	private enum DhcpPhase {
		DHCP_DISCOVER, DHCP_REQUEST
	};

	private static Log logger = LogFactory.getLog(DHCPClientServiceImpl.class);

	@Override
	public void run() {
		while (running) {
			// A fresh 1500-byte buffer each round, so receive truncates any longer datagram.
			DatagramPacket pac = new DatagramPacket(new byte[1500], 1500);
			try {
				socket.receive(pac);
			} catch (SocketException e) {
				// A closed socket lands here; the loop stops only if running was cleared first,
				// which onTimeout does before closing.
				logger.info("Socket closed!");
				continue;
			} catch (IOException e) {
				// Other receive errors are reported and the loop keeps listening.
				fireErrorEvent(e.getMessage());
				continue;
			}
			DHCPPacket recvPac = null;
			try {
				recvPac = DHCPPacket.getPacket(pac);
				lastReceivedPacket = recvPac;
				if (recvPac.getXid() == lastXid) {
					if (lastPhase == DhcpPhase.DHCP_DISCOVER) {
						if (listener != null) {
							DHCPInfo dhcpInfo = new DHCPInfo();
							// yiaddr is the address the server offers to this client.
							dhcpInfo.setIpAddress(recvPac.getYiaddr()
									.getHostAddress());

							Collection<DHCPOption> optCollection = recvPac
									.getOptionsCollection();
							for (DHCPOption dhcpOption : optCollection) {
								switch (dhcpOption.getCode()) {
								case DHCPConstants.DHO_SUBNET_MASK:
									dhcpInfo
											.setSubnetMaskAddress(dhcpOption
													.getValueAsInetAddr()
													.getHostAddress());
									break;
								case DHCPConstants.DHO_ROUTERS:
									dhcpInfo.setGwAddress(dhcpOption
											.getValueAsInetAddrs()[0]
											.getHostAddress());
									break;
								case DHCPConstants.DHO_DOMAIN_NAME_SERVERS:
									dhcpInfo.setDnsAddress(dhcpOption
											.getValueAsInetAddrs()[0]
											.getHostAddress());
									break;
								default:
									break;
								}
							}

							logger.info("onDhcpServerOffer");
							// stop the timer, as we have received the offer.
							timeoutTimer.stopTimer();
							listener.onDHCPServerOffer(dhcpInfo);
							// Ends the loop after one offer, and the socket is then closed below.
							running = false;
						}
					}
				}
			} catch (Exception ex) {
				// A parse failure is reported but does not stop listening for a valid reply.
				logger.error("Exception occurs, when parsing the packet.", ex);
				fireErrorEvent("Exception occurs, when parsing the packet.");
			}
		}
		// packets of other transactions are passed over until the offer or the timeout
		socket.close();
	}

	/**
	 * The listener is assigned before the socket is opened so that a bind failure can still reach
	 * it; on failure socket stays null, which getDhcpInformation checks.
	 */
	public DHCPClientServiceImpl(DHCPServiceListener listener) {
		try {
			this.listener = listener;
			socket = new DatagramSocket(DHCPConstants.BOOTP_REPLY_PORT);
			socket.setBroadcast(true);
		} catch (SocketException e) {
			logger.error("Cannot open socket.", e);
			fireErrorEvent(e.getMessage());
		}
	}

	public void setTimeout(long time) {
		this.timeout = time;
	}

	/**
	 * Because the receive loop runs on this object as a Thread, a second call throws
	 * IllegalThreadStateException from start.
	 */
	public void getDhcpInformation(String macAddress) {
		if (socket == null) {
			// the constructor could not open port 68 and has reported it
			fireErrorEvent("Cannot open socket.");
			return;
		}
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		DHCPPacket discoverPac = new DHCPPacket();
		discoverPac.setOp(DHCPConstants.BOOTREQUEST);
		discoverPac.setHtype(DHCPConstants.HTYPE_ETHER);
		discoverPac.setHlen((byte) 6); // 6 is the length of a MAC address
		discoverPac.setHops((byte) 0);
		// Recorded before the thread is started, which is where run reads it.
		lastXid = random.nextInt();
		discoverPac.setXid(lastXid);
		discoverPac.setSecs((short) 0);
		discoverPac.setFlags((short) 0);
		discoverPac.setChaddrHex(macAddress);
		discoverPac.setDHCPMessageType(DHCPConstants.DHCPDISCOVER);

		byte[] buff = discoverPac.serialize();
		DatagramPacket packet = new DatagramPacket(buff, buff.length);

		try {
			packet.setAddress(InetAddress.getByName("255.255.255.255"));
			packet.setPort(DHCPConstants.BOOTP_REQUEST_PORT);
			socket.send(packet);
			lastPhase = DhcpPhase.DHCP_DISCOVER;

			// Add listener to be informed when a timeout occurs.
			timeoutTimer.addListener(this);

			timeoutTimer.setTimeout(timeout);
			timeoutTimer.startTimer();
			this.start();
		} catch (UnknownHostException e) {
		} catch (IOException e) {
			logger.error("IOException", e);
			fireErrorEvent(e.getMessage());
		}
	}

	/**
	 * Every error path goes through here, so errors are dropped when no listener is set.
	 */
	private void fireErrorEvent(String message) {
		if (listener != null) {
			listener.onError(message);
		}
	}

	/**
	 * Called by the timer when no offer came in time; closing the socket unblocks receive in run.
	 */
	public void onTimeout() {
		// the running flag first, so that the receive thread ends when the closed socket wakes it
		running = false;
		socket.close();
		logger.error("Timeout, can not get the DHCP information");
		fireErrorEvent("Timeout, can not get DHCP response from router.");
	}

	/**
	 * Precondition: a reply must have been received, since the hardware address is taken from
	 * lastReceivedPacket. The request reuses the discover's transaction id and is broadcast from a
	 * short-lived socket on any free port, closed in finally, rather than from the listening
	 * socket.
	 */
	public void sendDhcpRequestMsg() {
		DHCPPacket requestPacket = new DHCPPacket();
		requestPacket.setOp(DHCPConstants.BOOTREQUEST);
		requestPacket.setXid(lastXid);
		requestPacket.setHtype(DHCPConstants.HTYPE_ETHER);
		requestPacket.setHlen((byte) 6); // 6 is the length of a MAC address
		requestPacket.setHops((byte) 0);
		requestPacket.setSecs((short) 0);
		requestPacket.setFlags((short) 0);
		requestPacket.setChaddrHex(lastReceivedPacket.getChaddrAsHex());
		requestPacket.setDHCPMessageType(DHCPConstants.DHCPREQUEST);

		byte[] buff = requestPacket.serialize();
		DatagramPacket packet = new DatagramPacket(buff, buff.length);

		DatagramSocket sendSocket = null;
		try {
			sendSocket = new DatagramSocket();
			packet.setAddress(InetAddress.getByName("255.255.255.255"));
			packet.setPort(DHCPConstants.BOOTP_REQUEST_PORT);
			sendSocket.send(packet);
		} catch (UnknownHostException e) {
		} catch (IOException e) {
			fireErrorEvent(e.getMessage());
		} finally {
			if (sendSocket != null)
				sendSocket.close();
		}
	}

	/**
	 * Replaces the listener; run reads the field per packet, so a change takes effect with the
	 * next reply.
	 */
	public void setDhcpServiceListener(DHCPServiceListener listener) {
		this.listener = listener;
	}
}
