/*
 * Event object for the start of a download, carrying the content length and a message text, both
 * set through setters after construction.
 */
package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * The first bytes of a download arrived.
 */
public class StartDownloadEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int contentLength;
	private String message;

	public StartDownloadEvent(Object source) {
		super(source);
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
