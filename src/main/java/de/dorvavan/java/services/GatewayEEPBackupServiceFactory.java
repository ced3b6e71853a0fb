/*
 * Creates a single GatewayEEPBackupServiceImpl on the first getService call and returns that same
 * instance afterwards.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.GatewayEEPBackupServiceImpl;

public class GatewayEEPBackupServiceFactory {
	private static GatewayEEPBackupService service;
	
	public static GatewayEEPBackupService getService() {
		if(service == null) {
			service = new GatewayEEPBackupServiceImpl();
		}
		return service;
	}
}
