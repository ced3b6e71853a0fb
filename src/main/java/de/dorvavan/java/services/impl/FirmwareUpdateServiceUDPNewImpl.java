package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.message.Gateway;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Flashes a gateway that waits in its bootloader: first the gateway part of the file as "FWU"
 * packets, then, when the header lists one, the "rf" part as "RFU" packets, then shuts down.
 * Errors end the update without a shutdown event.
 */
public class FirmwareUpdateServiceUDPNewImpl extends FirmwareUpdateServiceUDPImpl {

	private boolean sendRfPart;

	/**
	 * A bootloader gateway has no firmware version yet, so the f3 version check of startPushing
	 * is not made; f3Hack sends every packet by broadcast.
	 */
	public void startService(File firmware, Gateway gateway, final FWUpdateServiceListener listener, final boolean f3Hack) {
		try {
			// The file is read before any listener or socket is set up, so a bad file fails
			// without a start event.
			sendRfPart = listsRfPart(firmware);
		} catch (FileNotFoundException e) {
			fireError(listener, FWUpdateErrorEvent.FWUpdateErrorReason.FILE_NOT_FOUND);
			return;
		} catch (IOException e) {
			fireError(listener, FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR);
			return;
		}

		// Parsed once here and reused for the RFU pass.
		final byte[] macAddr = parserMacAddress(gateway.getMacAddress());
		addFWUpdateServiceListener(new FWUpdateServiceListener() {
			public void onTransferEnd(TransferEndEvent evt) {
				listener.onTransferEnd(evt);
				if (sendRfPart) {
					// Cleared first, so the end of the RFU pass shuts the service down instead of
					// starting another pass.
					sendRfPart = false;
					// The RFU pass reuses the open socket. The command, the packet counter and the
					// retry count are reset before sending again.
					cmd = "RFU";
					lastPacket.set(0);
					retryCounter = 0;
					startSending(macAddr, f3Hack);
				} else {
					shutDown();
				}
			}

			public void onErrorOccurs(FWUpdateErrorEvent evt) {
				// release the socket without a shutdown event
				addFWUpdateServiceListener(null);
				shutDown();
				// The caller hears of the error only after the socket is released.
				listener.onErrorOccurs(evt);
			}

			public void onServiceShutdown(FWUpdateServiceShutdownEvent evt) {
				listener.onServiceShutdown(evt);
			}

			public void onServiceStartup(FWUpdateServiceStartEvent evt) {
				listener.onServiceStartup(evt);
			}

			public void onTransferStart(TransferStartEvent evt) {
				listener.onTransferStart(evt);
			}

			public void onOnePacketTransfered(PacketTransferedEvent evt) {
				listener.onOnePacketTransfered(evt);
			}
		});

		// The absolute path is set as the file name, and its parent directory goes to
		// startService.
		setFWFileName(firmware.getAbsolutePath());
		try {
			startService(firmware.getAbsoluteFile().getParentFile(), gateway);
		} catch (IOException e) {
			fireError(listener, FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR);
			return;
		}
		// Sending starts only after the service started without an error.
		startSending(macAddr, f3Hack);
	}

	private boolean listsRfPart(File firmware) throws IOException {
		RandomAccessFile file = new RandomAccessFile(firmware, "r");
		try {
			String line = file.readLine();
			// Only a first line starting with HEADER@, in any case, lists parts; a file without it
			// has no RF part.
			if (line != null && line.toUpperCase().startsWith("HEADER@")) {
				for (Firmware part : handlerHeader(line)) {
					// Any part whose type starts with "rf" counts.
					if (part.type.startsWith("rf")) {
						return true;
					}
				}
			}
			return false;
		} finally {
			file.close();
		}
	}

	/**
	 * Goes straight to the caller's listener, since the wrapping listener is not yet added, or not
	 * yet serving, when this is called.
	 */
	private void fireError(FWUpdateServiceListener listener, FWUpdateErrorEvent.FWUpdateErrorReason reason) {
		FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
		event.setErrorReason(reason);
		listener.onErrorOccurs(event);
	}
}
