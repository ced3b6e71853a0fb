package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A firmware update service was shut down.
 */
public class FWUpdateServiceShutdownEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only the source; it says nothing about why the service stopped.
	 */
	public FWUpdateServiceShutdownEvent(Object source) {
		super(source);
	}
}
