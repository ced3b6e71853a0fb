package de.dorvavan.java.services.impl;

import static harness.Harness.bytes;
import static harness.Harness.serve;
import static harness.Harness.site;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.dorvavan.java.services.event.DownloadErrorEvent;
import de.dorvavan.java.services.event.DownloadEvent;
import de.dorvavan.java.services.event.DownloadFinishedEvent;
import de.dorvavan.java.services.event.StartDownloadEvent;
import de.dorvavan.java.services.listener.DownloadTaskListener;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadTaskTest {

	private static final byte[] FIRMWARE = bytes(25 * 1024, 10);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String site;

	/** "start", "10KB", "finished" or "error" in the order they came */
	private final List<String> events = new ArrayList<String>();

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

	@Before
	public void serveTheFirmware() throws Exception {
		server = serve(Collections.singletonMap("/aio.hex", FIRMWARE));
		site = site(server);
	}

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void aFileIsDownloadedWithProgressAndAMissingOneIsAnError() throws Exception {
		File file = new File(folder.getRoot(), "download.hex");
		new DownloadTask(new URL(site + "/aio.hex"), listener, file).run();
		assertEquals("[start, 10KB, 10KB, finished]", events.toString());
		assertArrayEquals(FIRMWARE, Files.readAllBytes(file.toPath()));

		events.clear();
		new DownloadTask(new URL(site + "/missing.hex"), listener, file).run();
		assertEquals("[error]", events.toString());
	}

	@Test
	public void theFirmwareIsDownloadedIntoTheFolder() throws Exception {
		new DownloadTaskEx(new URL(site + "/aio.hex"), null, listener, folder.getRoot()).run();

		assertEquals("[start, 10KB, 10KB, finished]", events.toString());
		assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(folder.getRoot(), "aio.hex").toPath()));
	}
}
