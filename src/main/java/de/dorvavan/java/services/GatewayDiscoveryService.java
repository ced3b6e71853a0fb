package de.dorvavan.java.services;

import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.message.Gateway;

import java.net.DatagramSocket;
import java.net.InetAddress;

public interface GatewayDiscoveryService {
	
	/**
	 * add GatewayDiscoveryListener
	 *
	 */
	void addListener(GatewayDiscoveryListener gatewayDiscoveryListener);
	
	/**
	 * remove GatewayDiscoveryListener
	 */
	void removeListener(GatewayDiscoveryListener gatewayDiscoveryListener);
	
	/**
	 * Discovery results reach callers through the registered listeners.
	 */
	void startService();
	
	void stopService();
	
	/**
	 * discovery gateway
	 */
    void discoveryGateways();
    
    /**
     * Uses the caller's socket; the admin password authenticates the request.
     */
    void getSecureGatewayData(DatagramSocket socket, String hostAddress, String adminPassword);
    
    /**
     * 
     * @param socket
     * @param hostAddress
     * @param macString
     * @param adminPassword
     */
    void setGatewaySettings(DatagramSocket socket, String hostAddress, String macString, String adminPassword);
    
    /**
     * get default gateway password
     * 
     * @return password if succeed in derives password, null if otherwise.
     */
    String getAdminPassword();
    
    /**
     * 
     * @param gateway
     */
    void setRFSettings(Gateway gateway, String adminPassword);
    
    /**
     * Clears the remembered MACs so gateways that were already found are reported again.
     */
    void clearMacList();
    
    void sendGetMessage();
    
    /**
     * set admin password and mac address  back to the default gateway
     */
    void sendGetMessage(Gateway gateway);
    
    /**
     * check password
     * @param authExecuted
     */
    void setAdminAuthExecuted(boolean authExecuted);
    
    /**
     * 
     * @param macAddr gateway macAddr
     * @param bindAddress local bindAddress
     * @param featureKey featureKey
     * 
     * @return
     */
    boolean sendSetFeatureKey(String macAddr, InetAddress bindAddress, String featureKey);
    
    /**
     * 
     * @param macAddr
     * @param bindAddress
     * @param installerPW
     * @param keeLoqKey
     */
    boolean sendSetKeeLoq(String macAddr, InetAddress bindAddress, String installerPW, String keeLoqKey);
}
