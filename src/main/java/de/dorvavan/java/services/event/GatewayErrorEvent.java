/*
 * Event object carrying the gateway's error reason text, which stays null until setReason is
 * called.
 */
package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A gateway answered "ERR".
 */
public class GatewayErrorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String reason;

	public GatewayErrorEvent(Object source) {
		super(source);
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
