/*
 * Serves a folder over TFTP and fetches from it with the commons-net client. Port 69 is held
 * during startService, so the service serves from the port it returns. The test checks that a
 * non-TFTP packet does not stop the server and that a file is sent whole. It also checks that a
 * path leading out of the folder gets an Access violation error. The listener events are compared
 * after the client closes and again after shutDown.
 */
package de.dorvavan.java.services.impl;

import static harness.Harness.bytes;
import static harness.Harness.requireHarness;
import static harness.Harness.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import harness.Harness.UpdateEvents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareUpdateServiceTFTPImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theDirectorysFilesAreServedAndNothingOutsideIt() throws Exception {
		requireHarness();
		File served = folder.newFolder("served");
		// a multiple of 512: the transfer ends with an empty block
		byte[] firmware = bytes(1024, 8);
		write(new File(served, "aio.hex"), firmware);
		// The secret file lies next to the served folder, one level up, so ../secret.txt points at
		// it.
		write(folder.newFile("secret.txt"), bytes(10, 9));
		UpdateEvents events = new UpdateEvents();
		FirmwareUpdateServiceTFTPImpl service = new FirmwareUpdateServiceTFTPImpl();
		service.addFWUpdateServiceListener(events);
		int port;
		// the configured port 69 is taken: the service serves from another one
		try (DatagramSocket busy = new DatagramSocket(69)) {
			// startService returns the port it actually bound; the client must use that port and
			// not 69.
			port = service.startService(served, null);
		}
		TFTPClient client = new TFTPClient();
		client.open();
		try {
			// a packet that is not TFTP is dropped and the server goes on
			try (DatagramSocket other = new DatagramSocket()) {
				// Opcode 9 is not a TFTP opcode, so the server has to drop the packet and keep
				// serving.
				other.send(new DatagramPacket(new byte[] { 0, 9, 1, 2 }, 4, InetAddress.getLoopbackAddress(), port));
			}
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			client.receiveFile("aio.hex", TFTP.BINARY_MODE, received, "127.0.0.1", port);
			assertArrayEquals(firmware, received.toByteArray());
			try {
				// receiveFile reports the server's error packet as an IOException carrying its
				// message.
				client.receiveFile("../secret.txt", TFTP.BINARY_MODE, new ByteArrayOutputStream(), "127.0.0.1", port);
				fail("a file outside the directory is refused");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Access violation"));
			}
		} finally {
			client.close();
		}
		// 1024 bytes are sent as two full 512-byte blocks and an empty one, which gives start 3
		// and three packet events.
		events.assertNext("startup", "start 3", "packet", "packet", "packet", "end");
		service.shutDown();
		// shutDown adds a single shutdown event.
		events.assertNext("shutdown");
	}
}
