/*
 * Links a Swing panel to gateway discovery and to flashing firmware onto a gateway's RF chip,
 * through one lazily created shared instance. The chosen firmware path is kept in user
 * Preferences, so setView can fill it into the panel. searchGateway registers a discovery listener
 * and sends a query, and found or updated gateways are passed on to the view. startService checks
 * the path, the file and the gateway, then activates the RF flash service with this controller as
 * its listener. When the chip reports it is in its bootloader, a progress dialog opens and the
 * file is pushed over a UDP firmware update service, while the flashing flag allows one flash at a
 * time.
 */
package com.jalsavik.aioflash.controller;

import com.jalsavik.aioflash.RfFlashToolPanel;
import com.jalsavik.aioflash.dialog.RfFirmwareFlashDlg;

import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.GatewayRfFlashServiceFactory;
import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPCMDImpl;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.java.services.listener.GatewayRfFlashServiceListener;
import de.dorvavan.message.Gateway;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class RfFlashToolController implements
		GatewayRfFlashServiceListener  {

	private Logger logger = Logger.getLogger(RfFlashToolController.class);
	/**
	 * Preferences key for the last chosen firmware path, in the user node of this class's package.
	 */
	private static final String RF_FIRMWARE_PATH = "rf_flash_firmware_file_path";

	/**
	 * Built on the first getInstance call and returned on every later one.
	 */
	private static RfFlashToolController controller;

	/**
	 * Needed before searchGateway, which clears it without a null check; also the parent of error
	 * messages and the root whose Frame owns the flash dialog.
	 */
	private RfFlashToolPanel view;

	/**
	 * Created on the first flash and reused afterwards; closing it only hides it.
	 */
	private RfFirmwareFlashDlg rfFirmwareFlashDlg;

	private GatewayDiscoveryListener gatewayDiscoveryListener = new MyGatewayDiscoveryListener();

	/**
	 * Full path read by startFlashRFFirmware, so startService must store it before the chip jumps
	 * to its bootloader; empty when nothing was ever stored.
	 */
	private String currentRFFirmware;

	private Gateway currentGateway;

	/**
	 * True from the moment onRfChipJumpToBootloader claims a flash until the transfer ends or
	 * reports an error.
	 */
	private AtomicBoolean flashing;

	private RfFlashToolController() {
		Preferences pref = Preferences
				.userNodeForPackage(RfFlashToolController.class);
		// Falls back to an empty path when no value has been stored yet.
		currentRFFirmware = pref.get(RF_FIRMWARE_PATH, "");
		flashing = new AtomicBoolean(false);
	}

	public final static RfFlashToolController getInstance() {
		if (controller == null)
			controller = new RfFlashToolController();
		return controller;
	}

	public void setView(RfFlashToolPanel view) {
		if (view == null)
			throw new NullPointerException("argument view is null");

		this.view = view;
		// Shows the remembered path, so the field holds the last-used file.
		view.setrffirmwareFile(currentRFFirmware);
	}

	public void onSelectRFChipFirmware(String rfFirmwareFile) {
		currentRFFirmware = rfFirmwareFile;
		Preferences pref = Preferences
				.userNodeForPackage(RfFlashToolController.class);
		// flush writes the value now; if that fails it is only logged, and the field still holds
		// the new path for this session.
		pref.put(RF_FIRMWARE_PATH, rfFirmwareFile);
		try {
			pref.flush();
		} catch (BackingStoreException e) {
			logger.error("can not store firmware file path to preference", e);
		}
	}

	public void searchGateway() throws IOException {
		view.clearGateway();
		GatewayDiscoveryServiceFactory.getService().addListener(
				gatewayDiscoveryListener);
		GatewayDiscoveryServiceFactory.getService().clearMacList();
		GatewayDiscoveryServiceFactory.getService().sendGetMessage();
	}

	/**
	 * Stops at the first failed check, shows its message and returns false; the order is empty
	 * path, missing file, no gateway. The path and gateway are saved before activation because the
	 * later flash reads both fields.
	 */
	public boolean startService(String rffirmwarePath, Gateway gateway)
			throws IOException {
		if (rffirmwarePath == null || rffirmwarePath.length() <= 0) {
			JOptionPane.showMessageDialog(view,
					"Please select the rf firmware file", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		} else {
			File file = new File(rffirmwarePath);
			if (!file.exists()) {
				JOptionPane.showMessageDialog(view,
						"RF firmware file does not exist", "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (gateway == null) {
				JOptionPane.showMessageDialog(view,
						"Please select the gatway", "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				onSelectRFChipFirmware(rffirmwarePath);
				this.currentGateway = gateway;
				GatewayRfFlashServiceFactory.getService().activateService(
						gateway, this);
				return true;
			}
		}
	}

	/**
	 * Leaves the flashing flag and the dialog as they are.
	 */
	public void stopService() throws IOException {
		GatewayRfFlashServiceFactory.getService().deactivateService();
	}

	/**
	 * The flag is checked and set at once, before the flash begins, so of two calls arriving at the
	 * same time only one flashes, and a transfer that ends at once clears it.
	 */
	public void onRfChipJumpToBootloader(String chipInfo) {
		if (!flashing.compareAndSet(false, true)) {
			return;
		}
		showFirmwareFlashDlg(chipInfo);
		startFlashRFFirmware();
	}

	public void showFirmwareFlashDlg(final String chipInfo) {
		// Waits until the dialog is there: the flash that follows reports its progress to it.
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					try {
						// The owner is the view's root, cast to Frame, so the view must sit inside
						// a Frame.
						if (rfFirmwareFlashDlg == null) {
							rfFirmwareFlashDlg = new RfFirmwareFlashDlg(
									(Frame) SwingUtilities
											.getRoot(RfFlashToolController.this.view));
						}

						// Resets to 0 because the dialog is reused from the previous flash.
						rfFirmwareFlashDlg.setFlashRFChipFirmwareProgress(0);
						rfFirmwareFlashDlg.setRfChipID(chipInfo);
						rfFirmwareFlashDlg.setVisible(true);
						// Centred on every show, after it becomes visible.
						rfFirmwareFlashDlg.setCenter();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeRfFirmwareFlashDlg() {
		// Queued rather than awaited, so the calling listener clears the flag without waiting for
		// the event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					if (rfFirmwareFlashDlg != null) {
						rfFirmwareFlashDlg.setVisible(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void startFlashRFFirmware() {
		// A new service is created for each flash, so no state carries over between flashes.
		final FirmwareUpdateServiceUDPCMDImpl service = new FirmwareUpdateServiceUDPCMDImpl(
				"RFU");
		final FWUpdateServiceListener listener = new FWUpdateServiceListener() {

			// Both counters start at 0 in each new listener; packageCount comes from the
			// transfer-start event.
			private int packageCount;
			private int currentCount;

			@Override
			public void onTransferStart(TransferStartEvent event) {
				packageCount = event.getNumberOfPackets();
			};

			@Override
			public void onTransferEnd(TransferEndEvent event) {
				service.addFWUpdateServiceListener(null);
				service.shutDown();
				// wait a limited number of attempts for the gateway to come back
				int retry = 5;
				while (retry > 0) {
					if (currentGateway.isReachable()) {
						break;
					}
					retry--;
				}
				closeRfFirmwareFlashDlg();
				// Cleared last, so a new flash can only start after this one has fully ended.
				flashing.set(false);
			}

			@Override
			public void onServiceStartup(FWUpdateServiceStartEvent event) {
			}

			@Override
			public void onServiceShutdown(FWUpdateServiceShutdownEvent event) {
			}

			@Override
			public void onOnePacketTransfered(PacketTransferedEvent event) {
				// Multiplying before dividing keeps integer division from dropping to 0; with 200
				// packets, the 50th gives (50*100)/200 = 25.
				currentCount++;
				rfFirmwareFlashDlg
						.setFlashRFChipFirmwareProgress((currentCount * 100)
								/ packageCount);
			}

			@Override
			public void onErrorOccurs(FWUpdateErrorEvent event) {
				// The message is modal, so this callback waits until the user dismisses it before
				// the dialog closes and the flag clears.
				JOptionPane.showMessageDialog(rfFirmwareFlashDlg,
						"RF Firmware updated error.", "Error",
						JOptionPane.ERROR_MESSAGE);
				closeRfFirmwareFlashDlg();
				flashing.set(false);
			}
		};
		try {
			String path = currentRFFirmware;
			File file = new File(path);
			
			// Registered before the service starts, so the transfer-start event that sets
			// packageCount reaches it.
			service.addFWUpdateServiceListener(listener);
			// The file name and its parent directory are passed separately to the service.
			service.setFWFileName(file.getName());
			service.startService(file.getParentFile(), currentGateway);
			service.startPushing();

		} catch (IOException e) {
			e.printStackTrace();
			// reported as a failed transfer: the dialog closes and a later flash may start
			FWUpdateErrorEvent event = new FWUpdateErrorEvent(service);
			event.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR);
			listener.onErrorOccurs(event);
		}
	}

	/**
	 * Passes found and updated gateways to the view and ignores auth and gateway errors.
	 */
	private class MyGatewayDiscoveryListener implements
			GatewayDiscoveryListener {

		@Override
		public void onAuthError(AuthErrorEvent event) {
		}

		@Override
		public void onError(GatewayErrorEvent event) {
		}

		@Override
		public void onGatewayFound(GatewayDiscoveryEvent event) {
			// Events that arrive while no view is set are dropped.
			if (view != null) {
				Gateway gateway = event.getGateway();
				view.onGatewayFound(gateway);
			}
		}

		@Override
		public void onGatewayUpdate(GatewayDiscoveryEvent event) {
			if (view != null) {
				Gateway gateway = event.getGateway();
				view.onGatewayUpdate(gateway);
			}
		}

	}
}
