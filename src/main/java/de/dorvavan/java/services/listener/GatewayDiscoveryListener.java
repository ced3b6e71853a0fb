/*
 * Callbacks for gateway discovery: a found gateway and a later update both arrive as
 * GatewayDiscoveryEvent, while authentication failures and other errors have their own event
 * types.
 */
package de.dorvavan.java.services.listener;

import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;

public interface GatewayDiscoveryListener {
	
	public void onGatewayFound(GatewayDiscoveryEvent event);
	
	public void onAuthError(AuthErrorEvent event);
	
	public void onError(GatewayErrorEvent event);
	
	public void onGatewayUpdate(GatewayDiscoveryEvent event);

}
