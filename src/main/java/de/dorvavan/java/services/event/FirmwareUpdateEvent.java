package de.dorvavan.java.services.event;

import de.dorvavan.model.FirmwareUpdateInfoList;

import java.util.EventObject;

/**
 * The firmware update site answered; carries the version list it gave, or null.
 */
public class FirmwareUpdateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the site gave no list, so readers must check before use.
	 */
	private FirmwareUpdateInfoList firmwareInfo;

	public FirmwareUpdateEvent(Object source) {
		super(source);
	}

	public void setFirmwareInfo(FirmwareUpdateInfoList firmwareInfo) {
		this.firmwareInfo = firmwareInfo;
	}
}
