/*
 * Checked exception carrying a GatewayErrorEvent; the getter returns null unless the setter was
 * called.
 */
package de.dorvavan.exception;

import de.dorvavan.java.services.event.GatewayErrorEvent;

public class ErrorException extends Exception{
	
	private GatewayErrorEvent errorEvent;
	
	public void setErrorEvent (GatewayErrorEvent errorEvent) {
		this.errorEvent = errorEvent;
	}
	
	public GatewayErrorEvent getErrorEvent () {
		return errorEvent;
	}	
}
