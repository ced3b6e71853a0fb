/*
 * Event object for a finished download, carrying its size and the fwFile and rfFile. Each is set
 * through a setter after construction and stays 0 or null until then.
 */
package de.dorvavan.java.services.event;

import java.io.File;
import java.util.EventObject;

/**
 * A download is complete.
 */
public class DownloadFinishedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int size;
	private File fwFile;
	private File rfFile;

	public DownloadFinishedEvent(Object source) {
		super(source);
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setFwFile(File fwFile) {
		this.fwFile = fwFile;
	}

	public void setRfFile(File rfFile) {
		this.rfFile = rfFile;
	}
}
