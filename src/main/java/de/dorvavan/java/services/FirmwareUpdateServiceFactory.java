/*
 * Creates a single FirmwareUpdateServiceUDPImpl on the first getService call and returns that same
 * instance afterwards.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPImpl;

public class FirmwareUpdateServiceFactory {
	private static FirmwareUpdateService service;
	
	public final static FirmwareUpdateService getService() {
		if (service == null) {
			service = new FirmwareUpdateServiceUDPImpl();
		}		
		return service;
	}
}
