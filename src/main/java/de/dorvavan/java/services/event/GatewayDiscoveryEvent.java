package de.dorvavan.java.services.event;

import de.dorvavan.message.Gateway;

import java.util.EventObject;

/**
 * A gateway was found, or a known gateway answered again.
 */
public class GatewayDiscoveryEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setGateway is called.
	 */
	private Gateway gateway;

	public GatewayDiscoveryEvent(Object source) {
		super(source);
	}

	public void setGateway(Gateway gateway) {
		this.gateway = gateway;
	}

	public Gateway getGateway() {
		return gateway;
	}
}
