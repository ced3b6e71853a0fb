/*
 * Event object for download progress; the downloaded size stays 0 until setSizeDownloaded is
 * called.
 */
package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * Another 10 KB of a download arrived.
 */
public class DownloadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int sizeDownloaded;

	public DownloadEvent(Object source) {
		super(source);
	}

	public void setSizeDownloaded(int sizeDownloaded) {
		this.sizeDownloaded = sizeDownloaded;
	}
}
