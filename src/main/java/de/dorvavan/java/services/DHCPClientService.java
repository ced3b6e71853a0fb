/*
 * Contract for a DHCP information client with a timeout in milliseconds and a settable
 * DHCPServiceListener.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.listener.DHCPServiceListener;

public interface DHCPClientService {
	
	void getDhcpInformation(String macAddr);
	
	void setTimeout(long timeoutInMills);
	
	void sendDhcpRequestMsg();
	
	void setDhcpServiceListener(DHCPServiceListener listener);
}
