package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A firmware update service started serving a directory on a port.
 */
public class FWUpdateServiceStartEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private String directory;
	/**
	 * The port stays 0 and the directory null until their setters run.
	 */
	private int port;

	public FWUpdateServiceStartEvent(Object source) {
		super(source);
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
