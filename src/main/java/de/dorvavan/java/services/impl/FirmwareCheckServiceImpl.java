/*
 * Fetches two XML documents over HTTP GET, one describing main firmware and one describing RF
 * firmware, and parses each with a SAX handler into a list. Version lookups are answered from the
 * most recently parsed lists. Each handler builds a fresh list and assigns it to the shared field
 * only when the root VersionList tag closes. Until then lookups keep using the previous list, or
 * return null or "n.a." if none exists yet. A daemon Timer runs both fetches at once and then
 * every CHECK_PERIOD milliseconds, and hands the main list to a listener.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.FirmwareCheckService;
import de.dorvavan.java.services.event.FirmwareUpdateEvent;
import de.dorvavan.java.services.listener.FirmwareUpdateServiceListener;
import de.dorvavan.manager.ConfigurationManager;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.FirmwareUpdateInfo;
import de.dorvavan.model.FirmwareUpdateInfoList;
import de.dorvavan.model.RFFirmwareUpdateInfo;
import de.dorvavan.model.RFFirmwareUpdateInfoList;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to get the information about the firmware update, such as the firmware version,
 * the MD5 checksum value, etc. This class has a background daemon to check for firmware updates.
 * The information about the new firmware will be given to a listener object.
 *
 */
public class FirmwareCheckServiceImpl implements FirmwareCheckService {
	/**
	 * Delay in milliseconds between scheduled checks (10000 ms is 10 seconds); the first check
	 * runs with no delay.
	 */
	private static final long CHECK_PERIOD=10000;
	private static final Log logger=LogFactory.getLog(FirmwareCheckServiceImpl.class);
	
	
	/**
	 * Stays null when the configured or given string is not a valid URL; the error is only logged.
	 */
	private URL updateUrl;
	private URL rfFirmwareInfoUrl;
	/**
	 * A new Timer is created on each startUpdateServiceDaemon call, replacing the stored
	 * reference.
	 */
	private Timer timer;
	
	/**
	 * Replaced as a whole by XmlDocHandler at the end of each successful parse; lookups lock on
	 * whichever instance they read.
	 */
	private FirmwareUpdateInfoList fwinfoList;
	private RFFirmwareUpdateInfoList rfinfoList;
	
	/**
	 * Builds the lookup key from the versions. For an RF-chip gateway with hwv "2" and swv null
	 * the key is "2M". Without an RF chip, swv "1" gives "21", while swv "" or "null" gives "2".
	 * Returns null when nothing has been parsed yet or no entry matches.
	 */
	public FirmwareUpdateInfo getFirmwareUpdateInfo(Gateway gateway,String hwv,String swv) {
		if(fwinfoList==null) return null;
		synchronized(fwinfoList) {
			FirmwareUpdateInfo fwInfo=null;
			if(gateway.isSupportRFChip()) {
				// Lookup key is hardware version, software version and a trailing "M" joined; a
				// null swv counts as empty, as in getLatestVersion.
				fwInfo=fwinfoList.getFirmwareUpdateInfo(hwv+(swv==null?"":swv)+"M");
			} else {
				// The literal text "null", in any case, is treated like a missing software
				// version.
				if(swv!=null && swv.length()>0 && !swv.equalsIgnoreCase("null")) {
					fwInfo=fwinfoList.getFirmwareUpdateInfo(hwv+swv);
				} else {
					fwInfo=fwinfoList.getFirmwareUpdateInfo(hwv);
				}
			}
			return fwInfo;
		}
	}
	
	/**
	 * Uses the same key rules as getFirmwareUpdateInfo, but returns only the version string, or
	 * "n.a." when there is no list or no matching entry.
	 */
	public String getLatestVersion(Gateway gateway,String hwv,String swv) {
		if(fwinfoList==null) return "n.a.";
		synchronized(fwinfoList) {
			FirmwareUpdateInfo fwInfo=null;
			if(gateway.isSupportRFChip()) {
				fwInfo=fwinfoList.getFirmwareUpdateInfo(hwv+(swv==null?"":swv)+"M");
			} else {
				if(swv!=null && swv.length()>0 && !swv.equalsIgnoreCase("null")) {
					fwInfo=fwinfoList.getFirmwareUpdateInfo(hwv+swv);
				} else {
					fwInfo=fwinfoList.getFirmwareUpdateInfo(hwv);
				}
			}
			if(fwInfo!=null)  {
				return fwInfo.getVersion();
			} else {
				return "n.a.";
			}
		}
	}
	
	
	/**
	 * Returns null on a non-200 response, on other I/O errors and on parse errors; the declared
	 * timeout and connect exceptions reach the caller.
	 */
	public FirmwareUpdateInfoList getLatestVersion() throws SocketTimeoutException,ConnectException {
		InputStream in=null;
		try {
			HttpURLConnection  conn=(HttpURLConnection)(updateUrl.openConnection());
			// Both connect and read give up after 5000 ms, raising SocketTimeoutException, which
			// the catch below passes on.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			conn.connect();
			
			int responseCode=conn.getResponseCode();
			// Only a 200 response is parsed; any other status code returns null without touching
			// fwinfoList.
			switch(responseCode) {
				case HttpURLConnection.HTTP_OK:
					in=conn.getInputStream();
					SAXParserFactory saf=SAXParserFactory.newInstance();
					// do not resolve external entities of the remote document
					saf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser parser=saf.newSAXParser();
					parser.parse(in,new XmlDocHandler());
					// The handler assigns fwinfoList at the end of the root tag, so this returns the
					// freshly built list; after a parse error the field keeps the previous list.
					return fwinfoList;
				default:
					return null;
			}
			
		} catch(SocketTimeoutException ste) {
			// Timeout and refused connection are rethrown so CheckUpdateTask can treat them as the
			// site being unavailable and skip the listener.
			throw ste;
		} catch(ConnectException ce) {
			throw ce;
		} catch(IOException ioe) {
			// Any other I/O failure, including an unknown host, is logged and turned into null.
			logger.error("Cannot open an HTTP connection",ioe);
			return null;
		} catch (ParserConfigurationException pce) {
			logger.debug("Cannot parse firmware update information.",pce);
			return null;
		} catch (SAXException e) {
			logger.debug("Cannot parse firmware update information.",e);
			return null;
		} finally {
			// The stream is opened only on a 200 response, so it is closed only on that path; a
			// failure to close is logged, not thrown.
			if(in!=null) {
				try {
					in.close();
				} catch(IOException ioe) {
					logger.error("Cannot close the HTTP connection",ioe);
				}
			}
		}
	}
	
	
	/**
	 * Returns null for a null, empty or "null" rfv. An RF-chip gateway looks up rfv with "M"
	 * appended, so "3" becomes "3M".
	 */
	public RFFirmwareUpdateInfo getRFFirmwareUpdateInfo(Gateway gateway,String rfv) {
		if(rfinfoList==null) return null;
		if(rfv==null || rfv.length()<=0 || rfv.equalsIgnoreCase("null")) {
			return null;
		}
		synchronized(rfinfoList) {
			if(gateway.isSupportRFChip()) {
				return rfinfoList.getRFFirmwareUpdateInfo(rfv+"M");
			} else {
				return rfinfoList.getRFFirmwareUpdateInfo(rfv);
			}
		}
	}
	
	public String getRFLatestVersion(Gateway gateway,String rfv) {
		if(rfinfoList==null) return "n.a.";
		if(rfv==null || rfv.length()<=0 || rfv.equalsIgnoreCase("null")) {
			return "n.a.";
		}
		synchronized(rfinfoList) {
			// The plain rfv lookup is kept only for gateways without an RF chip. For an RF-chip
			// gateway it is overwritten by the rfv+"M" lookup, even when that lookup finds
			// nothing.
			RFFirmwareUpdateInfo fwInfo =rfinfoList.getRFFirmwareUpdateInfo(rfv);
			if(gateway.isSupportRFChip()) {
				fwInfo=rfinfoList.getRFFirmwareUpdateInfo(rfv+"M");
			}
			if(fwInfo!=null)  {
				return fwInfo.getVersion();
			} else {
				return "n.a.";
			}
		}
	}
	
	/**
	 * Mirrors getLatestVersion(), using rfFirmwareInfoUrl and RFXmlDocHandler, which fills
	 * rfinfoList.
	 */
	public RFFirmwareUpdateInfoList getRFLatestVersion() throws SocketTimeoutException,ConnectException {
		InputStream in=null;
		try {
			HttpURLConnection  conn=(HttpURLConnection)(rfFirmwareInfoUrl.openConnection());
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			conn.connect();
			
			int responseCode=conn.getResponseCode();
			switch(responseCode) {
				case HttpURLConnection.HTTP_OK:
					in=conn.getInputStream();
					SAXParserFactory saf=SAXParserFactory.newInstance();
					// do not resolve external entities of the remote document
					saf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser parser=saf.newSAXParser();
					parser.parse(in,new RFXmlDocHandler());
					// Returns the field as it stands after parsing, which is the new list once the
					// root tag has closed.
					return rfinfoList;
				default:
					return null;
			}
			
		} catch(SocketTimeoutException ste) {
			throw ste;
		} catch(ConnectException ce) {
			throw ce;
		} catch(IOException ioe) {
			logger.error("Cannot open an HTTP connection",ioe);
			return null;
		} catch (ParserConfigurationException pce) {
			logger.debug("Cannot parse firmware update information.",pce);
			return null;
		} catch (SAXException e) {
			logger.debug("Cannot parse firmware update information.",e);
			return null;
		} finally {
			if(in!=null) {
				try {
					in.close();
				} catch(IOException ioe) {
					logger.error("Cannot close the HTTP connection",ioe);
				}
			}
		}
	}
	
	/**
	 * Reads both URLs from the ConfigurationManager singleton; each invalid URL is logged, and its
	 * field is left null.
	 */
	public FirmwareCheckServiceImpl() {
		ConfigurationManager cfgManager=ConfigurationManager.getInstance();
		String strUpdateUrl=cfgManager.getStringValue(ConfigurationManager.FIRMWARE_UPDATE_URL);
		try {
			updateUrl=new URL(strUpdateUrl);
		} catch (MalformedURLException mue) {
			logger.error("Update URL is invalid. The URL is "+strUpdateUrl, mue);
		}
		
		String strRFFirmwareInfoSite=cfgManager.getStringValue(ConfigurationManager.RF_FIRMWARE_UPDATE_URL);
		try {
			rfFirmwareInfoUrl=new URL(strRFFirmwareInfoSite);
		} catch (MalformedURLException mue) {
			logger.error("RF firmware info URL is invalid. The URL is "+strRFFirmwareInfoSite, mue);
		}
	}
	
	/**
	 * Takes both URLs directly instead of reading them from configuration, with the same handling
	 * of invalid strings.
	 */
	public FirmwareCheckServiceImpl(String firmwareInfoSite,String rfFirmwareInfoSite) {
		try {
			updateUrl=new URL(firmwareInfoSite);
		} catch (MalformedURLException mue) {
			logger.error("Update URL is invalid. The URL is "+firmwareInfoSite, mue);
		}
		
		try {
			rfFirmwareInfoUrl=new URL(rfFirmwareInfoSite);
		} catch (MalformedURLException mue) {
			logger.error("RF firmware info URL is invalid. The URL is "+rfFirmwareInfoSite, mue);
		}
	}
	
	
	/**
	 * The Timer thread is a daemon, so it does not keep the JVM alive; the task runs immediately
	 * and then every CHECK_PERIOD.
	 */
	public void startUpdateServiceDaemon(FirmwareUpdateServiceListener listener) {
		timer=new Timer(true);
		timer.schedule(new CheckUpdateTask(listener), 0,  CHECK_PERIOD);
	}
	
	/**
	 * Cancels the Timer created by the latest startUpdateServiceDaemon call, so no further checks
	 * are scheduled.
	 */
	public void stopUpdateServiceDaemon() {
		timer.cancel();
	}
	
	/**
	 * Expects a VersionList root holding Version elements with a ver attribute. Each Version has
	 * child elements Number, MD5, Protocol, Server, Port, Filename and Filesize, whose text goes
	 * into a FirmwareUpdateInfo.
	 */
	private class XmlDocHandler extends DefaultHandler {
		private FirmwareUpdateInfo fwUpdateInfo;
		private String currentTagValue;
		/** the list being built; it replaces fwinfoList only when the root tag is complete */
		private FirmwareUpdateInfoList newList;
		
		@Override
		public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
			// Clearing the buffer at each start tag makes the text at an end tag belong only to
			// the element just closed.
			currentTagValue="";
			if("VersionList".equals(qName)) {
				// root tag, start a new list
				newList=new FirmwareUpdateInfoList();
			} else if("Version".equals(qName)) {
				// a new entry
				fwUpdateInfo=new FirmwareUpdateInfo();
				// The ver attribute becomes the hardware version; getValue returns null when the
				// attribute is absent.
				String hwv=attributes.getValue("ver");
				fwUpdateInfo.setHardwareVersion(hwv);
			}
		}
		
		@Override
		public void  characters(char[] ch,int start,int length) throws SAXException {
			// A parser may split one text node into several calls: the chunks are joined.
			currentTagValue+=new String(ch,start,length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)throws SAXException {
			// Child values are stored on the entry begun by the most recent Version start tag.
			if("Number".equals(qName)) {
				// version number of the firmware update
				fwUpdateInfo.setVersion(currentTagValue);
			} else if("MD5".equals(qName)) {
				fwUpdateInfo.setMd5Value(currentTagValue);
			} else if("Protocol".equals(qName)) {
				fwUpdateInfo.setProtocol(currentTagValue);
			} else if("Server".equals(qName)) {
				fwUpdateInfo.setServer(currentTagValue);
			} else if("Port".equals(qName)) {
				fwUpdateInfo.setPort(currentTagValue);
			} else if("Filename".equals(qName)) {
				fwUpdateInfo.setFileName(currentTagValue);
			} else if("Filesize".equals(qName)) {
				fwUpdateInfo.setFileSize(currentTagValue);
			} else if("Version".equals(qName)) {
				// An entry is added only when its Version tag closes, after all its child values
				// are set.
				newList.add(fwUpdateInfo);
			} else if("VersionList".equals(qName)) {
				// The list is published only here, so a document that fails before its root closes
				// leaves the old list in place.
				fwinfoList=newList;
			}
			
		}
	}
	
	/**
	 * Handles the same tag structure as XmlDocHandler, but builds RFFirmwareUpdateInfo entries for
	 * rfinfoList.
	 */
	private class RFXmlDocHandler extends DefaultHandler {
		private RFFirmwareUpdateInfo fwUpdateInfo;
		private String currentTagValue;
		/** the list being built; it replaces rfinfoList only when the root tag is complete */
		private RFFirmwareUpdateInfoList newList;
		
		@Override
		public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
			currentTagValue="";
			if("VersionList".equals(qName)) {
				// root tag, start a new list
				newList=new RFFirmwareUpdateInfoList();
			} else if("Version".equals(qName)) {
				// a new entry
				fwUpdateInfo=new RFFirmwareUpdateInfo();
				String hwv=attributes.getValue("ver");
				fwUpdateInfo.setHardwareVersion(hwv);
			}
		}
		
		@Override
		public void  characters(char[] ch,int start,int length) throws SAXException {
			// Text chunks of one element are joined, because the parser may deliver them in
			// several calls.
			currentTagValue+=new String(ch,start,length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)throws SAXException {
			if("Number".equals(qName)) {
				// version number of the firmware update
				fwUpdateInfo.setVersion(currentTagValue);
			} else if("MD5".equals(qName)) {
				fwUpdateInfo.setMd5Value(currentTagValue);
			} else if("Protocol".equals(qName)) {
				fwUpdateInfo.setProtocol(currentTagValue);
			} else if("Server".equals(qName)) {
				fwUpdateInfo.setServer(currentTagValue);
			} else if("Port".equals(qName)) {
				fwUpdateInfo.setPort(currentTagValue);
			} else if("Filename".equals(qName)) {
				fwUpdateInfo.setFileName(currentTagValue);
			} else if("Filesize".equals(qName)) {
				fwUpdateInfo.setFileSize(currentTagValue);
			} else if("Version".equals(qName)) {
				newList.add(fwUpdateInfo);
			} else if("VersionList".equals(qName)) {
				// Publishing only when the root tag closes keeps a partly parsed document out of
				// the lookups.
				rfinfoList=newList;
			}
			
		}
	}
	
	/**
	 * Runs once per Timer period on the Timer's thread.
	 */
	private class CheckUpdateTask extends TimerTask {
		private FirmwareUpdateServiceListener listener;
		public CheckUpdateTask(FirmwareUpdateServiceListener listener) {
			this.listener=listener;
		}
		
		@Override
		public void run() {
			// check updates
			try {
				logger.debug("ckeck fimware updates");
				FirmwareUpdateInfoList updateInformation=FirmwareCheckServiceImpl.this.getLatestVersion();
				// The returned list is not used here; the call matters because RFXmlDocHandler
				// updates rfinfoList as a side effect.
				FirmwareCheckServiceImpl.this.getRFLatestVersion();
				if(listener!=null) {
					FirmwareUpdateEvent event=new FirmwareUpdateEvent(this);
					// The event carries null when the main fetch returned null, for example on a
					// non-200 status or a parse error.
					event.setFirmwareInfo(updateInformation);
					listener.onRemoteSiteAvailable(event);		
				}
			} catch (java.net.ConnectException ce) {
				logger.debug("Remote update site is not available");
			} catch (java.net.SocketTimeoutException se) {
				logger.debug("Remote update site is not available");
			}
		}
	}
}
