/*
 * Single callback reporting, with a FirmwareUpdateEvent, that a remote site is available.
 */
package de.dorvavan.java.services.listener;

import de.dorvavan.java.services.event.FirmwareUpdateEvent;

public interface FirmwareUpdateServiceListener {

	public void onRemoteSiteAvailable(FirmwareUpdateEvent evt);
}
