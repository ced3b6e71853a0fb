/*
 * Runnable contract for a firmware update service. It is started with a directory and a target
 * gateway and may throw IOException when starting or when sending its jump message. Progress is
 * reported to registered FWUpdateServiceListeners.
 */
package de.dorvavan.java.services;

import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.message.Gateway;

import java.io.File;
import java.io.IOException;

public interface FirmwareUpdateService extends Runnable {
	
	/**
	 * 启动Service
	 * 
	 * @param directory
	 * @param gateway
	 * @return
	 */
	int startService(File directory, Gateway gateway) throws IOException;
	void shutDown();	
	
	void addFWUpdateServiceListener(FWUpdateServiceListener fwUpdateServiceListener);
	
	int getPort();
	
	File getDirectory();

	void setFWFileName(String fileName);
	
	void sendJumpMessage() throws IOException;
	
	void startPushing();
}
