/*
 * Runs the UDP firmware updates against a discovered gateway. With the right admin password, the
 * jump message puts the gateway into its bootloader and the firmware is pushed as FWU packets. A
 * wrong password gives an error and no packets. An RFU service sends only the rf part of a
 * combined file. A missing file reports an error without a shutdown. Each test checks the gateway
 * log and the events recorded in one UpdateEvents.
 */
package de.dorvavan.java.services.impl;

import static harness.Harness.bytes;
import static harness.Harness.discoverGateway;
import static harness.Harness.image;
import static harness.Harness.startGateway;
import static harness.Harness.write;
import static org.junit.Assert.assertEquals;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.FirmwareUpdateServiceFactory;
import de.dorvavan.message.Gateway;

import harness.Harness.StandIn;
import harness.Harness.UpdateEvents;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareUpdateServiceUDPImplTest {

	private static final String MAC = "02-77-00-00-00-A1";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit creates a new instance for each test, so every test starts with its own event record.
	 */
	private final UpdateEvents events = new UpdateEvents();

	@Test
	public void theJumpMessageIsFollowedByAcknowledgedPackets() throws Exception {
		try (StandIn gateway = startGateway("--mac", MAC, "--admin-password", "secret")) {
			Gateway found = discoverGateway();
			// The password must match the one the gateway was started with, or the jump is
			// refused.
			found.setAdminPassword("secret");
			byte[] firmware = bytes(600, 5);
			File file = write(folder.newFile("gateway.bin"), firmware);

			FirmwareUpdateService service = FirmwareUpdateServiceFactory.getService();
			service.addFWUpdateServiceListener(events);
			service.setFWFileName(file.getAbsolutePath());
			// The file's folder and the found gateway are passed in before sendJumpMessage, which
			// starts the update.
			service.startService(file.getParentFile(), found);
			service.sendJumpMessage();

			gateway.await("UPD:10.77.0.1/80: entering the bootloader");
			gateway.await(image("FWU", firmware));
			events.assertNext("start 4", "packet", "packet", "packet", "end");
			service.shutDown();
			events.assertNext("shutdown");
		}
	}

	@Test
	public void noFirmwareIsSentWhenTheGatewayRefusesToJump() throws Exception {
		try (StandIn gateway = startGateway("--mac", MAC, "--admin-password", "secret")) {
			Gateway found = discoverGateway();
			// A password other than the gateway's, which makes it refuse the jump.
			found.setAdminPassword("wrong");
			File file = write(folder.newFile("gateway.bin"), bytes(600, 5));

			FirmwareUpdateService service = FirmwareUpdateServiceFactory.getService();
			service.addFWUpdateServiceListener(events);
			service.setFWFileName(file.getAbsolutePath());
			service.startService(file.getParentFile(), found);
			service.sendJumpMessage();

			gateway.await("AUT " + MAC);
			events.assertNext("error");
			service.shutDown();
			events.assertNext("shutdown");
			// The gateway logged no FWU packet, so nothing was pushed after the refusal.
			assertEquals(0, gateway.count("FWU packet"));
		}
	}

	@Test
	public void anRfuServiceSendsTheRfPartOfACombinedFile() throws Exception {
		try (StandIn gateway = startGateway("--mac", MAC)) {
			byte[] rfPart = bytes(300, 6);
			byte[] gatewayPart = bytes(700, 7);
			// Here the rf part comes first, at 0, and the gateway part at 300, after the 300 rf
			// bytes; the RFU service must pick the rf part.
			File file = write(folder.newFile("combined.hex"),
					"HEADER@rf_01_12_0@fw_f3_290_300@\n".getBytes(StandardCharsets.US_ASCII), rfPart, gatewayPart);

			FirmwareUpdateServiceUDPCMDImpl service = new FirmwareUpdateServiceUDPCMDImpl("RFU");
			service.addFWUpdateServiceListener(events);
			// Only the name is set; the folder passed to startService supplies the directory.
			service.setFWFileName(file.getName());
			service.startService(file.getParentFile(), discoverGateway());
			// With this service, packets start only with startPushing, with no jump message first.
			service.startPushing();

			gateway.await(image("RFU", rfPart));
			events.assertNext("start 3", "packet", "packet", "end");
		}
	}

	@Test
	public void aMissingFileIsAnErrorWithoutShutdown() throws Exception {
		try (StandIn gateway = startGateway("--mac", MAC, "--bootloader")) {
			// The last argument is false; the service gets the listener directly and is not
			// registered through addFWUpdateServiceListener.
			new FirmwareUpdateServiceUDPNewImpl().startService(new File(folder.getRoot(), "missing.hex"),
					discoverGateway(), events, false);

			events.assertNext("error");
			// assertNext with no arguments expects no further events, so no shutdown follows the
			// error.
			events.assertNext();
		}
	}
}
