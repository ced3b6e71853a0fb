/*
 * Creates a single GatewayRFEEPBackupServiceImpl on the first getService call and returns that
 * same instance on every later call.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.GatewayRFEEPBackupServiceImpl;

public class GatewayRFEEPBackupServiceFactory {
	private static GatewayRFEEPBackupService service;
	
	public static GatewayRFEEPBackupService getService() {
		if(service == null) {
			service = new GatewayRFEEPBackupServiceImpl();
		}
		
		return service;
	}
}
