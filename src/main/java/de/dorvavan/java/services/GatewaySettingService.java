/*
 * Contract for gateway settings. One setter reports its outcome through GatewaySettingCallback
 * instead of returning it, while the get and set calls for the system ID and the Kopp frequency
 * are addressed by host and MAC and may throw IOException or JSONException.
 */
package de.dorvavan.java.services;

import de.dorvavan.message.Gateway;

import java.io.IOException;

import org.json.JSONException;

public interface GatewaySettingService {
		
		void setGatewaySetting(Gateway gateway, String password, String macAddr, GatewaySettingCallback callback);
		String getSystemID(String hostAddr, String macAddr) throws IOException, JSONException;
		boolean setSystemID(String hostAddr, String macAddr, String systemID) throws IOException, JSONException;
		String getKoppFreq(String hostAddr, String macAddr) throws IOException, JSONException;
		void setKoppFreq(String hostAddr, String macAddr, String koppFreq) throws IOException, JSONException;
}
