/*
 * Creates a single GatewayRfFlashServiceImpl on the first call and returns it afterwards; the
 * IOException declared here comes from that creation.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.GatewayRfFlashServiceImpl;

import java.io.IOException;

public class GatewayRfFlashServiceFactory {
	private static GatewayRfFlashService service;
	
	public static GatewayRfFlashService getService() throws IOException {
		if(service == null) {
			service = new GatewayRfFlashServiceImpl();
		}
		
		return service;
	}
}
