/*
 * Backs up and restores the RF chip's EEP data with the same static helpers as
 * GatewayEEPBackupServiceImpl. It uses GetRFEEP (array key RFEEP) and SetRFEEP, and runs each
 * operation on a new thread that reports to the listener from setListener. Unlike the gateway EEP
 * file, this file has no password header, so every line is data.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.GatewayRFEEPBackupService;
import de.dorvavan.java.services.GatewayRFEEPBackupServiceListener;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

/**
 * Backs the RF chip's EEP data up to a file, one line per line, and restores it from one.
 */
public class GatewayRFEEPBackupServiceImpl implements GatewayRFEEPBackupService {

	private GatewayRFEEPBackupServiceListener listener;

	@Override
	public void startBackupEEP(final String hostAddress, final String macAddr, final String adminPassword,
			final File file) throws IllegalArgumentException {
		// Only host and file are checked; no gateway capability check is made here.
		GatewayEEPBackupServiceImpl.checkArguments(hostAddress, file);

		new Thread(new Runnable() {
			public void run() {
				try {
					List<String> lines = GatewayEEPBackupServiceImpl.getLines(hostAddress, "GetRFEEP", "RFEEP",
							adminPassword);
					listener.onStartBackupRFEEP(lines.size());
					PrintWriter writer = GatewayEEPBackupServiceImpl.openWriter(file);
					try {
						for (int i = 0; i < lines.size(); i++) {
							writer.println(lines.get(i));
							listener.onBackupRFEEPProgress(i + 1, lines.get(i));
						}
					} finally {
						writer.close();
					}
					listener.onBackupRFEEPFinish();
				} catch (Exception e) {
					// Error texts read "EEP RF backup of gateway ... failed: ..." because the
					// operation name is prefixed with EEP.
					listener.onBackupRFEEPError(GatewayEEPBackupServiceImpl.errorMessage("RF backup", macAddr, e));
				}
			}
		}).start();
	}

	@Override
	public void startRestoreEEP(final String hostAddress, final String macAddr, final String adminPassword,
			final File file) throws IllegalArgumentException {
		GatewayEEPBackupServiceImpl.checkArguments(hostAddress, file);

		new Thread(new Runnable() {
			public void run() {
				try {
					// Every non-empty line is sent, numbered from 1, since no header line is
					// stripped here.
					List<String> lines = GatewayEEPBackupServiceImpl.readLines(file);
					listener.onStartRestoreRFEEP(lines.size());
					for (int i = 0; i < lines.size(); i++) {
						GatewayEEPBackupServiceImpl.setLine(hostAddress, "SetRFEEP", i + 1, lines.get(i), adminPassword);
						listener.onRestoreRFEEPProgress(i + 1, lines.get(i));
					}
					// The gateway is reset after the last line; an RF restore reports no password
					// change.
					GatewayEEPBackupServiceImpl.sendCommand(hostAddress, "ResetGW", adminPassword);
					listener.onRestoreRFEEPResetGateway();
					listener.onRestoreRFEEPFinish();
				} catch (Exception e) {
					listener.onRestoreRFEEPError(GatewayEEPBackupServiceImpl.errorMessage("RF restore", macAddr, e));
				}
			}
		}).start();
	}

	@Override
	public void setListener(GatewayRFEEPBackupServiceListener listener) {
		this.listener = listener;
	}
}
