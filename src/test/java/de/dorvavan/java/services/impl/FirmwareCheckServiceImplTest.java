/*
 * Checks how the firmware and RF version lists are fetched from a local site and looked up.
 * Lookups give "n.a." until getLatestVersion has loaded the list. As these pairs expect, a key
 * joins hardware and software versions, with an M added when the gateway reports an RF version,
 * and the match ignores case. A list that breaks off returns null but leaves the loaded entries.
 * The daemon test expects one report that the site is available, and a site that refuses
 * connections throws ConnectException.
 */
package de.dorvavan.java.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorvavan.java.services.event.FirmwareUpdateEvent;
import de.dorvavan.java.services.listener.FirmwareUpdateServiceListener;
import de.dorvavan.message.Gateway;

import harness.Harness.LocalSite;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

public class FirmwareCheckServiceImplTest {

	/**
	 * Three versions: F3F3M with full download details, F1 with only a number, and F2M, whose
	 * number is split by a character reference.
	 */
	private static final String FIRMWARE_LIST = "<VersionList>"
			+ "<Version ver=\"F3F3M\"><Number>2.9.0</Number><MD5>ab12</MD5><Protocol>http</Protocol>"
			+ "<Server>127.0.0.1</Server><Port>80</Port><Filename>f3.hex</Filename><Filesize>1024</Filesize></Version>"
			+ "<Version ver=\"F1\"><Number>1.5.0</Number></Version>"
			// a character reference splits the text into several parser calls
			+ "<Version ver=\"F2M\"><Number>2.9&#46;1</Number></Version></VersionList>";
	/**
	 * A single RF entry, keyed 0101M, for a gateway whose RF version is 0101.
	 */
	private static final String RF_LIST = "<VersionList><Version ver=\"0101M\"><Number>1.2</Number></Version></VersionList>";

	@Rule
	public LocalSite site = new LocalSite().add("/fw.xml", FIRMWARE_LIST.getBytes(StandardCharsets.UTF_8))
			.add("/rf.xml", RF_LIST.getBytes(StandardCharsets.UTF_8));

	@Test
	public void versionsAreLookedUpByHardwareSoftwareAndRfVersion() throws Exception {
		FirmwareCheckServiceImpl service = new FirmwareCheckServiceImpl(site.url("/fw.xml"), site.url("/rf.xml"));
		Gateway withRfChip = new Gateway();
		withRfChip.setRFV("0101");
		Gateway plain = new Gateway();
		// Nothing has been fetched yet, so even a matching key gives "n.a.".
		assertEquals("n.a.", service.getLatestVersion(withRfChip, "F3", "F3"));

		// Fetching returns the parsed entries: 3 firmware versions and 1 RF version.
		assertEquals(3, service.getLatestVersion().size());
		assertEquals(1, service.getRFLatestVersion().size());

		assertEquals("2.9.0", service.getLatestVersion(withRfChip, "F3", "F3"));
		// Lowercase hardware and software versions find the same F3F3M entry.
		assertEquals("2.9.0", service.getFirmwareUpdateInfo(withRfChip, "f3", "f3").getVersion());
		// A null software version with F2 gives key F2M; the text 2.9&#46;1 is read as 2.9.1.
		assertEquals("2.9.1", service.getFirmwareUpdateInfo(withRfChip, "F2", null).getVersion());
		assertEquals("1.5.0", service.getLatestVersion(plain, "F1", "null"));
		// A gateway without an RF version has no M added, and no F3F3 entry exists.
		assertEquals("n.a.", service.getLatestVersion(plain, "F3", "F3"));
		assertEquals("1.2", service.getRFLatestVersion(withRfChip, "0101"));
		assertEquals("1.2", service.getRFFirmwareUpdateInfo(withRfChip, "0101").getVersion());
		// Without an RF version, the RF lookup returns null and not an entry.
		assertNull(service.getRFFirmwareUpdateInfo(plain, "0101"));
		assertEquals("n.a.", service.getRFLatestVersion(withRfChip, ""));

		// a list that breaks off keeps the one before
		site.add("/fw.xml", FIRMWARE_LIST.substring(0, 60).getBytes(StandardCharsets.UTF_8));
		assertNull(service.getLatestVersion());
		assertEquals("2.9.0", service.getLatestVersion(withRfChip, "F3", "F3"));
	}

	@Test
	public void theDaemonReportsTheSiteAndAMissingListGivesNull() throws Exception {
		// The latch lets the test wait up to 10 s for the first availability report from the
		// daemon thread.
		CountDownLatch reported = new CountDownLatch(1);
		FirmwareCheckServiceImpl service = new FirmwareCheckServiceImpl(site.url("/fw.xml"), site.url("/rf.xml"));
		service.startUpdateServiceDaemon(new FirmwareUpdateServiceListener() {
			public void onRemoteSiteAvailable(FirmwareUpdateEvent evt) {
				reported.countDown();
			}
		});
		assertTrue(reported.await(10, TimeUnit.SECONDS));
		service.stopUpdateServiceDaemon();

		// A list path that the site does not serve gives null, not an exception.
		assertNull(new FirmwareCheckServiceImpl(site.url("/missing"), site.url("/missing")).getLatestVersion());
		try {
			// Nothing listens on port 1, so the connection is refused and the exception reaches
			// the caller.
			new FirmwareCheckServiceImpl("http://127.0.0.1:1/fw.xml", "http://127.0.0.1:1/rf.xml").getLatestVersion();
			fail("a site that refuses the connection is unavailable");
		} catch (ConnectException e) {
			// the daemon reports nothing for it
		}
	}
}
