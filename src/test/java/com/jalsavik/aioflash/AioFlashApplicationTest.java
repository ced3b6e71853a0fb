/*
 * Checks that starting the application opens a window with the Recovery Tool and RF Flash Tool
 * tabs. It also checks that the four file paths stored in the controller's user preferences appear
 * in the matching text fields. The preferences are written and flushed before main runs, so they
 * are stored before the controller starts.
 */
package com.jalsavik.aioflash;

import static harness.Harness.find;
import static harness.Harness.onEdt;
import static harness.Harness.requireHarness;
import static harness.Harness.waitUntil;
import static harness.Harness.window;
import static org.junit.Assert.assertEquals;

import com.jalsavik.aioflash.controller.AioFlashController;

import java.util.prefs.Preferences;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

public class AioFlashApplicationTest {

	@Test
	public void startOpensBothTabsWithThePathsChosenLastTime() throws Exception {
		requireHarness();
		Preferences preferences = Preferences.userNodeForPackage(AioFlashController.class);
		preferences.put("firmware_file_path", "/data/gateway.hex");
		preferences.put("rf_firmware_file_path", "/data/rf.hex");
		preferences.put("elero_addr_csv_file_path", "/data/elero.csv");
		preferences.put("rf_flash_firmware_file_path", "/data/rfchip.hex");
		preferences.flush();

		AioFlashApplication.main(new String[0]);

		AioFlashWindow window = window(AioFlashWindow.class);
		// Tab titles are read through onEdt, on the Swing event thread.
		JTabbedPane tabs = find(window, JTabbedPane.class, 0);
		assertEquals("Recovery Tool", onEdt(() -> tabs.getTitleAt(0)));
		assertEquals("RF Flash Tool", onEdt(() -> tabs.getTitleAt(1)));
		RecoveryToolPanel recovery = window.getRecoveryToolPanel();
		// The fields may be filled after the window appears, so the test waits for the third field
		// before it reads the first two directly.
		waitUntil("the paths are shown", () -> "/data/elero.csv".equals(find(recovery, JTextField.class, 2).getText()));
		assertEquals("/data/gateway.hex", onEdt(() -> find(recovery, JTextField.class, 0).getText()));
		assertEquals("/data/rf.hex", onEdt(() -> find(recovery, JTextField.class, 1).getText()));
		waitUntil("the RF chip firmware is shown",
				() -> "/data/rfchip.hex".equals(find(window.getRfFlashToolPanel(), JTextField.class, 0).getText()));
	}
}
