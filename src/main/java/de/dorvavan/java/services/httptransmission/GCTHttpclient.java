/*
 * Sends HTTP GET requests bound to a chosen local address, with or without a Basic Authorization
 * header, and returns the response body. Both public methods go through execute, which sets a 3000
 * ms connect and socket timeout, creates a new client for the request and closes it afterwards.
 */
package de.dorvavan.java.services.httptransmission;

import de.dorvavan.java.util.Util;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP GET to a gateway, sent from the local address of the interface the gateway was found on.
 */
public class GCTHttpclient {

	private static final int TIMEOUT = 3000;

	public byte[] sendGetRequest(String url, InetAddress localAddress) throws IOException {
		return execute(new HttpGet(url), localAddress);
	}

	public byte[] sendGetRequestWithAuth(String url, InetAddress localAddress, String user, String password) throws IOException {
		HttpGet request = new HttpGet(url);
		// The header value is "Basic " followed by the base64 of user, a colon and password, as
		// Basic authentication expects.
		request.addHeader("Authorization", "Basic " + Util.base64Encode(user + ":" + password));
		return execute(request, localAddress);
	}

	/**
	 * Returns the body of a 2xx answer; any other status throws.
	 */
	private byte[] execute(HttpGet request, InetAddress localAddress) throws IOException {
		request.setConfig(RequestConfig.custom().setLocalAddress(localAddress)
				.setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build());
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check, so the entity is consumed even when the
			// call then throws.
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP status " + status + " from " + request.getURI());
			}
			return body;
		} finally {
			// The client lives for one request only; no connection is kept between calls.
			client.close();
		}
	}
}
