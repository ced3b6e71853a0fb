/*
 * Downloads a firmware image over HTTP GET into a folder as aio.hex, as a Runnable, and reports
 * progress and the outcome to a listener. run resets the byte count and calls downloadFirmware,
 * which streams the body and fires start and 10 KB progress events but lets errors propagate. run
 * then sends a finished event with the file and total size, or maps the caught exception to a
 * DownloadErrorEvent reason.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.event.DownloadErrorEvent;
import de.dorvavan.java.services.event.DownloadEvent;
import de.dorvavan.java.services.event.DownloadFinishedEvent;
import de.dorvavan.java.services.event.StartDownloadEvent;
import de.dorvavan.java.services.listener.DownloadTaskListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.ClientProtocolException;

public class DownloadTaskEx implements Runnable {
	private static Log logger = LogFactory.getLog(DownloadTaskEx.class);
	private final static int SIZE_BLOCK = 10 * 1024;
	private final URL fwUrl;
	private final URL rfUrl;
	/**
	 * Defaults to the JVM temp directory; the file name inside it is fixed.
	 */
	private File folder;
	private int contentLength;
	/**
	 * Added to by downloadFirmware and reset by run, so it counts the bytes of the current run.
	 */
	private int sizeDownloaded;
	private DownloadTaskListener listener;

	public DownloadTaskEx(URL fwUrl, URL rfUrl, DownloadTaskListener listener) {
		this.fwUrl = fwUrl;
		this.rfUrl = rfUrl;
		this.listener = listener;
		this.folder = new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Same as the three-argument form but writes into the given folder instead of the temp
	 * directory.
	 */
	public DownloadTaskEx(URL fwUrl, URL rfUrl, DownloadTaskListener listener,
			File folder) {
		this(fwUrl, rfUrl, listener);
		this.folder = folder;
	}

	/**
	 * Throws on any failure after closing whatever streams were opened, which can leave the file
	 * partly written; the target file is returned only after a 200 response has been copied in
	 * full.
	 */
	private File downloadFirmware(URL url, DownloadTaskListener listener,
			File folder) throws ClientProtocolException, IOException {
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		// An existing aio.hex in the folder is overwritten when the output stream opens.
		File file = new File(folder, "aio.hex");
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			conn.connect();
			int responseCode = conn.getResponseCode();
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				this.contentLength = conn.getContentLength();
				bis = new BufferedInputStream(conn.getInputStream());
				logger.debug("File path is " + file.getAbsolutePath());
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[512];
				int size;
				boolean isFirst = true;
				int sizeCounter = 0;
				// At most 511 bytes per read, one short of the buffer.
				while ((size = bis.read(buffer, 0, buffer.length - 1)) != -1) {
					fos.write(buffer, 0, size);
					this.sizeDownloaded += size;
					sizeCounter += size;
					/*
					 * Fire the event and pass the content size.
					 */
					if (isFirst && listener != null) {
						// Only the first chunk triggers the start event; its message tells the
						// listener which file is being fetched.
						StartDownloadEvent event = new StartDownloadEvent(this);
						event.setMessage("Downloading firmware");
						event.setContentLength(contentLength);
						isFirst = false;
						listener.onStartDownload(event);
					}
					// Reset to 0 after each event, so bytes above 10240 are not carried into the
					// next block.
					if (sizeCounter >= DownloadTaskEx.SIZE_BLOCK
							&& listener != null) {
						DownloadEvent event = new DownloadEvent(this);
						event.setSizeDownloaded(this.sizeDownloaded);
						sizeCounter = 0;
						listener.onTenKBDownloaded(event);
					}
				}
				break;
			default:
				// A non-200 status becomes an IOException, which run reports as IOError.
				throw new IOException("server return " + responseCode);
			}
		} finally {
			// Close the streams, and release the resources.
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					logger.error(
							"Cannot close the inputstream from download task.",
							e);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.error(
							"Cannot close the outputstream from download task",
							e);
				}
			}
		}
		return file;
	}

	public void run() {
		// Reset here because downloadFirmware adds to the field rather than starting from zero.
		this.sizeDownloaded = 0;
		Exception lastException = null;
		try {
			File fwFile = downloadFirmware(this.fwUrl,
					this.listener, this.folder);
			File rfFile = null;
			if (this.listener != null) {
				// Reached only when downloadFirmware returned normally, so the event names a fully
				// written file.
				DownloadFinishedEvent event = new DownloadFinishedEvent(this);
				event.setFwFile(fwFile);
				event.setRfFile(rfFile);
				event.setSize(this.sizeDownloaded);
				this.listener.onFinishedDownload(event);
			}
		} catch (SocketTimeoutException ste) {
			// The specific exceptions are caught before IOException so that each maps to its own
			// reason.
			lastException = ste;
			logger.error("Socket timeout exception", ste);
		} catch (ConnectException e) {
			lastException = e;
			logger.error(
					"ConnectException, remote site conncetion refused.", e);
		} catch (IOException e) {
			lastException = e;
			logger.error("IO Exception", e);
		}
		// Error reporting needs a listener; without one the failure is only logged.
		if (lastException != null) {
			// Fire timeout and IOExceptions
			if (this.listener != null) {
				DownloadErrorEvent event = new DownloadErrorEvent(this);
				if (lastException instanceof SocketTimeoutException) {
					event
							.setErrorReason(DownloadErrorEvent.HttpErrorReason.TIMEOUT);
				} else if (lastException instanceof ConnectException) {
					event
							.setErrorReason(DownloadErrorEvent.HttpErrorReason.ConnectionRefused);
				} else if (lastException instanceof IOException) {
					event
							.setErrorReason(DownloadErrorEvent.HttpErrorReason.IOError);
				} else {
					event
							.setErrorReason(DownloadErrorEvent.HttpErrorReason.Others);
				}
				this.listener.onError(event);
			}

		}
	}

}
