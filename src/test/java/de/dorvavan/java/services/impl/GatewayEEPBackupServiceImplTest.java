package de.dorvavan.java.services.impl;

import static harness.Harness.GATEWAY_ADDRESS;
import static harness.Harness.discoverGateway;
import static harness.Harness.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorvavan.java.services.GatewayEEPBackupService;
import de.dorvavan.java.services.GatewayEEPBackupServiceFactory;
import de.dorvavan.java.services.GatewayEEPBackupServiceListener;
import de.dorvavan.java.services.GatewayRFEEPBackupService;
import de.dorvavan.java.services.GatewayRFEEPBackupServiceFactory;
import de.dorvavan.java.services.GatewayRFEEPBackupServiceListener;
import de.dorvavan.message.Gateway;

import harness.Harness.StandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GatewayEEPBackupServiceImplTest {

	private static final String MAC = "02-77-00-00-00-C1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** the listener calls in order, such as "start 4", "line 1 00:...", "finish", "reset", "error ..." */
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

	/**
	 * Backup and restore callbacks add the same strings, so the queue cannot tell which operation
	 * produced an entry; the test runs one operation at a time and drains its calls before
	 * starting the next.
	 */
	private final GatewayEEPBackupServiceListener listener = new GatewayEEPBackupServiceListener() {
		public void onStartBackupEEP(int total) {
			calls.add("start " + total);
		}

		public void onBackupEEPProgress(int eepLine, String message) {
			calls.add("line " + eepLine + " " + message);
		}

		public void onBackupEEPFinish() {
			calls.add("finish");
		}

		public void onBackupEEPError(String message) {
			calls.add("error " + message);
		}

		public void onStartRestoreEEP(int total) {
			calls.add("start " + total);
		}

		public void onRestoreEEPProgress(int eepLine, String message) {
			calls.add("line " + eepLine + " " + message);
		}

		public void onRestoreEEPResetGateway() {
			calls.add("reset");
		}

		public void onRestoreEEPFinish() {
			calls.add("finish");
		}

		public void onRestoreEEPError(String message) {
			calls.add("error " + message);
		}

		// Records the password restored from the file's APWD line; in the restore below it arrives
		// after "finish".
		public void onChangeAdminPassword(String password) {
			calls.add("password " + password);
		}
	};

	@Test
	public void eepDataIsBackedUpAndRestored() throws Exception {
		try (StandIn gateway = startGateway("--mac", MAC, "--name", "Cellar", "--admin-password", "secret")) {
			// The Gateway found by discovery carries the versions the service checks before a
			// backup, so it is passed to every call below.
			Gateway found = discoverGateway();
			GatewayEEPBackupService service = GatewayEEPBackupServiceFactory.getService();
			service.setEEPBackupListener(listener);
			File file = folder.newFile("gateway.eep");

			// The file gets an APWD line first and then four numbered lines, but "start 4" and the
			// progress calls count only the numbered lines.
			service.startBackupEEP(GATEWAY_ADDRESS, MAC, "secret", file, found);
			assertCalls("start 4", "line 1 00:0277000000C1", "line 2 01:43656C6C6172", "line 3 02:2.8.1",
					"line 4 03:F3", "finish");
			assertEquals(Arrays.asList("APWD:secret", "00:0277000000C1", "01:43656C6C6172", "02:2.8.1", "03:F3"),
					Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));

			Files.write(file.toPath(), Arrays.asList("APWD:newpw", "00:0277000000C1", "01:4861", "02:2.8.1", "03:F3"),
					StandardCharsets.UTF_8);
			service.startRestoreEEP(GATEWAY_ADDRESS, MAC, "secret", file, found);
			assertCalls("start 4", "line 1 00:0277000000C1", "line 2 01:4861", "line 3", "line 4", "reset", "finish",
					"password newpw");
			// The restore authenticates with the password given to startRestoreEEP, not the one in
			// the file, and the colon of the line is sent URL-encoded as %3A.
			gateway.await("XC_FNC=SetEEP&line=2&data=01%3A4861&XC_PASS=secret -> 200 {XC_SUC}");
			// This line is found only if it was printed after the SetEEP line above, since await
			// moves past each line it matches.
			gateway.await("XC_FNC=ResetGW&XC_PASS=secret -> 200 {XC_SUC}");

			// The same service and listener are reused; a wrong password gives a single error call
			// naming the MAC, and no start call.
			service.startBackupEEP(GATEWAY_ADDRESS, MAC, "wrong", file, found);
			assertCalls("error EEP backup of gateway " + MAC + " failed: wrong admin password");
		}
	}

	@Test
	public void rfEepDataIsBackedUpAndRestored() throws Exception {
		try (StandIn gateway = startGateway("--mac", MAC, "--rf-chip-id", "0A1B2C3D", "--admin-password", "secret")) {
			GatewayRFEEPBackupService service = GatewayRFEEPBackupServiceFactory.getService();
			// A local queue for the RF listener, polled directly rather than through assertCalls,
			// so each call must match in full.
			final BlockingQueue<String> rfCalls = new LinkedBlockingQueue<String>();
			service.setListener(new GatewayRFEEPBackupServiceListener() {
				public void onStartBackupRFEEP(int total) {
					rfCalls.add("start " + total);
				}

				public void onBackupRFEEPProgress(int rfeepLine, String message) {
					rfCalls.add("line " + rfeepLine + " " + message);
				}

				public void onBackupRFEEPFinish() {
					rfCalls.add("finish");
				}

				public void onBackupRFEEPError(String message) {
					rfCalls.add("error " + message);
				}

				public void onStartRestoreRFEEP(int total) {
					rfCalls.add("start " + total);
				}

				public void onRestoreRFEEPProgress(int rfeepLine, String message) {
					rfCalls.add("line " + rfeepLine + " " + message);
				}

				public void onRestoreRFEEPResetGateway() {
					rfCalls.add("reset");
				}

				public void onRestoreRFEEPFinish() {
					rfCalls.add("finish");
				}

				public void onRestoreRFEEPError(String message) {
					rfCalls.add("error " + message);
				}
			});
			File file = folder.newFile("rf.eep");

			// Unlike the EEP service, the RF service takes no discovered Gateway.
			service.startBackupEEP(GATEWAY_ADDRESS, MAC, "secret", file);
			assertEquals("start 2", rfCalls.poll(10, TimeUnit.SECONDS));
			assertEquals("line 1 00:0A1B2C3D", rfCalls.poll(10, TimeUnit.SECONDS));
			assertEquals("line 2 01:01", rfCalls.poll(10, TimeUnit.SECONDS));
			assertEquals("finish", rfCalls.poll(10, TimeUnit.SECONDS));
			// The RF backup file has no APWD line, only the two numbered lines.
			assertEquals(Arrays.asList("00:0A1B2C3D", "01:01"), Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));

			// The file is restored as it was backed up, so the same two lines are sent back,
			// followed by a reset.
			service.startRestoreEEP(GATEWAY_ADDRESS, MAC, "secret", file);
			for (String call : new String[] { "start 2", "line 1 00:0A1B2C3D", "line 2 01:01", "reset", "finish" }) {
				assertEquals(call, rfCalls.poll(10, TimeUnit.SECONDS));
			}
			gateway.await("XC_FNC=SetRFEEP&line=2&data=01%3A01&XC_PASS=secret -> 200 {XC_SUC}");
		}
	}

	@Test
	public void aBackupNeedsAHostAFileAndAGatewayThatSupportsIt() {
		GatewayEEPBackupService service = GatewayEEPBackupServiceFactory.getService();
		Gateway f4 = new Gateway();
		f4.setHwv("f4");
		f4.setFWVersion("2.8.1");
		for (Object[] arguments : new Object[][] { { "", new File("a.eep"), f4 }, { GATEWAY_ADDRESS, null, f4 },
				{ GATEWAY_ADDRESS, new File("a.eep"), f4 } }) {
			try {
				service.startBackupEEP((String) arguments[0], MAC, "secret", (File) arguments[1], (Gateway) arguments[2]);
				// fail throws an AssertionError, which the catch below does not take, so a call
				// that returns normally fails the test.
				fail("refused: " + Arrays.toString(arguments));
			} catch (IllegalArgumentException e) {
				// refused before anything is sent
			}
		}
	}

	/**
	 * Takes one queued call per expected string and checks only that the call starts with that
	 * string; a call missing for 10 seconds fails as "but got null".
	 */
	private void assertCalls(String... expected) throws InterruptedException {
		for (String call : expected) {
			String next = calls.poll(10, TimeUnit.SECONDS);
			assertTrue("expected " + call + " but got " + next, next != null && next.startsWith(call));
		}
	}
}
