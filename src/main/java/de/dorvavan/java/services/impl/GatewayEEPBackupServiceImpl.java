/*
 * Backs up and restores a gateway's EEP data through HTTP command URLs. Each operation runs on its
 * own new thread and reports progress, completion and errors to the listener set through
 * setEEPBackupListener. Backup sends GetEEP and writes the admin password header, then each
 * returned line. Restore reads the file, strips that header, sends every line with SetEEP numbered
 * from 1, then sends ResetGW. The static helpers are shared with the RF backup service, and a
 * listener must be set before starting, because the threads call it without checking.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.GatewayAuthException;
import de.dorvavan.java.services.GatewayEEPBackupService;
import de.dorvavan.java.services.GatewayEEPBackupServiceListener;
import de.dorvavan.java.services.GatewayExecutionException;
import de.dorvavan.java.services.GatewayRFEEPBackupServiceListener;
import de.dorvavan.message.Gateway;
import de.dorvavan.message.Headers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Backs the gateway's EEP data up to a file and restores it from one. The file starts with the
 * admin password line (APWD:) and holds one EEP line per line after it.
 */
public class GatewayEEPBackupServiceImpl implements GatewayEEPBackupService {

	/**
	 * The host, function and URL-encoded password are filled in. The function part can carry extra
	 * parameters, as setLine appends &line= and &data= to it.
	 */
	private static final String COMMAND = "http://%s/command?XC_FNC=%s&XC_PASS=%s";

	private GatewayEEPBackupServiceListener listener;
	private GatewayRFEEPBackupServiceListener rfListener;

	@Override
	public void startBackupEEP(final String hostAddress, final String macAddr, final String adminPassword,
			final File file, Gateway gateway) throws IllegalArgumentException {
		// Argument checks run on the caller's thread, so bad input throws IllegalArgumentException
		// at once instead of reaching the listener.
		checkArguments(hostAddress, file);
		// A gateway without EEPROM backup support is refused before any request is sent.
		if (!gateway.supportedEEPROMBackup())
			throw new IllegalArgumentException("gateway " + macAddr + " does not support the EEP backup");

		new Thread(new Runnable() {
			public void run() {
				try {
					List<String> lines = getLines(hostAddress, "GetEEP", "EEP", adminPassword);
					// The line count is reported before the file is opened, so the listener learns
					// the total even if opening the file then fails.
					listener.onStartBackupEEP(lines.size());
					PrintWriter writer = openWriter(file);
					try {
						// The first line stores the admin password used for this backup; restore
						// reads it back as the password it reports at the end.
						writer.println(Headers.ADMIN_PASSWORD_HEADER + adminPassword);
						for (int i = 0; i < lines.size(); i++) {
							writer.println(lines.get(i));
							// Progress counts from 1: with 3 lines the listener sees 1, 2 and 3.
							listener.onBackupEEPProgress(i + 1, lines.get(i));
						}
					} finally {
						writer.close();
					}
					listener.onBackupEEPFinish();
				} catch (Exception e) {
					// Any failure (network, JSON or file) ends the backup with one error message
					// and no finish call.
					listener.onBackupEEPError(errorMessage("backup", macAddr, e));
				}
			}
		}).start();
	}

	@Override
	public void startRestoreEEP(final String hostAddress, final String macAddr, final String adminPassword,
			final File file, Gateway currentGateway) throws IllegalArgumentException {
		checkArguments(hostAddress, file);

		new Thread(new Runnable() {
			public void run() {
				try {
					// readLines drops empty lines, so the numbers sent below count only non-empty
					// lines.
					List<String> lines = readLines(file);
					// A file without the password header reports an empty password at the end.
					String filePassword = "";
					if (!lines.isEmpty() && lines.get(0).startsWith(Headers.ADMIN_PASSWORD_HEADER)) {
						// The header line is removed before counting, so it is never sent as EEP
						// data. For a first line "APWD:abc" the reported password becomes "abc".
						filePassword = lines.remove(0).substring(Headers.ADMIN_PASSWORD_HEADER.length());
					}
					listener.onStartRestoreEEP(lines.size());
					for (int i = 0; i < lines.size(); i++) {
						// Each line is written with the password given to this call, not with the
						// one stored in the file.
						setLine(hostAddress, "SetEEP", i + 1, lines.get(i), adminPassword);
						listener.onRestoreEEPProgress(i + 1, lines.get(i));
					}
					// ResetGW follows the last line; if the reset fails, the restore goes to the
					// error path even though every line was written.
					sendCommand(hostAddress, "ResetGW", adminPassword);
					listener.onRestoreEEPResetGateway();
					listener.onRestoreEEPFinish();
					// the restored data carries the password of the backup
					listener.onChangeAdminPassword(filePassword);
				} catch (Exception e) {
					listener.onRestoreEEPError(errorMessage("restore", macAddr, e));
				}
			}
		}).start();
	}

	@Override
	public void setEEPBackupListener(GatewayEEPBackupServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public void setRFEEPBackupListener(GatewayRFEEPBackupServiceListener listener) {
		this.rfListener = listener;
	}

	/**
	 * Checks only that hostAddress is non-empty and that file is non-null; whether the file exists
	 * shows up later on the worker thread.
	 */
	static void checkArguments(String hostAddress, File file) {
		if (hostAddress == null || hostAddress.length() <= 0)
			throw new IllegalArgumentException("argument hostAddress can not be null or empty");
		if (file == null)
			throw new IllegalArgumentException("argument file can not be null");
	}

	/**
	 * An auth failure gets a fixed wrong-password text, and any other exception adds its own
	 * message, for example "EEP backup of gateway M failed: " followed by that message.
	 */
	static String errorMessage(String operation, String macAddr, Exception e) {
		if (e instanceof GatewayAuthException)
			return "EEP " + operation + " of gateway " + macAddr + " failed: wrong admin password";
		return "EEP " + operation + " of gateway " + macAddr + " failed: " + e.getMessage();
	}

	/**
	 * Sends GetEEP or GetRFEEP and returns the lines under the given key of the answer.
	 */
	static List<String> getLines(String hostAddress, String function, String key, String password)
			throws IOException, JSONException {
		String content = sendCommand(hostAddress, function, password);
		// The text after {XC_SUC} must be a JSON object whose given key, EEP or RFEEP, holds an
		// array of strings; otherwise a JSONException is thrown.
		JSONArray array = new JSONObject(new JSONTokener(content)).getJSONArray(key);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			lines.add(array.getString(i));
		}
		return lines;
	}

	static void setLine(String hostAddress, String function, int lineNumber, String data, String password)
			throws IOException {
		// The data is URL-encoded as UTF-8, so spaces or an & inside a line stay part of the data
		// parameter.
		sendCommand(hostAddress, function + "&line=" + lineNumber + "&data=" + URLEncoder.encode(data, "UTF-8"),
				password);
	}

	/**
	 * Returns what follows {XC_SUC} in the answer.
	 */
	static String sendCommand(String hostAddress, String function, String password) throws IOException {
		// A null password is sent as an empty XC_PASS value.
		String requestUrl = String.format(COMMAND, hostAddress, function,
				URLEncoder.encode((password == null) ? "" : password, "UTF-8"));
		HttpURLConnection urlConn = (HttpURLConnection) new URL(requestUrl).openConnection();
		// The connection allows 2 s to connect and 4 s for each read; a timeout surfaces as an
		// IOException from getInputStream or read.
		urlConn.setConnectTimeout(2000);
		urlConn.setReadTimeout(4000);

		InputStream is = urlConn.getInputStream();
		StringBuilder sb = new StringBuilder();
		try {
			byte[] buffer = new byte[512];
			int c;
			while ((c = is.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, c));
			}
		} finally {
			is.close();
		}

		String content = sb.toString();
		// The prefix of the answer decides the outcome. {XC_SUC} returns the rest with its 8
		// characters cut off, {XC_AUT} throws GatewayAuthException, and anything else throws
		// GatewayExecutionException.
		if (content.startsWith("{XC_SUC}"))
			return content.substring(8);
		if (content.startsWith("{XC_AUT}"))
			throw new GatewayAuthException();
		throw new GatewayExecutionException("request execution fail: " + content);
	}

	static List<String> readLines(File file) throws IOException {
		// Read as UTF-8 to match openWriter, which writes UTF-8.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		List<String> lines = new ArrayList<String>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are skipped, so they never become EEP writes.
				if (line.length() > 0)
					lines.add(line);
			}
		} finally {
			reader.close();
		}
		return lines;
	}

	static PrintWriter openWriter(File file) throws IOException {
		// An existing file is overwritten, not appended to.
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
	}
}
