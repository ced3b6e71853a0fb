/*
 * Event object that carries why a download failed as one HttpErrorReason; the reason is null until
 * setErrorReason is called after construction.
 */
package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A download failed, for the given reason.
 */
public class DownloadErrorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public enum HttpErrorReason {
		TIMEOUT, ConnectionRefused, IOError, Others
	}

	private HttpErrorReason errorReason;

	public DownloadErrorEvent(Object source) {
		super(source);
	}

	public void setErrorReason(HttpErrorReason errorReason) {
		this.errorReason = errorReason;
	}
}
