/*
 * Creates a single GatewayGeolocationServiceImpl on the first getService call and returns that
 * same instance afterwards.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.GatewayGeolocationServiceImpl;

public class GatewayGeolocationServiceFactory {
	private static GatewayGeolocationService service;
	
	public static GatewayGeolocationService getService() {
		if(service == null) {
			service = new GatewayGeolocationServiceImpl();
		}
		return service;
	}
}
