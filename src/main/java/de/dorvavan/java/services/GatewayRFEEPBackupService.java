/*
 * Contract for backing up and restoring a gateway's RF EEP data to or from a file, addressed by
 * host, MAC and admin password, with one listener.
 */
package de.dorvavan.java.services;

import java.io.File;

public interface GatewayRFEEPBackupService {
	
	void startBackupEEP(String hostAddress, String macAddr, String adminPassword, File file) throws IllegalArgumentException;
	void startRestoreEEP(String hostAddress, String macAddr, String adminPassword, File file) throws IllegalArgumentException;
	void setListener(GatewayRFEEPBackupServiceListener listener);
}
