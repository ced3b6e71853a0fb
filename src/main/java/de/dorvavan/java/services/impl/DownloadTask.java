/*
 * Downloads one URL over HTTP GET to a file as a TimerTask and reports to a single listener: a
 * start event, progress every 10 KB, then completion or a classified error. run streams the body
 * in small reads, counting bytes into sizeDownloaded, and fires the start event after the first
 * chunk with the server's content length. Streams are closed before any error event is sent.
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
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadTask extends TimerTask
{
	private URL url;
	private File file;
	/**
	 * Taken from the response header; -1 when the server sends no length, and passed on unchanged
	 * in the start event.
	 */
	private int contentLength;
	private int sizeDownloaded;
	/**
	 * Progress threshold in bytes: 10 * 1024 = 10240.
	 */
	private final static int SIZE_BLOCK = 10 * 1024;
	private static Log logger = LogFactory.getLog(DownloadTask.class);
	private DownloadTaskListener listener;

	public DownloadTask(URL url) {
		this.url = url;
		// without a file the download goes where the UDP update service looks by default
		this.file = new File(System.getProperty("java.io.tmpdir"), "aio.hex");
	}

	public DownloadTask(URL url, DownloadTaskListener listener) {
		this(url);
		this.listener = listener;
	}

	/**
	 * Chains to the other constructors, then replaces the default temp-dir file.
	 */
	public DownloadTask(URL url, DownloadTaskListener listener, File file) {
		this(url, listener);
		this.file = file;
	}

	/**
	 * Replaces rather than adds: only one listener is held.
	 */
	public void addDownloadTaskListener(DownloadTaskListener listener) {
		this.listener = listener;
	}

	public void run() {
		BufferedInputStream bis = null;
		FileOutputStream fos = null;
		// Reset so that the finish event reports only this run's bytes.
		sizeDownloaded = 0;
		Exception lastException = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// Either 5-second limit raises SocketTimeoutException, which is reported as TIMEOUT.
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			conn.connect();
			int responseCode = conn.getResponseCode();
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				this.contentLength = conn.getContentLength();
				bis = new BufferedInputStream(conn.getInputStream());
				logger.debug("File path is " + this.file.getAbsolutePath());
				fos = new FileOutputStream(this.file);
				byte[] buffer = new byte[512];
				int size;
				boolean isFirst = true;
				int sizeCounter = 0;
				// Reads at most 511 bytes per call, one less than the buffer size.
				while ((size = bis.read(buffer, 0, buffer.length - 1)) != -1) {
					fos.write(buffer, 0, size);
					sizeDownloaded += size;
					sizeCounter += size;
					/*
					 * Fire the event and pass the content size.
					 */
					if (isFirst && listener != null) {
						StartDownloadEvent event = new StartDownloadEvent(this);
						event.setContentLength(contentLength);
						isFirst = false;
						listener.onStartDownload(event);
					}
					// The counter resets to 0 rather than subtracting, so with full 511-byte reads
					// an event fires every 21 reads: 20 reads give 10220, below 10240, and the
					// 21st gives 10731 and fires with the running total.
					if (sizeCounter >= DownloadTask.SIZE_BLOCK
							&& listener != null) {
						DownloadEvent event = new DownloadEvent(this);
						event.setSizeDownloaded(sizeDownloaded);
						sizeCounter = 0;
						listener.onTenKBDownloaded(event);
					}
				}
				// Fired before finally closes the output stream; an empty body gives no start
				// event and a finish size of 0.
				if (listener != null) {
					DownloadFinishedEvent event = new DownloadFinishedEvent(
							this);
					event.setSize(sizeDownloaded);
					listener.onFinishedDownload(event);
				}
				break;
			default:
				// Any status other than 200 becomes an IOException and so is reported as IOError.
				throw new IOException("server return " + responseCode);
			}
		} catch (SocketTimeoutException ste) {
			// Catch order matters: timeouts and refused connections are both IOExceptions and
			// would otherwise fall into the generic branch.
			lastException = ste;
			logger.error("Socket timeout exception", ste);
		} catch (ConnectException e) {
			lastException = e;
			logger.error(
					"ConnectException, remote site conncetion refused.", e);
		} catch (IOException e) {
			lastException = e;
			logger.error("IO Exception", e);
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
		// Runs after finally, so both streams are already closed when the listener hears of the
		// error.
		if (lastException != null) {
			// Fire timeout and IOExceptions
			if (listener != null) {
				DownloadErrorEvent event = new DownloadErrorEvent(this);
				if(lastException instanceof SocketTimeoutException) {
					event.setErrorReason(DownloadErrorEvent.HttpErrorReason.TIMEOUT);
				}
				else if(lastException instanceof ConnectException) {
					event.setErrorReason(DownloadErrorEvent.HttpErrorReason.ConnectionRefused);
				}
				else if(lastException instanceof IOException) {
					event.setErrorReason(DownloadErrorEvent.HttpErrorReason.IOError);
				}
				else {
					event.setErrorReason(DownloadErrorEvent.HttpErrorReason.Others);
				}
				listener.onError(event);
			}
		}
	}

}
