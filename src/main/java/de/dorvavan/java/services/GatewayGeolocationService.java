package de.dorvavan.java.services;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public interface GatewayGeolocationService {
	
	/**
	 * get geolocation information of a gateway by ip address.
	 * 
	 * @param hostAddress
	 * @param adminPassword
	 * @return double[]
	 * 
	 * @throws IOException
	 * @throws JSONException
	 */
	double[] getGatewayGeolocation(String hostAddress, String adminPassword) throws IOException, JSONException;
	
	/**
	 * set geolocation information of a gateway.
	 * 
	 * @param hostAddress
	 * @param latitude
	 * @param longitude
	 * @param adminPassword
	 * 
	 * @throws IOException
	 */
	void setGatewayGeolocation(String hostAddress, double latitude, double longitude, String adminPassword) throws IOException;
	
	/**
	 * search geolocation result from google api 
	 * 
	 * @param address
	 * @return 
	 * 
	 * @throws IOException
	 */
	String searchGeolocation(String address) throws IOException;
	
	/**
	 * resolve the search result come from google api
	 * 
	 * @param jsonResult
	 * @return <latitude, longitude>
	 * 
	 * @throws JSONException
	 */
	Map<String, double[]> resolveGeolocation(String jsonResult) throws JSONException;
}
