package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.GatewayHttpService;
import de.dorvavan.java.services.amber.AmbFWUpdate;
import de.dorvavan.java.services.amber.FilePrinter;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.message.Gateway;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirmwareUpdateServiceAmbImpl implements FirmwareUpdateService {
	private LinkedList<byte[]> data;

	private DatagramSocket clientSocket;
	private DatagramSocket serverSocket;

	private FWUpdateServiceListener listener;
	private GatewayHttpService httpService;
	private static Log logger = LogFactory.getLog(FirmwareUpdateServiceAmbImpl.class);
	
	public FirmwareUpdateServiceAmbImpl() {
		
	}
	public void run() {

	}

	@Override
	public int startService(File dir, final Gateway gateway) throws IOException {
		if (data == null)
			throw new IOException("No firmware: the file given to setFWFileName could not be read");
		clientSocket = new DatagramSocket();
		// Fixed local port 1903 receives the gateway replies; binding fails if another instance
		// holds it, and the client socket is closed again.
		try {
			serverSocket = new DatagramSocket(1903);
		} catch (IOException e) {
			clientSocket.close();
			throw e;
		}
	    serverSocket.setSoTimeout( 5000 );
		//Open http service
		
		httpService = new GatewayHttpServiceImpl();
		
		//Call listener onServiceStartup
		listener.onServiceStartup(new FWUpdateServiceStartEvent(this));
		
		//task asynchronous socket send/receive
		new Thread(new Runnable() {
			public void run() {
				byte[] receiveData = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket(receiveData,
						receiveData.length);

				try {
					// put http to ASL state
					httpService.enterASL(gateway.getIpAddress());
					// wait 2s for putting http to ASL state
					try {
						// Gives the gateway 2 s to enter the ASL state before the first packet is
						// sent.
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
					}
					int totalSize = 0;
					int packetNumber = 0;
					// data is loaded by setFWFileName; startService refuses to start without it.
					for (byte[] cBytes : data) {
						DatagramPacket sendPacket = null;
						try {
							sendPacket = new DatagramPacket(cBytes, cBytes.length,
									InetAddress.getByName(gateway.getIpAddress()),
									1903);
						} catch (UnknownHostException e) {
							logger.error("Unknown gateway address " + gateway.getIpAddress(), e);
							FWUpdateErrorEvent errorEvent=new FWUpdateErrorEvent(this);
							errorEvent.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR);
							listener.onErrorOccurs(errorEvent);
							return;
						}
						// Counts sends of this packet; after the fourth unacknowledged attempt the
						// transfer aborts.
						byte attempt = 0;

					
						//Call listener onTransferStart
						TransferStartEvent startEvent=new TransferStartEvent(this);
						// Fired once per packet, not once per transfer, each time with the total
						// packet count.
						startEvent.setNumberOfPackets(data.size());
						listener.onTransferStart(startEvent);
						do {
							try {
								clientSocket.send(sendPacket);
								FilePrinter.println();
								for (int i = 0; i < cBytes.length; i++){
									FilePrinter.printf("%02X ", cBytes[i]);
								}
								FilePrinter.println();

							} catch (IOException e) {
								e.printStackTrace();
							}

							try {
								serverSocket.receive(receivePacket);
								FilePrinter.printf("\n%02X ", receiveData[0]);

								//Call listener onOnePacketTransfered, once the packet is acknowledged
								if (receiveData[0] == (byte) 0x90) {
									PacketTransferedEvent oneEvent=new PacketTransferedEvent(this);
									oneEvent.setPacketNumber(packetNumber++);
									listener.onOnePacketTransfered(oneEvent);
								}
							
							} catch (Exception e) {//SocketTimeout occurs
								logger.error("Update firmware timeout.");
								FilePrinter.printf("Timeout!");
								FilePrinter.println();
								// Clearing the first byte makes a timeout count as a missing
								// acknowledgement so the loop resends.
								receiveData[0] = 0x00;
							}
							attempt++;

							// After the fourth send without an acknowledgement the transfer aborts; an
							// acknowledgement on the fourth send still passes.
							if (attempt > 3 && receiveData[0] != (byte) 0x90) {
								FilePrinter.printf("ASL Error. Restart?");

								//reset asl state
								httpService.errorASL(gateway.getIpAddress());
								FWUpdateErrorEvent errorEvent=new FWUpdateErrorEvent(this);
								errorEvent.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR);
								listener.onErrorOccurs(errorEvent);
								// the finally block below closes the sockets
								return;
							}
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
						} while (receiveData[0] != (byte) 0x90);
						totalSize += cBytes.length;
					}
					// reset asl
					httpService.resetASL(gateway.getIpAddress());
				
					FilePrinter.printf("\ntotal size: %X", totalSize);
				
					//Call listener onTransferEnd
					listener.onTransferEnd(new TransferEndEvent(this));
				
				
				} finally {
					// close socket, also when the transfer ends with an exception
					clientSocket.close();
					serverSocket.close();
				}
			}
		}).start();

		// Returns before the transfer finishes; progress and errors arrive only through listener
		// callbacks.
		return 0;
	}

	@Override
	public void shutDown() {
		listener.onServiceShutdown(new FWUpdateServiceShutdownEvent(this));
	}

	@Override
	public void addFWUpdateServiceListener(FWUpdateServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public int getPort() {
		return 0;
	}

	@Override
	public File getDirectory() {
		return null;
	}

	public void setFWFileName(String fileName) {
		// a file that cannot be read leaves no firmware, not the one loaded before
		data=null;
		try{
			data=AmbFWUpdate.getBytes(fileName);
		}catch(NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}	
	}
	@Override
	public void sendJumpMessage() throws IOException {

	}

	@Override
	public void startPushing() {
		
	}

}
