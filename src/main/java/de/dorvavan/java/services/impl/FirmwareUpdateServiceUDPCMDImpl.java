package de.dorvavan.java.services.impl;

import de.dorvavan.message.Gateway;

import java.io.File;
import java.io.IOException;

/**
 * UDP firmware update whose packets carry another command than "FWU", such as "RFU" for the RF
 * chip. The file is the name given to setFWFileName in the directory given to startService.
 */
public class FirmwareUpdateServiceUDPCMDImpl extends FirmwareUpdateServiceUDPImpl {

	private String fileName;

	public FirmwareUpdateServiceUDPCMDImpl(String cmd) {
		super(cmd);
	}

	/**
	 * Only the bare name is stored here; it gets its directory in startService.
	 */
	@Override
	public void setFWFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public int startService(File directory, Gateway gateway) throws IOException {
		// setFWFileName must come first: a null name makes new File throw NullPointerException.
		super.setFWFileName(new File(directory, fileName).getPath());
		return super.startService(directory, gateway);
	}
}
