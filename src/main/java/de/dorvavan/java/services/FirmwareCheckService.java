package de.dorvavan.java.services;

import de.dorvavan.java.services.listener.FirmwareUpdateServiceListener;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.FirmwareUpdateInfo;
import de.dorvavan.model.FirmwareUpdateInfoList;
import de.dorvavan.model.RFFirmwareUpdateInfo;
import de.dorvavan.model.RFFirmwareUpdateInfoList;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * 
 * @ClassName: FirmwareCheckService 
 * @Description: Get firmware update information.
 */
public interface FirmwareCheckService {

	/**
	 * get the latest firmware version
	 * 
	 * @return FirmwareUpdateInfoList
	 * 
	 * @throws ConnectException
	 * @throws SocketTimeoutException
	 */
	FirmwareUpdateInfoList getLatestVersion() throws ConnectException, SocketTimeoutException;
	
	/**
	 * get the latest firmware version
	 * 
	 * @param gateway
	 * @param currentMainVer
	 * @param currentSubVer
	 * 
	 * @return String version
	 */
	String getLatestVersion(Gateway gateway, String currentMainVer, String currentSubVer);
	
	/**
	 * get the firmware update information
	 * 
	 * @param gateway
	 * @param currentMainVer
	 * @param currentSubVer
	 * 
	 * @return FirmwareUpdateInfo
	 */
	FirmwareUpdateInfo getFirmwareUpdateInfo(Gateway gateway, String currentMainVer, String currentSubVer);
	
	/**
	 * get the latest RF firmware version
	 * 
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 */
	RFFirmwareUpdateInfoList getRFLatestVersion() throws SocketTimeoutException, ConnectException;
	
	/**
	 * get the latest RF firmware version
	 * 
	 * @param gateway
	 * @param productCode
	 * @return
	 */
	String getRFLatestVersion(Gateway gateway, String productCode);
	
	/**
	 * get the RF firmware update information
	 * 
	 * @param gateway
	 * @param productCode
	 * @return
	 */
	RFFirmwareUpdateInfo getRFFirmwareUpdateInfo(Gateway gateway, String productCode);
	
	/**
	 * start the POLLING job
	 * 
	 * @param listener listener to listen firmware update
	 */
	void startUpdateServiceDaemon(FirmwareUpdateServiceListener listener);
	
	/**
	 * stop the POLLING job service
	 */
	void stopUpdateServiceDaemon();
}
