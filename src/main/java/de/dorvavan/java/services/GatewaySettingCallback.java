/*
 * Result callback: success with the new Gateway, a plain error, or an authentication error
 * message.
 */
package de.dorvavan.java.services;

import de.dorvavan.message.Gateway;

public interface GatewaySettingCallback {

	void onSuccess(Gateway newGateway);
	
	void onError();
	
	void onAuthError(String message);
}
