package de.dorvavan.java.services;

import de.dorvavan.message.Gateway;

/**
 * 
 * @ClassName: GatewayHttpService 
 * @Description: Process http command
 */
public interface  GatewayHttpService {
	/**
	 * enter ASL command
	 */
	boolean enterASL(String hostAddr);
	
	/**
	 * reset ASL command
	 */
	boolean resetASL(String hostAddr);
	
	/**
	 * error ASL command
	 */
	boolean errorASL(String hostAddr);
	
	/**
	 * set the LED color of the gateway
	 */
	boolean  setLed(Gateway.GatewayLedColor color,Gateway gateway); 
}
