/*
 * Loads a semicolon-separated table that maps MAC addresses to a node ID and a serial number, and
 * sends one entry's numbers to a gateway over HTTP. setAddressLib must succeed before
 * getEleroAddress, because it builds the sorted, unmodifiable list that the lookup binary-searches
 * with the same MAC comparator. setEleroAddressToGateway joins an entry's two numbers into one hex
 * address in a GET request and judges success by the first line of the reply.
 */
package com.jalsavik.aioflash.extension.elero;

import de.dorvavan.java.services.impl.GatewayHttpServiceImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EleroAddressInitializer { 
	// for logging
	private static Log logger = LogFactory.getLog(GatewayHttpServiceImpl.class);
	/**
	 * Six pairs of uppercase hex digits joined by colons or dashes; a row with lowercase digits
	 * fails the match and is skipped.
	 */
	private static final String MAC_PATTERN = "^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$";
	private static final String SET_ADDR_COMMAND = "http://%s/command?XC_FNC=rfchipcmd&type=setERAdr&adr=%s";
	private List<EleroAddress> addressList;
	/**
	 * Orders entries by their numeric MAC; the list is sorted and searched with this one
	 * comparator, which binarySearch needs.
	 */
	private Comparator<? super EleroAddress> macComparator = new Comparator<EleroAddress>()
        {
			public int compare(EleroAddress o1, EleroAddress o2) {
                if(o1 == o2)
                {
                    return 0;
                }

                if(o1.mac > o2.mac)
                {
                    return 1;
                }

                if(o1.mac < o2.mac)
                {
                    return -1;
                }

                return 0;
			}
        };
		
	public boolean setAddressLib(InputStream csvFileInputStream) {
		
		if(csvFileInputStream == null) {
			csvFileInputStream = ClassLoader.getSystemResourceAsStream("com/jalsavik/aioflash/extension/elero/InternormAddrList.csv");
		}
		
		BufferedReader br = null;
		
		List<EleroAddress> addresses = new ArrayList<EleroAddress>(1);
		
		try {
			
			br = new BufferedReader(new InputStreamReader(csvFileInputStream));
			String line = null;
			
			while((line = br.readLine()) != null) {
				String[] fields = line.split(";");
				
				// A row needs at least three fields and a matching MAC in the first one; header
				// lines and malformed rows are passed over.
				if(fields.length > 2 && fields[0].matches(MAC_PATTERN)) {
					try {
						EleroAddress address = new EleroAddress();
						// Separators are stripped so 00-1A-2B-3C-4D-5E or 00:1A:2B:3C:4D:5E parses
						// as hex 0x001A2B3C4D5E, which fits in a long.
						address.mac = Long.parseLong(fields[0].replaceAll("[:-]", ""), 16);
						address.nodeID = Integer.parseInt(fields[1]);
						address.serNr = Integer.parseInt(fields[2]);
					
						addresses.add(address);
					}catch (NumberFormatException e) {
						continue;
					}
				}
			}
			
			Collections.sort(addresses, macComparator);
			
			// The field is replaced only after a full read; if reading throws IOException, the
			// earlier list stays, or null if none was ever loaded.
			addressList = Collections.unmodifiableList(addresses);
			
			return true;
			
		} catch (IOException e) {
			return false;
			
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Expects setAddressLib to have succeeded, since addressList is null until then; a string that
	 * is not hex once separators are removed makes parseLong throw NumberFormatException.
	 */
	public EleroAddress getEleroAddress(String mac) {

		if(mac == null || mac.length() == 0) {
			throw new IllegalArgumentException("mac is null or empty");
		}

		// Dashes and colons are removed, as for the rows of the table.
		long macAdr = Long.parseLong(mac.replaceAll("[:-]", ""), 16);
		
		EleroAddress key = new EleroAddress();
		key.mac = macAdr;
		
	    int index = Collections.binarySearch(addressList, key, macComparator);
	        
	    if(index < 0) {
	    	return null;
	    } else {
	    	// If several rows share this MAC, binarySearch may return any one of them.
	    	return addressList.get(index);
	    }
	}
	
	public boolean setEleroAddressToGateway(String ip, EleroAddress eleroAddress) {
		// Each number becomes uppercase hex, left-padded with zeros to six digits: nodeID 6699
		// (0x1A2B) gives 001A2B and serNr 255 gives 0000FF, so the request carries
		// adr=001A2B0000FF.
		String nodeID = Integer.toHexString(eleroAddress.nodeID).toUpperCase();
		while(nodeID.length() < 6) {
			nodeID = "0" + nodeID;
		}
		String serNr = Integer.toHexString(eleroAddress.serNr).toUpperCase();
		while(serNr.length() < 6) {
			serNr = "0" + serNr;
		}

		String strUrl = String.format(SET_ADDR_COMMAND, ip, nodeID+serNr);
		
		HttpURLConnection urlConn = null;
		try {
			URL url = new URL(strUrl);
			urlConn = (HttpURLConnection) url.openConnection();
			// A connect or read timeout arrives as an IOException and ends up in the catch below.
			urlConn.setConnectTimeout(2 * 1000);
			urlConn.setReadTimeout(2 * 1000);
			
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            String header = br.readLine();
          
            if (header == null || header.length() < 8)
            {
            	logger.error("Response value is less than 8.");
            	return false;
            }
          
            // Only the first eight characters count: a first line starting with {XC_SUC} means
            // success, and any other means failure.
            if ("{XC_SUC}".equals(header.substring(0, 8))) {
            	return true;
            }
            else {
            	return false;
            }
		}
		catch (IOException e) {
			logger.error("Cannot execute command.", e);
			return false;
		}
		finally {
			// closes the response stream and the connection
			if (urlConn != null)
				urlConn.disconnect();
		}
		
	}
}
