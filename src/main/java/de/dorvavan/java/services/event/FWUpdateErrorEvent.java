/*
 * Event object naming why a firmware update failed through one FWUpdateErrorReason, set after
 * construction. FirmwareUpdateServiceUDPNewImpl uses FILE_NOT_FOUND and IO_ERROR when reading or
 * starting fails.
 */
package de.dorvavan.java.services.event;

import java.util.EventObject;

/**
 * A firmware update failed, for the given reason.
 */
public class FWUpdateErrorEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public enum FWUpdateErrorReason {
		IO_ERROR, NO_NEW_VERSION, FATAL_ERROR, TIMEOUT, AUTH_ERROR, UNKNOWN, FILE_NOT_FOUND
	}

	private FWUpdateErrorReason errorReason;

	public FWUpdateErrorEvent(Object source) {
		super(source);
	}

	public void setErrorReason(FWUpdateErrorReason errorReason) {
		this.errorReason = errorReason;
	}
}
