/*
 * Event object for one acknowledged packet, carrying its packet number and the client address.
 * Both are set after construction and stay 0 and null until then.
 */
package de.dorvavan.java.services.event;

import java.net.InetAddress;
import java.util.EventObject;

/**
 * One packet of a firmware transfer was acknowledged.
 */
public class PacketTransferedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int packetNumber;
	private InetAddress clientAddress;

	public PacketTransferedEvent(Object source) {
		super(source);
	}

	public void setPacketNumber(int packetNumber) {
		this.packetNumber = packetNumber;
	}

	public void setClientAddress(InetAddress clientAddress) {
		this.clientAddress = clientAddress;
	}
}
