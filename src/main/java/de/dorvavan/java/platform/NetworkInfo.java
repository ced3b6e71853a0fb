package de.dorvavan.java.platform;

import de.dorvavan.model.LocalGatewayInfo;

import java.io.IOException;
import java.util.List;

/**
 * 
 * @ClassName: NetworkInfo 
 * @Description: Return gateway information and DNS addresses of current Host.
 */
public interface NetworkInfo {
	/**
	 * Implementations are chosen by PlatformManager for the current operating system.
	 */
	LocalGatewayInfo getGatewayInfo();
	List<String> getDnsList() throws IOException;
}
