/*
 * Runs the ASL firmware update against a gateway found with discoverGateway. The service reads an
 * Intel HEX file and enters ASL mode. It sends each data record as one packet, which the gateway
 * answers, and then resets ASL. The listener events and the asl_update.log file in the temporary
 * folder are checked. Two further tests show that a record with non-hex digits throws
 * NumberFormatException from AmbFWUpdate.getBytes, and that a missing file throws IOException from
 * startService.
 */
package de.dorvavan.java.services.impl;

import static harness.Harness.discoverGateway;
import static harness.Harness.startGateway;
import static harness.Harness.write;
import static org.junit.Assert.assertTrue;

import de.dorvavan.java.services.amber.AmbFWUpdate;
import de.dorvavan.message.Gateway;

import harness.Harness.StandIn;
import harness.Harness.UpdateEvents;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareUpdateServiceAmbImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachDataRecordIsSentAndAcknowledgedInAslState() throws Exception {
		try (StandIn gateway = startGateway("--mac", "02-77-00-00-00-B1")) {
			// Four Intel HEX records: two data records, an extended linear address record and the
			// end-of-file record.
			File hex = write(folder.newFile("module.hex"), (":0400000001020304F2\n"
					+ ":020004000A0BE3\n"
					+ ":02000004000AF0\n"
					+ ":00000001FF\n").getBytes(StandardCharsets.US_ASCII));
			File log = new File(System.getProperty("java.io.tmpdir"), "asl_update.log");
			// The log is deleted first, so the contains check below sees only what this run wrote.
			log.delete();
			UpdateEvents events = new UpdateEvents();
			FirmwareUpdateServiceAmbImpl service = new FirmwareUpdateServiceAmbImpl();
			service.setFWFileName(hex.getPath());
			service.addFWUpdateServiceListener(events);

			// The first argument is null; the gateway comes from discovery.
			service.startService(null, discoverGateway());

			gateway.await("XC_FNC=SIAUenterASL -> 200 {XC_SUC}");
			// The packet is the record without its colon: 18 hex digits give 9 bytes, and the
			// second record's 14 digits give 7.
			gateway.await("ASL packet of 9 bytes: 0400000001020304F2 -> 90");
			gateway.await("ASL packet of 7 bytes: 020004000A0BE3 -> 90");
			// Only the two data records are sent; the address record and the end record produce no
			// packet before the reset.
			gateway.await("XC_FNC=SIAUresetASL -> 200 {XC_SUC}");
			events.assertNext("startup", "start 2", "packet", "start 2", "packet", "end");
			// The data bytes of the second record appear in the log, written in hex with spaces.
			assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.US_ASCII).contains("0A 0B"));
		}
	}

	@Test(expected = NumberFormatException.class)
	public void aRecordThatIsNotHexIsRefused() throws Exception {
		// ZZ is not a hex pair, so parsing the record fails.
		AmbFWUpdate.getBytes(write(folder.newFile("bad.hex"), ":04000000010203ZZF2\n".getBytes(StandardCharsets.US_ASCII))
				.getPath());
	}

	@Test(expected = IOException.class)
	public void aFileThatCannotBeReadDoesNotStart() throws Exception {
		FirmwareUpdateServiceAmbImpl service = new FirmwareUpdateServiceAmbImpl();
		service.setFWFileName(new File(folder.getRoot(), "missing.hex").getPath());
		service.addFWUpdateServiceListener(new UpdateEvents());

		// A plain new Gateway is enough, because reading the file fails first.
		service.startService(null, new Gateway());
	}
}
