package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.manager.ConfigurationManager;
import de.dorvavan.message.Gateway;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;

/**
 * All transferring are done in seperate Thread.
 * 
 */
public class FirmwareUpdateServiceTFTPImpl implements FirmwareUpdateService {

	private Set<TransferTask> transferTaskPool = new HashSet<TransferTask>();

	/** The default tftp port */
	private static final int DEFAULT_PORT = 9056;

	/** The default timeout for TFTP transfer, in milliseconds. */
	private static final int DEFAULT_TFTP_TIMEOUT = 6000;

	/** If the server is shut down. */
	private volatile boolean isServerOff = false;


	/** Logger */
	private static Log logger = LogFactory
			.getLog(FirmwareUpdateServiceTFTPImpl.class);

	/** The root direcotry where file will be uploaded */
	private File readDir;

	/** The port on which the tftpserver is listening */
	private int port;

	private ConfigurationManager cfgManager;

	/** The internal reference of TFTP server */
	private TFTP tftpServer;

	/** the maxRety when transfer failed */
	private int maxTimeoutRetries;

	/** The listener which is notified when any event occurs.Optional. */
	private FWUpdateServiceListener listener;

	/** The thread running the server receive loop */
	private Thread serverThread;

	/**
	 * Constructor
	 * */
	public FirmwareUpdateServiceTFTPImpl() {

	}

	/**
	 * Only one listener is kept; a later call replaces the previous one.
	 */
	public void addFWUpdateServiceListener(FWUpdateServiceListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts an FirmwareUpdateService serving the given direcotry.
	 * 
	 * @param dir
	 *            the read only directory where hosts the firmware and upload
	 *            agent.
	 * @param gateway
	 *            not used by this implementation.
	 * @return the port the server is listening on.
	 * */
	public int startService(File dir, Gateway gateway) throws IOException {
		checkPortStatus();
		logger.debug("Starting TFTP Server Service...");
		launchServer(dir);
		return port;
	}

	/**
	 * Reads the port and the retry settings from the configuration and picks
	 * a free port, falling back to random ports from the configured range.
	 */
	private void checkPortStatus() {
		cfgManager = ConfigurationManager.getInstance();
		if (cfgManager == null) {
			logger.error("The ConfigurationManager is null.");
			throw new RuntimeException(
					"Cannot get the instance of ConfigurationManager!!");
		}
		port = cfgManager.getIntValue(ConfigurationManager.TFTP_PORT);
		logger.debug("The TFTP Server listening port is " + port);
		maxTimeoutRetries = cfgManager
				.getIntValue(ConfigurationManager.MAX_TIMEOUT_RETRIES);
		// A value of 0 is treated as missing from the configuration and replaced by 6.
		if (maxTimeoutRetries == 0) {
			maxTimeoutRetries = 6;
			logger.warn("Cannot get the max Timeout retries, set defalut to "
					+ maxTimeoutRetries);
		}

		// Port 0 is likewise treated as unset rather than as a request for any free port.
		if (port == 0) {
			logger.warn("Cannot get the port from the configuration file, "
					+ "the default port " + DEFAULT_PORT + "is used.");
			port = DEFAULT_PORT;
		}
		// Each failed bind picks a random port in [tftp.min.port, tftp.max.port); the loop has no
		// upper bound on attempts.
		while (!testPort(port)) {
			port = getNextRandomPort();
		}
	}

	private int getNextRandomPort() {
		// Reseeded with the current time on every call, so calls within the same millisecond
		// return the same port.
		Random random = new Random(System.currentTimeMillis());
		int minPort = cfgManager.getIntValue(ConfigurationManager.TFTP_MIN_PORT);
		int maxPort = cfgManager.getIntValue(ConfigurationManager.TFTP_MAX_PORT);
		int result = minPort + random.nextInt(maxPort - minPort);
		return result;
	}

	private boolean testPort(int port) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket(port);
		} catch (BindException e) {
			// A bind failure means the port is busy, whatever the platform's message says.
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		if (socket != null)
			socket.close();
		return true;
	}

	private void launchServer(File dir) throws IOException {
		logger.info("Starting TFTPServer service at directory " + dir);
		readDir = dir.getCanonicalFile();
		if (readDir.exists() && readDir.isDirectory()) {
			tftpServer = new TFTP();
			// A timeout of 0 makes receive block indefinitely; the loop in run ends only when
			// shutDown closes the socket and a SocketException is thrown.
			tftpServer.setDefaultTimeout(0);
			logger.info("The TFTP Server is listening on " + port);
			tftpServer.open(port);
			// The server thread runs this object's run method; as a daemon it does not keep the
			// JVM alive.
			serverThread = new Thread(this);
			serverThread.setDaemon(true);
			serverThread.start();
			logger.debug("Server Thread started.");
			if (listener != null) {
				FWUpdateServiceStartEvent startEvent = new FWUpdateServiceStartEvent(this);
				startEvent.setDirectory(readDir.getAbsolutePath());
				startEvent.setPort(port);
				listener.onServiceStartup(startEvent);
			}
		} else {
			throw new IOException("The direcotry" + readDir + " does not exists");
		}
	}

	/** This could be run in the thread which launch the tftpServer */
	public void shutDown() {
		this.isServerOff = true;
		// Tasks remove themselves from the pool in their own finally blocks under this same lock,
		// so iteration here cannot race with removal.
		synchronized (transferTaskPool) {
			Iterator<TransferTask> it = transferTaskPool.iterator();
			while (it.hasNext()) {
				it.next().shutDown();
			}
		}
		try {
			// Closing the server socket makes the blocked receive in run throw, which ends the
			// server loop that join then waits for.
			tftpServer.close();
			if (listener != null) {
				FWUpdateServiceShutdownEvent shutdownEvent = new FWUpdateServiceShutdownEvent(this);
				listener.onServiceShutdown(shutdownEvent);
			}
		} catch (RuntimeException e) {
			logger.error("The RuntimeException occur, see the trace: ", e);
		}
		try {
			serverThread.join();
		} catch (InterruptedException e) {

		}
	}

	/**
	 * When a read request is received by TFTPServer Instance, it will launch a
	 * different thread to deal with the transfer.
	 * */
	public void run() {
		try {
			while (!isServerOff) {
				TFTPPacket tftpPacket;
				try {
					tftpPacket = tftpServer.receive();
				} catch (TFTPPacketException e) {
					// a malformed packet is dropped; the server goes on
					logger.error("Mailformat of TFTP packet", e);
					continue;
				}
				logger.debug("A TFTP Packet is received.");
				logger.debug("The type of this packet is "
						+ getPacketTypeAsString(tftpPacket.getType()));
				// Every packet received on the server port starts its own task and thread; tasks
				// answer from a fresh socket on another port, which becomes the transfer's TID.
				TransferTask task = new TransferTask(tftpPacket);
				synchronized (transferTaskPool) {
					transferTaskPool.add(task);
				}
				Thread transferThread = new Thread(task);
				transferThread.setDaemon(true);
				transferThread.start();
			}
		} catch (InterruptedIOException e) {
			logger.error(e);
		} catch (SocketException e) {
			logger.info("Socket closed!");
		} catch (IOException e) {
			logger.error("IO Error!!", e);
		} finally {
			isServerOff = true;
			// if the TFTP Server is still open, close it.
			if (tftpServer != null) {
				if (tftpServer.isOpen())
					tftpServer.close();
			}
		}

	}

	private String getPacketTypeAsString(int type) {
		switch (type) {
		case TFTPPacket.READ_REQUEST:
			return "READ REQUEST";
		case TFTPPacket.WRITE_REQUEST:
			return "WRITE REQUEST";
		case TFTPPacket.DATA:
			return "DATA";
		case TFTPPacket.ACKNOWLEDGEMENT:
			return "ACK";
		case TFTPPacket.ERROR:
			return "ERROR";
		// SEGMENT_SIZE (512) is not a standard TFTP opcode; it is only given a name in logging.
		case TFTPPacket.SEGMENT_SIZE:
			return "SEGMENT SIZE";
		default:
			return "UNKNOWN";

		}
	}

	/**
	 * Transfer task. Each tfp transfer is processed in a single thread
	 * */
	private class TransferTask implements Runnable {
		private TFTPPacket tftpPacket;
		private boolean isTransferOff = false;
		/** The internal TFTP for transfering the data */
		private TFTP tftpTransfer = null;

		public TransferTask(TFTPPacket packet) {
			this.tftpPacket = packet;
		}

		public void shutDown() {
			this.isTransferOff = true;
			// Closing the socket unblocks a pending receive in the transfer thread; a task whose
			// run has not yet created tftpTransfer sees isTransferOff and sends nothing.
			if (tftpTransfer != null)
				tftpTransfer.close();
		}

		public void run() {
			tftpTransfer = new TFTP();
			tftpTransfer.beginBufferedOps();
			tftpTransfer.setDefaultTimeout(DEFAULT_TFTP_TIMEOUT);
			try {
				tftpTransfer.open();
				if (tftpPacket instanceof TFTPReadRequestPacket) {
					processReadRequest((TFTPReadRequestPacket) tftpPacket);
				} else {
					logger.warn("Other Packet received."
							+ "The TFTP Server only supports the Read request.");
				}
			} catch (SocketException e) {
				logger.error("Cannot open the TFTP socket. ", e);
			} catch (IOException e) {
				logger.error("IO Exception occurs. See detail: ", e);
			} catch (TFTPPacketException e) {
				logger.error("Cannot parser the packet. See detail: ", e);
			}finally{
				if (tftpTransfer != null && tftpTransfer.isOpen()) {
					tftpTransfer.endBufferedOps();
					tftpTransfer.close();
				}
				synchronized (transferTaskPool) {
					transferTaskPool.remove(this);
				}
			}
		}

		private void processReadRequest(TFTPReadRequestPacket readRequestPacket)
				throws IOException, TFTPPacketException {
			// The filename comes from the client and may contain ".." or be absolute; it is
			// checked only after canonicalisation below.
			File fileFullPath = new File(readDir, readRequestPacket.getFilename());
			// Computed before canonicalisation and before the directory check, from the raw
			// request path; each transfer task keeps its own count.
			int totalBlocks = getFileBlocks(fileFullPath);
			fileFullPath = fileFullPath.getCanonicalFile();
			logger.debug("The full path of file to read is " + fileFullPath);
			// Only files inside the serving directory may be read.
			if (!fileFullPath.getPath().startsWith(readDir.getPath() + File.separator)) {
				logger.error("The file requested is outside the serving directory! " + fileFullPath);
				tftpTransfer.bufferedSend(new TFTPErrorPacket(
						readRequestPacket.getAddress(), readRequestPacket
								.getPort(), TFTPErrorPacket.ACCESS_VIOLATION,
						"Access violation"));
				return;
			}
			BufferedInputStream bis = null;
			int block = 1;
			try {
				try {
					bis = new BufferedInputStream(new FileInputStream(fileFullPath));
				} catch (FileNotFoundException e) {
					logger.error("The file requested is not found! " + fileFullPath);
					tftpTransfer.bufferedSend(new TFTPErrorPacket(
							readRequestPacket.getAddress(), readRequestPacket
									.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, e
									.getMessage()));
					return;
				}
				byte[] buffer = new byte[TFTPDataPacket.MAX_DATA_LENGTH];
				// Send all the blocks
				block = 1;
				boolean sendNext = true;
				boolean isFirstBlock = true;
				// Seeded with the full block size only so the loop is entered once; the value is
				// replaced by the first read.
				int readLength = TFTPDataPacket.MAX_DATA_LENGTH;
				TFTPDataPacket lastSentData = null;
				// The loop runs while the last read filled a whole 512-byte block; a short read
				// (0..511 bytes) is the final block, so a file whose length is a multiple of 512
				// ends with an empty data packet, as TFTP requires.
				while (readLength == TFTPDataPacket.MAX_DATA_LENGTH
						&& !isTransferOff) {
					if (sendNext) {
						readLength = bis.read(buffer);
						if (readLength == -1) {
							readLength = 0;
						}
						lastSentData = new TFTPDataPacket(readRequestPacket.getAddress(),
								readRequestPacket.getPort(), block, buffer, 0, 
								readLength);
						tftpTransfer.bufferedSend(lastSentData);
						if (listener != null) {
							if (isFirstBlock) {
								TransferStartEvent event = new TransferStartEvent(this);
								event.setClientAddress(readRequestPacket.getAddress());
								event.setFileName(readRequestPacket.getFilename());
								event.setFileSize(fileFullPath.length());
								event.setNumberOfPackets(totalBlocks);
								isFirstBlock = false;
								listener.onTransferStart(event);
							}
						}

					}
					TFTPPacket response = null;
					int timeoutCount = 0;
					// Keep waiting until a packet arrives from the exact address and port that
					// sent the read request; packets from any other source get an UNKNOWN_TID
					// error and are otherwise ignored.
					while (!isTransferOff
							&& (response == null
									|| !response.getAddress().equals(
											readRequestPacket.getAddress()) || response
									.getPort() != readRequestPacket.getPort())) {
						// The response did not match the last send, ignore it
						if (response != null) {
							logger
									.error("TFTP Server receives unexpected source, ignore!!");
							tftpTransfer.bufferedSend(new TFTPErrorPacket(response
									.getAddress(), response.getPort(),
									TFTPErrorPacket.UNKNOWN_TID,
									"Unexpected Host or Port"));
						}

						try {
							response = tftpTransfer.bufferedReceive();

						} catch (SocketTimeoutException e) {
							// On timeout, give up once the retry limit is reached
							logger.debug("Transfering timeout, retransmitting....");
							// timeoutCount resets for each block, so up to maxTimeoutRetries
							// retransmissions of the same packet are made before giving up, each
							// after DEFAULT_TFTP_TIMEOUT milliseconds.
							if (timeoutCount >= maxTimeoutRetries) {
								logger.error("The count of retransmission reaches max.");
								if (listener != null) {
									FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
									// A timeout while block 2 is pending, meaning only the first
									// block was acknowledged, is reported as NO_NEW_VERSION; any
									// other stage counts as a fatal error.
									if (block - 1 == 1) {
										event
												.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.NO_NEW_VERSION);
									} else {
										event
												.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.FATAL_ERROR);
									}
									listener.onErrorOccurs(event);
								}
								return;
							}
							timeoutCount++;
							// But we should still retransmit and go back to
							// waiting.
							tftpTransfer.bufferedSend(lastSentData);
						} // end catch
					}

					if (response == null
							|| !(response instanceof TFTPAckPacket)) {
						if (!isTransferOff) {
							logger.error("Unexpected response from tftp client during transfer ("
									+ response
									+ ").  Transfer aborted.");
						}
						// Any non-ACK reply, or a shutdown while waiting, ends the transfer
						// without sending an error to the client.
						break;
					}
					// Otherwise, we have an ACK.
					TFTPAckPacket ack = (TFTPAckPacket) response;
					// A stale or duplicate ACK leaves sendNext false, so the next pass waits again
					// without reading or resending.
					if (ack.getBlockNumber() != block) {
						// Receiving an ACK for another block is ignored.
						sendNext = false;
					} else {
						if (listener != null) {
							// A block has been successfully transfered.
							PacketTransferedEvent event = new PacketTransferedEvent(
									this);
							event.setPacketNumber(block);
							event.setClientAddress(readRequestPacket.getAddress());
							listener.onOnePacketTransfered(event);
						}
						block++;
						sendNext = true;
					}
				}
			} finally {
				try {
					if (bis != null) {
						bis.close();
						// check if all blocks are sent successfully
						if (listener != null && totalBlocks + 1 == block) {
							TransferEndEvent event = new TransferEndEvent(this);
							event.setClientAddress(readRequestPacket.getAddress());
							listener.onTransferEnd(event);
						}
					}
				} catch (IOException e) {
					logger.error("IOException", e);
				}
			}
		}

		private int getFileBlocks(File fileFullPath) {
			// Block count for listener events: the transfer ends with a block shorter than 512
			// bytes. Example: 1000 bytes gives 1000/512 + 1 = 2; 1024 bytes gives 3, the last one
			// empty; an empty file gives 1.
			return (int) (fileFullPath.length() / TFTPDataPacket.MAX_DATA_LENGTH) + 1;

		}

	}

	/**
	 * Returns the port of the listening port or default value.
	 * */
	public int getPort() {
		return port;
	}

	/**
	 * Returns the serving directory
	 * */
	public File getDirectory() {
		return readDir;
	}

	public void setFWFileName(String fileName) {
	}

	public void sendJumpMessage() throws IOException {
	}

	public void startPushing() {
	}


}
