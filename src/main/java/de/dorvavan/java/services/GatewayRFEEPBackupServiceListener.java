/*
 * Callbacks for backing up or restoring RF EEP data: start with a total, per-line progress, finish
 * and error, plus a gateway reset event during restore.
 */
package de.dorvavan.java.services;

public interface GatewayRFEEPBackupServiceListener {

	void onStartBackupRFEEP(int total);
	void onBackupRFEEPProgress(int rfeepLine, String message);
	void onBackupRFEEPFinish();
	void onBackupRFEEPError(String message);
	
	void onStartRestoreRFEEP(int total);
	void onRestoreRFEEPProgress(int rfeepLine, String message);
	void onRestoreRFEEPResetGateway();
	void onRestoreRFEEPFinish();
	void onRestoreRFEEPError(String message);
}
