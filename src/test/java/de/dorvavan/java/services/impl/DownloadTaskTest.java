/*
 * Downloads a 25 KB file from a local site and checks the listener's event order and the saved
 * bytes. It covers three targets: a given file, the default aio.hex in the system temporary
 * folder, and, through DownloadTaskEx, aio.hex inside a given folder. A missing URL yields only an
 * error event. Each task is run on the test thread with run, so all events are in the list when it
 * returns.
 */
package de.dorvavan.java.services.impl;

import static harness.Harness.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.dorvavan.java.services.event.DownloadErrorEvent;
import de.dorvavan.java.services.event.DownloadEvent;
import de.dorvavan.java.services.event.DownloadFinishedEvent;
import de.dorvavan.java.services.event.StartDownloadEvent;
import de.dorvavan.java.services.listener.DownloadTaskListener;

import harness.Harness.LocalSite;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTaskTest {

	/**
	 * 25 KB passes 10 KB and 20 KB, which gives two 10KB events before the download finishes.
	 */
	private static final byte[] FIRMWARE = bytes(25 * 1024, 10);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public LocalSite site = new LocalSite().add("/aio.hex", FIRMWARE);

	/** "start", "10KB", "finished" or "error" in the order they came */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Each callback only records its kind in events, so a test compares the whole order as one
	 * string.
	 */
	private final DownloadTaskListener listener = new DownloadTaskListener() {
		public void onStartDownload(StartDownloadEvent evt) {
			events.add("start");
		}

		public void onFinishedDownload(DownloadFinishedEvent evt) {
			events.add("finished");
		}

		public void onError(DownloadErrorEvent evt) {
			events.add("error");
		}

		public void onTenKBDownloaded(DownloadEvent evt) {
			events.add("10KB");
		}
	};

	@Test
	public void aFileIsDownloadedWithProgressAndAMissingOneIsAnError() throws Exception {
		File file = new File(folder.getRoot(), "download.hex");
		// run is called directly and not started on a thread, so the events are complete when it
		// returns.
		new DownloadTask(new URL(site.url("/aio.hex")), listener, file).run();
		assertEquals("[start, 10KB, 10KB, finished]", events.toString());
		assertArrayEquals(FIRMWARE, Files.readAllBytes(file.toPath()));

		events.clear();
		new DownloadTask(new URL(site.url("/missing.hex")), listener, file).run();
		// A missing file gives an error with no start event before it.
		assertEquals("[error]", events.toString());

		// without a file the download goes to aio.hex in the temporary folder
		events.clear();
		new DownloadTask(new URL(site.url("/aio.hex")), listener).run();
		assertEquals("[start, 10KB, 10KB, finished]", events.toString());
		// The default target is a fixed name in java.io.tmpdir, so it is overwritten by each run.
		assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"), "aio.hex").toPath()));
	}

	@Test
	public void theFirmwareIsDownloadedIntoTheFolder() throws Exception {
		// The null second argument still gives the full event sequence and saves the file as
		// aio.hex in the folder.
		new DownloadTaskEx(new URL(site.url("/aio.hex")), null, listener, folder.getRoot()).run();

		assertEquals("[start, 10KB, 10KB, finished]", events.toString());
		assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(folder.getRoot(), "aio.hex").toPath()));
	}
}
