/*
 * Loads settings once from an XML properties resource named config.xml, resolved relative to this
 * class's package, and serves them through one lazily created shared instance. The public
 * constants are the keys callers pass to getStringValue or getIntValue. Load errors are only
 * logged, so lookups then return whatever the properties hold, possibly nothing.
 */
package de.dorvavan.manager;

import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigurationManager {
	public static final String TFTP_PORT = "tftp.port";
	public static final String MAX_TIMEOUT_RETRIES = "tftp.max.timeout.retries";
	public static final String FIRMWARE_UPDATE_URL = "firmware.update.url";
	public static final String RF_FIRMWARE_UPDATE_URL = "rf.firmware.update.url";
	public static final String TFTP_MIN_PORT = "tftp.min.port";
	public static final String TFTP_MAX_PORT = "tftp.max.port";
	
	public static final String UPDATE_UDP_TIMEOUT = "update.udp.timeout";
	public static final String UPDATE_UDP_RETRIES = "update.udp.reries";
	
	private Properties prop;
	private Log logger = LogFactory.getLog(ConfigurationManager.class);
	private ConfigurationManager() {
		prop = new Properties();
		try {
			prop.loadFromXML(getClass().getResourceAsStream("config.xml"));
		} catch (InvalidPropertiesFormatException e) {
			logger.error("The invalid properties format, please check", e);
		} catch (IOException e) {
			logger.error("IO Error!", e);
		}
	}
	
	private static volatile ConfigurationManager instance = null;
    /**
     * Synchronized, so concurrent first calls still create exactly one instance, and every later
     * call returns that same instance.
     */
    public static synchronized ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }
    
    public String getStringValue(String key) {
    	return prop.getProperty(key);
    }
    
    /**
     * Throws NumberFormatException when the key is missing or its value is not a decimal int; for
     * example, 1024 parses but 0x400 fails.
     */
    public int getIntValue(String key) {
    	return Integer.parseInt(prop.getProperty(key));
    }

}
