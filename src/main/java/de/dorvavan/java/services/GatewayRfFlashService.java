/*
 * Contract that activates RF flashing for a gateway with a listener and deactivates it again; both
 * calls may throw IOException.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.listener.GatewayRfFlashServiceListener;
import de.dorvavan.message.Gateway;

import java.io.IOException;

public interface GatewayRfFlashService {
	
	void activateService(Gateway gateway, GatewayRfFlashServiceListener listener) throws IOException;
	void deactivateService() throws IOException;
}
