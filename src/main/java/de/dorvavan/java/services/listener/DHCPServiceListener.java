/*
 * Receives DHCP server offers as DHCPInfo objects and failures as plain error text.
 */
package de.dorvavan.java.services.listener;

import de.dorvavan.model.DHCPInfo;

public interface DHCPServiceListener {
    
	public void onDHCPServerOffer(DHCPInfo dhcpInfo);

	public void onError(String errorMsg);
}
