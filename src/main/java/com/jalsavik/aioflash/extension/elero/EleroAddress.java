package com.jalsavik.aioflash.extension.elero;

/**
 * One row of the Elero address list: the gateway MAC as a number and the node ID and serial number
 * assigned to it.
 */
public class EleroAddress {
	/**
	 * Fields are public and unchecked; any long or int value is accepted.
	 */
	public long mac;
	public int nodeID;
	public int serNr;
}
