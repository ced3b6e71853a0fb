/*
 * Reads and writes a gateway's stored position over HTTP, and asks a public geocoding search
 * service to turn an address into candidate coordinates. Each gateway call builds a command URL
 * with the URL-encoded password, reads the whole body and branches on its first eight characters:
 * the success marker (followed by JSON for reads), the auth marker (GatewayAuthException), or
 * anything else (GatewayExecutionException). The position travels as four hex digits per axis,
 * holding tenths of a degree in 16-bit two's complement. setGatewayGeolocation writes this form
 * and getGatewayGeolocation reads it back. searchGeolocation returns the raw JSON text of a
 * search, and resolveGeolocation turns that text into a map from display name to a
 * latitude/longitude pair.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.GatewayAuthException;
import de.dorvavan.java.services.GatewayExecutionException;
import de.dorvavan.java.services.GatewayGeolocationService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GatewayGeolocationServiceImpl implements GatewayGeolocationService {
    
    /**
     * The URL-encoded address is appended directly as the q parameter, and format=json makes the
     * service answer with a JSON array.
     */
    private static final String WEB_SERVICE_API = "http://nominatim.openstreetmap.org/search?format=json&q=";

    /**
     * Placeholders are filled in this order: gateway host, then the encoded password.
     */
    private static final String GET_SI = "http://%s/command?XC_FNC=GetSI&XC_PASS=%s";
    /**
     * Longitude comes before latitude here, so callers must pass the values in that order.
     */
    private static final String SET_LOCATION = "http://%s/command?XC_FNC=setLocation&long=%s&lat=%s&XC_PASS=%s";
    
    
    @Override
    public double[] getGatewayGeolocation(String ip, String password) throws IOException, JSONException {
	if(ip == null || ip.length() <= 0)
	    throw new IllegalArgumentException("argument ip can not be null or empty");
	// A null password is sent as an empty XC_PASS value rather than dropping the parameter.
	String requestUrl = String.format(GET_SI, ip, URLEncoder.encode((password == null) ? "": password, "UTF-8"));
	URL url = new URL(requestUrl);
	HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
	// Both timeouts are 2 s; a gateway that does not answer in time surfaces as an IOException
	// from the read below.
	urlConn.setConnectTimeout(2000);
	urlConn.setReadTimeout(2000);
	
	InputStream is = urlConn.getInputStream();
	
	byte[] buffer = new byte[512];
	int c = -1;
	StringBuilder sb = new StringBuilder();
	
	try {
	    while((c = is.read(buffer)) != -1) {
		sb.append(new String(buffer, 0, c));
	    }
	} finally {
	    is.close();
	}
	
	String content = sb.toString();

	// A body shorter than the eight-character marker cannot be classified at all.
	if(content.length() < 8)
	    throw new GatewayExecutionException("Server response format error: " + content);
	String header = content.substring(0, 8);
	if("{XC_SUC}".equals(header)) {
	    // Everything after the marker must be one JSON object; malformed text raises JSONException
	    // to the caller.
	    String jsonValue = content.substring(8);
	    JSONTokener tokener = new JSONTokener(jsonValue);
	    JSONObject jsonObj = new JSONObject(tokener);
	    
	    // A missing LONG or LAT field yields null instead of an exception.
	    if(!jsonObj.has("LONG"))
		return null;
	    if(!jsonObj.has("LAT"))
		return null;
		
	    String lat_str = jsonObj.getString("LAT");
	    String lon_str = jsonObj.getString("LONG");
	    
	    try {
		// the values are 16-bit two's complement, as setGatewayGeolocation writes them
		int lat_int = (short) Integer.parseInt(lat_str, 16);
		int lon_int = (short) Integer.parseInt(lon_str, 16);
		// Example: "01F4" parses to 500 and gives 50.0; "FE0C" parses to 65036, the short cast
		// turns it into -500, and the result is -50.0.
		double lat = lat_int / 10.0;
		double lon = lon_int / 10.0;
		
		// Latitude comes first in the result, although the URL template puts longitude first.
		double[] result = { lat, lon };
		return result;

	    }
	    catch(NumberFormatException e) {
		// Non-hex field values are treated like missing ones and also yield null.
		return null;
	    }
	}
	else if("{XC_AUT}".equals(header)) {
	    throw new GatewayAuthException();
	}
	else {
	    throw new GatewayExecutionException("request execution fail: " + content);
        }
    }
    
    @Override
    public void setGatewayGeolocation(String ip, double latitude, double longitude, String password) throws IOException {
	if(ip == null || ip.length() <= 0)
	    throw new IllegalArgumentException("argument ip can not be null or empty");
	
    	// The cast truncates toward zero. For example, 52.52 gives 525.2 and becomes 525; -13.47
    	// gives -134.7 and becomes -134.
    	short lat_int = (short) (latitude * 10);
    	short lon_int = (short) (longitude * 10);
    	
    	// With a short argument, %X prints negatives in 16-bit two's complement, so 525 becomes
    	// "020D" and -134 becomes "FF7A". getGatewayGeolocation undoes this with its short cast.
    	String lat_str = String.format("%04X", lat_int);
    	String lon_str = String.format("%04X", lon_int);
    	
	// lon_str is passed before lat_str to match the order of SET_LOCATION.
	String requestUrl = String.format(SET_LOCATION, ip, lon_str, lat_str, URLEncoder.encode((password == null) ? "": password, "UTF-8"));
	URL url = new URL(requestUrl);
	HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
	urlConn.setConnectTimeout(2000);
	urlConn.setReadTimeout(2000);
	
	InputStream is = urlConn.getInputStream();
	
	byte[] buffer = new byte[512];
	int c = -1;
	StringBuilder sb = new StringBuilder();
	
	try {
	    while((c = is.read(buffer)) != -1) {
		sb.append(new String(buffer, 0, c));
	    }
	} finally {
	    is.close();
	}
	String content = sb.toString();

	if(content.length() < 8)
	    throw new GatewayExecutionException("Server response format error: " + content);
	String header = content.substring(0, 8);
	// A write needs nothing after the success marker.
	if("{XC_SUC}".equals(header)) {
	    return;
	}
	else if("{XC_AUT}".equals(header)) {
	    throw new GatewayAuthException();
	}
	else {
	    throw new GatewayExecutionException("request execution fail: " + content);
        }
    }

    @Override
    public String searchGeolocation(String address) throws IOException {
        // A null or empty address is rejected before any request is made.
        if(address == null || address.length() <= 0)
            throw new IllegalArgumentException("argument address is invalid");
        
        address = URLEncoder.encode(address, "UTF-8");
        URL url = new URL(WEB_SERVICE_API + address);
        HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
        urlConn.setConnectTimeout(2000);
        // The read timeout is 10 s here, longer than the 2 s used for the gateway calls.
        urlConn.setReadTimeout(10000);
        // getResponseCode sends the request; only status 200 leads on to reading the body.
        int statusCode = urlConn.getResponseCode();
        switch (statusCode) {
        case HttpURLConnection.HTTP_OK:
            InputStream is = urlConn.getInputStream();
            
            byte[] buffer = new byte[512];
            int c = -1;
            // the bytes are decoded as a whole: a character may span two reads
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            
            try {
                while((c = is.read(buffer)) != -1) {
                    bytes.write(buffer, 0, c);
                }
            } finally {
                is.close();
            }
            // The body is decoded as UTF-8 once, after all of its bytes are collected.
            return new String(bytes.toByteArray(), "UTF-8");
        default:
            // Every non-200 status, redirects included, becomes an IOException.
            throw new IOException("http response status is not OK");
        }
    }

    @Override
    public Map<String, double[]> resolveGeolocation(String jsonText) throws JSONException {
       
        JSONTokener tokener = new JSONTokener(jsonText);
        // The text must be a top-level JSON array; an object or other value raises JSONException.
        JSONArray array = new JSONArray(tokener);
        Map<String, double[]> result = new HashMap<String, double[]>();
        
        for(int i=0; i<array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // A record missing any of the three keys is skipped silently.
            if(item.has("display_name") && item.has("lat") && item.has("lon")) {
                String key = item.getString("display_name");
                String lat = item.getString("lat");
                String lon = item.getString("lon");
                
                try {
                    double latitude = Double.valueOf(lat);
                    double longitude = Double.valueOf(lon);
                    
                    double[] geolocation = { latitude, longitude };
                    // If two records share a display_name, the later one replaces the earlier. The
                    // HashMap also keeps no result order.
                    result.put(key, geolocation);
                }
                catch(NumberFormatException e) {
                    // ignore this record
                }
            }
        }
        
        // An empty array gives an empty map.
        return result;
    }
    
}
