/*
 * Event object marking the end of a firmware transfer to one client, identified by the InetAddress
 * set after construction.
 */
package de.dorvavan.java.services.event;

import java.net.InetAddress;
import java.util.EventObject;

/**
 * A firmware transfer is complete.
 */
public class TransferEndEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private InetAddress clientAddress;

	public TransferEndEvent(Object source) {
		super(source);
	}

	public void setClientAddress(InetAddress clientAddress) {
		this.clientAddress = clientAddress;
	}
}
