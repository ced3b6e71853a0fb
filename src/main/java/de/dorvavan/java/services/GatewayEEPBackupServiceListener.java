/*
 * Callbacks for backing up or restoring gateway EEP data: start with a total, per-line progress,
 * finish and error, plus a gateway reset event during restore and a changed admin password.
 */
package de.dorvavan.java.services;

public interface GatewayEEPBackupServiceListener {

	/**
	 * Backup binary operation
	 */
	void onStartBackupEEP(int total);
	void onBackupEEPProgress(int eepLine, String message);
	void onBackupEEPFinish();
	void onBackupEEPError(String message);
	
	/**
	 * Restore binary operation
	 */
	void onStartRestoreEEP(int total);
	void onRestoreEEPProgress(int eepLine, String message);
	void onRestoreEEPResetGateway();
	void onRestoreEEPFinish();
	void onRestoreEEPError(String message);
	
	void onChangeAdminPassword(String password);
}
