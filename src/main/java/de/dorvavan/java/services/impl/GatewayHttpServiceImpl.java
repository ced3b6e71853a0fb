/*
 * Sends commands to a gateway's HTTP command endpoint and reports the outcome as a boolean instead
 * of throwing. The ASL methods pass a fixed function name straight to executeCmd. setLed builds an
 * RGB command, adds the encoded password when there is one, and sends it on a new thread.
 * executeCmd counts a call as successful only when the first response line starts with the success
 * marker; any other answer, timeout or I/O error is logged and gives false.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.GatewayHttpService;
import de.dorvavan.message.Gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GatewayHttpServiceImpl implements GatewayHttpService {
	
	private static Log logger = LogFactory.getLog(GatewayHttpServiceImpl.class);

	@Override
	public boolean enterASL(String ipAddress)
    {
		return executeCmd(ipAddress, "SIAUenterASL");
    }

	@Override
	public boolean resetASL(String ipAddress)
    {
		return executeCmd(ipAddress, "SIAUresetASL");
    }

	@Override
	public boolean setLed(final Gateway.GatewayLedColor color, final Gateway gateway)
	{
		// The request runs off the caller's thread, and executeCmd's result is discarded.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run()
			{
				// The data field is "01" followed by the colour's string value.
				String cmd = "SendSC&type=RGB&data=01" + color.stringValue();
				String userPassword = gateway.getPassword();
				// The password parameter is added only when the gateway has a non-empty password.
				if (userPassword != null && userPassword.length() > 0)
				{
					try {
						cmd += ("&XC_PASS=" + URLEncoder.encode(userPassword, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						// UTF-8 is always there
					}
				}
				String ipAddress = gateway.getIpAddress();
				executeCmd(ipAddress, cmd);
			}
		});
		
		th.start();
		
		// This returns true before the command has even been sent, so it says nothing about
		// whether the gateway accepted it.
		return true;
	}

	private boolean executeCmd(String ipAddress, String cmd)
    {
    	BufferedReader br = null;
    	// cmd is inserted verbatim, so callers must URL-encode any parameter values themselves, as
    	// setLed does for the password.
    	String strUrl = String.format("http://%s/command?XC_FNC=%s", ipAddress, cmd);
        try
        {
        	URL url = new URL(strUrl);
        	HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
        	urlConn.setConnectTimeout(2000);
        	urlConn.setReadTimeout(2000);
        	br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
        	String header = br.readLine();
        	// an empty body has no first line
        	if (header == null || header.length() < 8)
        	{
        		logger.error("Response value is less than 8.");
        		return false;
        	}
        	
        	// Any other marker, the auth marker included, gives false.
        	if("{XC_SUC}".equals(header.substring(0,8)))
        	{
        		return true;
        	}
        	
        	return false;
        }
        catch (IOException e)
        {
        	logger.error("Cannot execute command.", e);
        	return false;
        }
        finally
        {
        	// br stays null when opening the connection or stream failed before the reader was
        	// created.
        	if (br != null)
        	{
        		try
				{
					br.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
        	}
        }
    }
	
	@Override
	public boolean errorASL(String ipAddress){
		return executeCmd(ipAddress, "SIAUerrorASL");
    }

}
