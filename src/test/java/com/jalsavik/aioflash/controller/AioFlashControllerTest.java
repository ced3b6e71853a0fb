/*
 * Drives the recovery tool panel of the main window end to end against a gateway started with
 * startGateway in bootloader mode. The first test fills the panel's fields through onEdt and
 * clicks Start. It then waits, in order, for the gateway to log the FWU image, the RFU image, the
 * elero address call and the search that follows, and checks that Stop ends the search. The second
 * test covers the guards on Start: a disabled button opens no dialog, and an empty firmware path
 * shows an error and leaves the buttons as they were. Both tests reach the panel through
 * openRecoveryTool.
 */
package com.jalsavik.aioflash.controller;

import static harness.Harness.GATEWAY_ADDRESS;
import static harness.Harness.button;
import static harness.Harness.bytes;
import static harness.Harness.click;
import static harness.Harness.closeMessageDialog;
import static harness.Harness.find;
import static harness.Harness.image;
import static harness.Harness.onEdt;
import static harness.Harness.pause;
import static harness.Harness.startGateway;
import static harness.Harness.waitUntil;
import static harness.Harness.window;
import static harness.Harness.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aioflash.AioFlashWindow;
import com.jalsavik.aioflash.RecoveryToolPanel;
import com.jalsavik.aioflash.dialog.FirmwareFlashDlg;

import harness.Harness.StandIn;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AioFlashControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recoveryFlashesAGatewayInBootloaderAndSearchesOn() throws Exception {
		// The MAC given here is the one listed in the CSV below, so the address lookup after
		// flashing finds a row for this gateway.
		try (StandIn gateway = startGateway("--bootloader", "--mac", "02-77-00-00-00-21", "--hwv", "f9")) {
			byte[] gatewayPart = bytes(1300, 1);
			byte[] rfPart = bytes(800, 2);
			// In the header, the last number of each field matches where that part starts after
			// the header line: the gateway part at 0 and the rf part after the 1300 gateway bytes,
			// in the order the parts are written.
			File firmware = write(folder.newFile("combined.hex"),
					"HEADER@fw_f9_290_0@rf_01_12_1300@\n".getBytes(StandardCharsets.US_ASCII), gatewayPart, rfPart);
			File csv = write(folder.newFile("elero.csv"),
					"MAC;NodeID;SerNr\n02-77-00-00-00-21;255;4096\n".getBytes(StandardCharsets.US_ASCII));
			RecoveryToolPanel panel = openRecoveryTool();
			// Fields are found by index, so these lines depend on the order of text fields in the
			// panel: 0 is the gateway firmware, 1 is left empty, and 2 takes the CSV once the
			// checkbox is set.
			onEdt(() -> {
				find(panel, JTextField.class, 0).setText(firmware.getPath());
				find(panel, JTextField.class, 1).setText("");
				find(panel, JComboBox.class, 0).setSelectedItem("F9");
				find(panel, JCheckBox.class, 0).setSelected(true);
				find(panel, JTextField.class, 2).setText(csv.getPath());
				return null;
			});

			click(button(panel, "Start"));

			gateway.await(image("FWU", gatewayPart));
			gateway.await(image("RFU", rfPart));
			// 255 and 4096 from the CSV appear in hex as FF and 1000 in the adr value, so this
			// line shows the row was matched by MAC.
			gateway.await("setERAdr&adr=0000FF001000 -> 200 {XC_SUC}");
			FirmwareFlashDlg dialog = window(FirmwareFlashDlg.class, false);
			// The bars are read only after the dialog has closed, so they hold their final values:
			// 5*100/6 truncates to 83, and 4*100/5 is 80.
			waitUntil("the flash dialog is closed", () -> !dialog.isVisible());
			// 5 of 6 packets of the gateway part, 4 of 5 of the rf part
			assertEquals(83, (int) onEdt(() -> find(dialog, JProgressBar.class, 0).getValue()));
			assertEquals(80, (int) onEdt(() -> find(dialog, JProgressBar.class, 1).getValue()));
			gateway.await("1901 <- 10.77.0.1: GET");
			gateway.await("-> NAME:StandIn | IP:" + GATEWAY_ADDRESS);

			// After Stop, the GET count is taken once the search has settled, then again a second
			// later; equal counts mean no request went out in between.
			click(button(panel, "Stop"));
			waitUntil("the search is stopped", () -> button(panel, "Start").isEnabled());
			pause(500);
			int requests = gateway.count("GET");
			pause(1000);
			assertEquals(requests, gateway.count("GET"));
		}
	}

	@Test
	public void startWithoutFirmwareShowsAnErrorAndStartsNothing() throws Exception {
		RecoveryToolPanel panel = openRecoveryTool();
		onEdt(() -> {
			find(panel, JTextField.class, 0).setText("");
			// as while a search runs
			button(panel, "Start").setEnabled(false);
			return null;
		});
		// A click on the disabled button is given a second; any showing JDialog would mean Start
		// had run anyway.
		click(button(panel, "Start"));
		pause(1000);
		assertFalse("a disabled Start does nothing",
				onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing())));
		onEdt(() -> {
			button(panel, "Start").setEnabled(true);
			return null;
		});

		click(button(panel, "Start"));

		// closeMessageDialog returns the text of the shown message, so the wording is matched
		// exactly.
		assertEquals("Please select the gateway firmware file", closeMessageDialog());
		assertTrue(onEdt(() -> button(panel, "Start").isEnabled()));
		assertFalse(onEdt(() -> button(panel, "Stop").isEnabled()));
	}

	/**
	 * Each test opens the same main window through the controller singleton; the harness check
	 * comes first so the tests do not run without it.
	 */
	private RecoveryToolPanel openRecoveryTool() throws Exception {
		harness.Harness.requireHarness();
		AioFlashController.getInstance().showMainWindow();
		return window(AioFlashWindow.class).getRecoveryToolPanel();
	}
}
