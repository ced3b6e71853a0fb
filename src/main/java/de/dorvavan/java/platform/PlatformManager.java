package de.dorvavan.java.platform;

import de.dorvavan.exception.OSNotSupportException;

import java.io.IOException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"unused","rawtypes"})
public class PlatformManager {
	
	/**
	 * current operating system
	 */
	public static int CURRENT_OS;
	
	public static final int MACOS=0x0;
	public static final int WINDOWS=0x1;
	public static final int LINUX=0x2;
	
	static {
		/**
		 * detect operation system. os.name = Mac OS X in Mac, os.name = Windows in Windows 
		 */
		String os = System.getProperty("os.name");
		// Matching is case-insensitive, and any OS that is neither Mac nor Windows is treated as
		// Linux.
		if (os.toLowerCase().contains("mac")) {
			CURRENT_OS = MACOS;
		} else if (os.toLowerCase().contains("windows")) {
			CURRENT_OS = WINDOWS;
		} else {
			CURRENT_OS = LINUX;
		}
		
		// The instance is created after CURRENT_OS is set, and after the logger, which the
		// constructor uses when platform.xml cannot be loaded.
		logger = LogFactory.getLog(PlatformManager.class);
		instance = new PlatformManager();
	}
	
	private PlatformManager(){
		try {
			// platform.xml maps OS names to class-name suffixes. If it fails to load, the map
			// stays empty and every getNetworkInfo call throws.
			prop.loadFromXML(this.getClass().getResourceAsStream("platform.xml"));
		} catch (InvalidPropertiesFormatException e) {
			logger.error(e);
		} catch (IOException e) {
			logger.error(e);
		}
		
		
		// Copies the properties into a plain String map for lookups.
		Set<Map.Entry<Object, Object>> entrySet = prop.entrySet();
		for (Map.Entry<Object, Object> entry : entrySet) {
			shortSuffixMap.put(entry.getKey().toString(), entry.getValue().toString());
		}
		
	}
	/**
	 * Mac OS X
	 */
	public static final String MAC_OSX ="Mac OS X";
	
	/**
	 * Windows XP
	 */
	public static final String WINDOWS_XP ="Windows XP";
	
	/**
	 * MAC OS X version snow leopard
	 */
	public static final String MAC_OSX_SNOW_LEOPARD ="10.6";
	
	/**
	 * MAC OS X version leopard
	 */
	public static final String MAC_OSX_LEOPARD ="10.5";
	
	
	/**
	 * NetworkInfo class packagename
	 */
	public static final String PACKAGE_NAME = "de.dorvavan.java.platform.";
	
	private static PlatformManager instance;
	
	private static Log logger;
	
	private Properties prop = new Properties();
	private Map<String, String> shortSuffixMap = new HashMap<String, String>();
	
	public static PlatformManager getInstance() {
		return instance;
	}
	
	public String getOSName() {
		return System.getProperty("os.name");
	}
	
	public String getOSVersion() {
		return System.getProperty("os.version");
	}
	
	public String getJavaVersion() {
		return System.getProperty("java.version");
	}
	
	// Builds a class name such as de.dorvavan.java.platform.NetworkInfo plus the suffix, then
	// loads it reflectively. The class needs a public no-arg constructor.
	@SuppressWarnings("unchecked")
	public NetworkInfo getNetworkInfo(String osName) throws OSNotSupportException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		
		String shortSuffix = shortSuffixMap.get(osName);
		
		
		if (shortSuffix == null) {
			// Thrown when platform.xml has no entry for this exact OS name.
			throw new OSNotSupportException(osName + " does not support yet.");
		}
		
		String className = PACKAGE_NAME + "NetworkInfo" + shortSuffix;
		
		Class clazz = this.getClass().getClassLoader().loadClass(className);
		return (NetworkInfo) clazz.newInstance();
	}
	
	public String getShortSuffix(String osName) {
		return this.shortSuffixMap.get(osName);
	}
}
