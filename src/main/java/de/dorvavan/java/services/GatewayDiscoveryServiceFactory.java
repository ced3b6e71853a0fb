/*
 * Keeps one shared GatewayDiscoveryServiceMultiSocketImpl, created by whichever getService
 * overload runs first; later calls return it unchanged.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.impl.GatewayDiscoveryServiceMultiSocketImpl;

import java.io.IOException;
import java.util.concurrent.Executor;

public class GatewayDiscoveryServiceFactory {
	private static GatewayDiscoveryService service;
	
	public static GatewayDiscoveryService getService() throws IOException {
		if(service == null) {
			service = new GatewayDiscoveryServiceMultiSocketImpl();
		}
		return service;
	}
	
	/**
	 * The executor is used only when this call creates the instance; if one already exists, the
	 * argument is ignored.
	 */
	public static GatewayDiscoveryService getService(Executor executor) throws IOException {
		if(service == null) {
			service = new GatewayDiscoveryServiceMultiSocketImpl(executor);
		}
		return service;
	}
}
