/*
 * Event object describing a firmware transfer as it begins: the client address, file name, file
 * size and packet count, each set after construction.
 */
package de.dorvavan.java.services.event;

import java.net.InetAddress;
import java.util.EventObject;

/**
 * The first packet of a firmware transfer is on its way.
 */
public class TransferStartEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private InetAddress clientAddress;
	private String fileName;
	private long fileSize;
	private int numberOfPackets;

	public TransferStartEvent(Object source) {
		super(source);
	}

	public void setClientAddress(InetAddress clientAddress) {
		this.clientAddress = clientAddress;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setNumberOfPackets(int numberOfPackets) {
		this.numberOfPackets = numberOfPackets;
	}

	/**
	 * The packet count is the one field of this event that can be read back.
	 */
	public int getNumberOfPackets() {
		return numberOfPackets;
	}
}
