package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A gateway refused the admin password; carries the MAC address from its "AUT" answer.
 */
public class AuthErrorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setMacAddress is called.
	 */
	private String macAddress;

	public AuthErrorEvent(Object source) {
		super(source);
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}
}
