/*
 * Drives the RF flash tab of the main window against a gateway that reports an RF chip id. The
 * first test lists the gateway with Refresh List, selects it and a firmware file, and clicks
 * Start. It then checks that the gateway is put into RF update mode before the RFU image arrives,
 * and that the dialog title carries the chip id. It also checks that Stop takes the gateway out of
 * update mode and enables Start again. The second test shows that Start without a selected gateway
 * gives only an error message.
 */
package com.jalsavik.aioflash.controller;

import static harness.Harness.button;
import static harness.Harness.bytes;
import static harness.Harness.click;
import static harness.Harness.closeMessageDialog;
import static harness.Harness.find;
import static harness.Harness.hasLabel;
import static harness.Harness.image;
import static harness.Harness.onEdt;
import static harness.Harness.startGateway;
import static harness.Harness.waitUntil;
import static harness.Harness.window;
import static harness.Harness.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsavik.aioflash.AioFlashWindow;
import com.jalsavik.aioflash.RfFlashToolPanel;
import com.jalsavik.aioflash.dialog.RfFirmwareFlashDlg;

import harness.Harness.StandIn;

import java.io.File;

import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RfFlashToolControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startFlashesTheRfChipOnceItReportsItsBootloader() throws Exception {
		// The chip id given here is the one the dialog title is expected to show once flashing
		// starts.
		try (StandIn gateway = startGateway("--mac", "02-77-00-00-00-31", "--rf-chip-id", "C0FFEE01")) {
			byte[] firmware = bytes(700, 3);
			File file = write(folder.newFile("rfchip.hex"), firmware);
			RfFlashToolPanel panel = openRfFlashTool();
			click(button(panel, "Refresh List"));
			JList<?> list = find(panel, JList.class, 0);
			// The list fills in after Refresh List returns, so the test waits until it holds
			// exactly this one gateway before selecting index 0.
			waitUntil("the gateway is listed", () -> list.getModel().getSize() == 1);
			onEdt(() -> {
				list.setSelectedIndex(0);
				find(panel, JTextField.class, 0).setText(file.getPath());
				return null;
			});
			// The selected gateway's MAC shown as a label confirms that the selection reached the
			// panel before Start.
			assertTrue(onEdt(() -> hasLabel(panel, "02-77-00-00-00-31")));

			click(button(panel, "Start"));

			// data=1 must be acknowledged before the image is awaited; the RFU packets only follow
			// once the chip has reported its bootloader.
			gateway.await("rfUpdate&data=1 -> 200 {XC_SUC}");
			gateway.await(image("RFU", firmware));
			RfFirmwareFlashDlg dialog = window(RfFirmwareFlashDlg.class, false);
			waitUntil("the RF flash dialog is closed", () -> !dialog.isVisible());
			assertTrue(onEdt(() -> hasLabel(dialog, "Flash RF Chip With Info: C0FFEE01")));
			// 3 of 4 packets: the end packet is answered with 0xFFFF
			assertEquals(75, (int) onEdt(() -> find(dialog, JProgressBar.class, 0).getValue()));

			click(button(panel, "Stop"));
			// Stop sends data=0 to the gateway, and Start is enabled again only after that.
			gateway.await("rfUpdate&data=0 -> 200 {XC_SUC}");
			waitUntil("the tool is ready again", () -> button(panel, "Start").isEnabled());
		}
	}

	@Test
	public void startWithoutASelectedGatewayShowsAnError() throws Exception {
		File file = write(folder.newFile("rfchip.hex"), bytes(10, 4));
		RfFlashToolPanel panel = openRfFlashTool();
		onEdt(() -> {
			find(panel, JList.class, 0).clearSelection();
			find(panel, JTextField.class, 0).setText(file.getPath());
			return null;
		});

		click(button(panel, "Start"));

		// The assertion matches the message text exactly as shown, so the two change together.
		assertEquals("Please select the gatway", closeMessageDialog());
		// Stop stays disabled, because nothing was started.
		assertFalse(onEdt(() -> button(panel, "Stop").isEnabled()));
	}

	private RfFlashToolPanel openRfFlashTool() throws Exception {
		harness.Harness.requireHarness();
		AioFlashController.getInstance().showMainWindow();
		AioFlashWindow window = window(AioFlashWindow.class);
		onEdt(() -> {
			// Tab index 1 holds the RF flash tool, so it is selected before the panel is used.
			find(window, JTabbedPane.class, 0).setSelectedIndex(1);
			return null;
		});
		return window.getRfFlashToolPanel();
	}
}
