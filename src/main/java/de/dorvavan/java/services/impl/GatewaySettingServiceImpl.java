/*
 * Reads and changes gateway settings over two channels. setGatewaySetting broadcasts a plain-text
 * SET request over UDP, waits for one reply, parses it into a Gateway and reports the outcome
 * through the callback instead of throwing. The other methods call the gateway's HTTP command
 * endpoint with the URL-encoded password and check the first eight characters of the body. The
 * success marker may be followed by JSON; the auth marker raises GatewayAuthException, and
 * anything else raises GatewayExecutionException. getSystemID and getKoppFreq both read the GetSI
 * result and pick different fields, while the setters use SetSV with a setting id.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.exception.AuthErrorException;
import de.dorvavan.exception.ErrorException;
import de.dorvavan.java.services.GatewayAuthException;
import de.dorvavan.java.services.GatewayExecutionException;
import de.dorvavan.java.services.GatewaySettingCallback;
import de.dorvavan.java.services.GatewaySettingService;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.message.MessageFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GatewaySettingServiceImpl implements GatewaySettingService {
    
    private static final String GET_SI = "http://%s/command?XC_FNC=GetSI&XC_PASS=%s";
    /**
     * The id is fixed to SID; FNC_SET_SV below takes the id as a parameter instead.
     */
    private static final String SET_SI = "http://%s/command?XC_FNC=SetSV&id=SID&data=%s&XC_PASS=%s";
    private static final String FNC_SET_SV = "http://%s/command?XC_FNC=SetSV&id=%s&data=%s&XC_PASS=%s";
    /** how long a setting waits for the gateway's answer, in ms */
    private static final int SETTING_TIMEOUT = 5000;
    /**
     * Holds the gateway of the latest setGatewaySetting call; the MACs from the reply and from
     * auth errors are compared against it.
     */
    private Gateway currentGateway;
    private static Log logger = LogFactory.getLog(GatewaySettingServiceImpl.class);
    
    @Override
    public void setGatewaySetting(final Gateway gateway, final String adminPassword, final String setting, 
	    final GatewaySettingCallback callback) {
	
	currentGateway = gateway;
		
		StringBuilder sbRequest = new StringBuilder();
		// The request is three parts: a SET line with the MAC, an AUTH line with the base64
		// password, then the setting text as given.
		sbRequest.append("SET:").append(gateway.getMacAddress()).append("\n");
		sbRequest.append("AUTH:").append(Util.base64Encode(adminPassword).trim()).append("\n");
		sbRequest.append(setting);
		
		DatagramSocket socket = null;
		
		try {
		    
		    // Binds local port 19883 on the gateway's bind address. If that port is taken, the
		    // bind fails with an IOException and the callback gets onError.
		    socket = new DatagramSocket(19883, gateway.getBindAddress());
		    // receive waits at most 5 s; a timeout is an IOException and so also ends in onError.
		    socket.setSoTimeout(SETTING_TIMEOUT);
		    // The request goes to the limited broadcast address on port 1901.
		    DatagramPacket dp = new DatagramPacket(sbRequest.toString().getBytes(),sbRequest.toString()
		    	    .getBytes().length, InetAddress.getByName("255.255.255.255"), 1901);
		    
		    socket.send(dp);
		    
		    byte[] buffer = new byte[512];
		    DatagramPacket recvPacket = new DatagramPacket(buffer, buffer.length);
		    
		    // Only the first datagram to arrive is read and parsed.
		    socket.receive(recvPacket);
		    
		    String msg = new String(buffer, 0, recvPacket.getLength());
		    
		    // AuthErrorException and ErrorException raised in this block are mapped to callbacks
		    // below.
		    Gateway gatewayUpdate = MessageFactory.getInstance().parserGateway(recvPacket ,msg);
		    
		    if(!gatewayUpdate.getMacAddress().equals(currentGateway.getMacAddress())){
		    	//没有更新到data,找不到mac地址, TODO: add exception handling
		    }
		    // With a null callback, both results and errors are discarded.
		    if(callback != null) {
			callback.onSuccess(gatewayUpdate);
		    }
		}
		catch (IOException e) {
		    logger.error("Error occurs. gateway.", e);
		    if(callback != null)
			callback.onError();
		    return;
		}
		catch(AuthErrorException e){
			// The MAC from the auth-error event is what onAuthError receives.
			String macAddr = e.getAuthErrorEvent().getMacAddress();
			if(!currentGateway.getMacAddress().equals(macAddr)){
				// TODO: add exception handling
			}
			if(callback != null)
				callback.onAuthError(macAddr);
			return;
		}
		catch(ErrorException e){
			if(callback != null)
				callback.onError();
			return;
		}
		finally {
		    // Runs on every path, including the returns inside the catch blocks, so port 19883 is
		    // freed.
		    if(socket != null)
			socket.close();
		}
    }
    
    @Override
    public String getSystemID(String ipAddress, String password) throws IOException, JSONException {
	
	if(ipAddress == null)
	    throw new NullPointerException("argument ipAddress can not be null");
	// An empty address also throws NullPointerException, not IllegalArgumentException.
	if(ipAddress.length() <= 0)
	    throw new NullPointerException("argument ipAddress can not be empty");
	
	String requestUrl = String.format(GET_SI, ipAddress, URLEncoder.encode((password == null) ? "": password, "UTF-8"));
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
	if("{XC_SUC}".equals(header)) {
	    String jsonValue = content.substring(8);
	    JSONTokener tokener = new JSONTokener(jsonValue);
	    JSONObject jsonObj = new JSONObject(tokener);
	    // A missing SID gives an empty string; a present one is returned uppercased.
	    String sid = null;
	    if(jsonObj.has("SID"))
		sid = (String)jsonObj.get("SID");
	    
	    if(sid != null)
		sid = sid.toUpperCase();
	    else
		sid = "";
	    return sid;
	}
	else if("{XC_AUT}".equals(header)) {
	    throw new GatewayAuthException();
	}
	else {
	    throw new GatewayExecutionException("request execution fail: " + content);
        }
    }
    
    @Override
    public boolean setSystemID(String ipAddress, String password, String sid) 
    throws IOException, JSONException {
	
	// sid is inserted as given, without URL encoding; only the password is encoded.
	String strUrl = String.format(SET_SI, ipAddress, sid, URLEncoder.encode((password == null) ? "": password, "UTF-8"));
	URL url = new URL(strUrl);
	HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
	BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	String content;
	try {
	    // Only the first line of the body is read; it must start with the marker.
	    content = br.readLine();
	} finally {
	    br.close();
	}
	// an empty body has no first line
	if(content == null || content.length() < 8)
	    throw new GatewayExecutionException("Server response format error: " + content);
	String header = content.substring(0, 8);
	if("{XC_SUC}".equals(header)) {
	    return true;
	}
	else if("{XC_AUT}".equals(header)) {
	    throw new GatewayAuthException();
	}
	else {
	    throw new GatewayExecutionException("request execution fail: " + content);
        }
    }

	@Override
	public String getKoppFreq(String ipAddress, String password) throws IOException, JSONException {
		String strUrl = String.format(GET_SI, ipAddress, URLEncoder.encode((password == null) ? "": password, "UTF-8"));
		// doHttpRequest returns null when nothing follows the success marker, hence the null
		// check.
		JSONObject json = doHttpRequest(strUrl);
		
		// A missing KFS field gives an empty string.
		if(json != null && json.has("KFS"))
		    return json.getString("KFS");
	    else
	    	return "";
	}

	@Override
	public void setKoppFreq(String ipAddress, String password, String freq) throws IOException, JSONException {
		String strUrl = String.format(FNC_SET_SV, ipAddress, "KFS", freq, URLEncoder.encode((password == null) ? "": password, "UTF-8"));
		// The returned JSON is ignored; failures arrive only as exceptions.
		doHttpRequest(strUrl);
	}
	
	/**
	 * Shared by both Kopp methods. It returns the JSON after the success marker, or null when the
	 * body holds only the marker.
	 */
	private JSONObject doHttpRequest(String requestUrl) throws IOException, JSONException {
		InputStream is = null;
		try
		{
			URL url = new URL(requestUrl);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
			urlConn.setConnectTimeout(2000);
			urlConn.setReadTimeout(2000);
			
			is = urlConn.getInputStream();
			
			byte[] buffer = new byte[512];
			int c = -1;
			StringBuilder sb = new StringBuilder();
			
			while((c = is.read(buffer)) != -1) {
			    sb.append(new String(buffer, 0, c));
			}
			String content = sb.toString();
	
			if(content.length() < 8)
			    throw new GatewayExecutionException("Server response format error: " + content);
			String header = content.substring(0, 8);
			if("{XC_SUC}".equals(header)) {
			    String jsonValue = content.substring(8);
			    
			    // An empty remainder gives null instead of a JSON parse error.
			    if(jsonValue.length() > 0) {
				JSONTokener tokener = new JSONTokener(jsonValue);
				JSONObject jsonObj = new JSONObject(tokener);
				return jsonObj;
			    }
			    else {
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
		finally
		{
			// is stays null when the connection failed before the stream was obtained.
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
