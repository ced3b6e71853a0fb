package de.dorvavan.java.services;

import de.dorvavan.message.Gateway;

import java.io.File;

/**
 * 
 * @ClassName: GatewayEEPBackupService 
 * @Description:  Backup and restore EEP data
 */
public interface GatewayEEPBackupService {
	
	/**
	 * Backup gateway EEP data to a file.
	 * 
	 * @param hostAddress
	 * @param macAddr
	 * @param adminPassword
	 * @param file
	 * @param gateway
	 */
	void startBackupEEP(String hostAddress, String macAddr, String adminPassword, File file, Gateway gateway) throws IllegalArgumentException;
	
	/**
	 * Restore gateway EEP data from a file.
	 * 
	 * @param hostAddress
	 * @param macAddr
	 * @param adminPassword
	 * @param file
	 * @param currentGateway
	 */
	void startRestoreEEP(String hostAddress, String macAddr, String adminPassword, File file, Gateway currentGateway) throws IllegalArgumentException;
	
	/**
	 * set EEP data Backup listener
	 * 
	 * @param listener
	 */
	void setEEPBackupListener(GatewayEEPBackupServiceListener listener);
	
	/**
	 * set RF EEP data Backup listener 
	 * 
	 * @param listener
	 */
	void setRFEEPBackupListener(GatewayRFEEPBackupServiceListener listener);
}
