/*
 * Creates a single FirmwareCheckServiceImpl on the first getService call and returns that same
 * instance on every later call.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.FirmwareCheckServiceImpl;

public class FirmwareCheckServiceFactory {
	private static FirmwareCheckService service;
	
	public final static FirmwareCheckService getService() {
		if (service == null) {
			service = new FirmwareCheckServiceImpl();
		}
		
		return service;
	}
}
