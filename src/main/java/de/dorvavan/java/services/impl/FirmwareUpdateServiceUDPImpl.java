/*
 * Pushes a firmware image to a gateway over UDP port 1901 as numbered 272-byte packets, sending
 * each only after the previous one is acknowledged. startService must run first: it binds
 * udpSocket on the gateway's interface and picks a unicast or broadcast destination.
 * sendJumpMessage broadcasts a request, and a JumpMessageRecv thread waits for the bootloader's
 * reply, which calls startSending; startPushing calls startSending directly. startSending cuts the
 * file into packets and sends packet 0, and a RecvThread advances lastPacket on each matching
 * 3-byte acknowledgement. The threads share packets, lastPacket, retryCounter and destIpAddress,
 * and report to the single listener.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirmwareUpdateServiceUDPImpl implements FirmwareUpdateService 
{	
	/**
	 * Receive timeout in milliseconds for udpSocket. RecvThread gives up on the current address
	 * only when retryCounter exceeds RETRY_TIMES, which is the seventh expiry in a row, about 14
	 * seconds.
	 */
	private static final int TIMEOUT = 2000;
	/**
	 * Receive timeout for jumpMsgSocket; JumpMessageRecv resends the jump request on each expiry.
	 */
	private static final int JUMP_MESSAGE_TIMEOUT = 2000;
	/**
	 * Acknowledgement id that ends the transfer; the two id bytes 0xFF 0xFF decode to the short
	 * -1.
	 */
	private static final int LAST_PACKET_ID = -1;
	/**
	 * Zero makes sendNextPacket send at once, without sleeping.
	 */
	private static final long DELAY_TIME_TO_SEND = 0;
	/**
	 * Resends happen only while the timeout count is below this value, so the request is repeated
	 * at most five times and the sixth timeout reports TIMEOUT.
	 */
	private static final int JUMP_MESSAGE_RETRY_TIMES = 6;
	private static final int RETRY_TIMES = 6;
	private static final String BROADCAST_ADDRESS = "255.255.255.255";
	/**
	 * Only this exact name is looked up inside fwDir; any other name given to setFWFileName is
	 * opened as a path on its own.
	 */
	private static final String FW_FILE_NAME ="aio.hex";
	
	private String fwFileName = FW_FILE_NAME;
	
	/** the packet header before the colon: "FWU" for gateway firmware, "RFU" for the RF chip */
	protected String cmd = "FWU";
	
	private DatagramSocket jumpMsgSocket;
	/**
	 * Null while no jump listener runs; JumpMessageRecv resets it when it stops, so the next
	 * sendJumpMessage starts a new one.
	 */
	private Thread jumpMsgRecvThread;
	/**
	 * Replaced when the fallback to broadcast starts a fresh receiver.
	 */
	private Thread currentRecvThread;
	
	private int jumpMessageRetryCounter = 0;
	/**
	 * Consecutive timeouts or receive errors for the packet now awaiting acknowledgement; reset to
	 * zero on each matching acknowledgement.
	 */
	protected int retryCounter = 0;
	
	private long fileSize;
	
	/**
	 * Chosen in startService; RecvThread switches it to broadcast after repeated timeouts, and
	 * sendNextPacket overwrites it when f3Hack is set.
	 */
	private InetAddress destIpAddress;
	private String strMacAddress;
	
	private DatagramSocket udpSocket;
	private File fwDir;
	private FWUpdateServiceListener listener;
	
	/**
	 * Packets of the current transfer in send order, so a packet's index is the id its
	 * acknowledgement must carry; the last entry is the 10-byte closing packet.
	 */
	protected ArrayList<byte[]> packets = new ArrayList<byte[]>();
	private static Log logger = LogFactory.getLog(FirmwareUpdateServiceUDPImpl.class);
	/**
	 * Index of the packet awaiting acknowledgement. sendNextPacket reads it and RecvThread
	 * advances it, each on a different thread.
	 */
	protected AtomicInteger lastPacket = new AtomicInteger(0);
	
	private Gateway currentGateway ;
	
	public FirmwareUpdateServiceUDPImpl()
	{
		
	}
	
	/**
	 * Lets a subclass choose the header, for example "RFU", which also changes which section
	 * loadFromFile picks.
	 */
	protected FirmwareUpdateServiceUDPImpl(String cmd)
	{
		this.cmd = cmd;
	}
	
	
	/**
	 * Reads one byte at a time, cutting a new packet after every 262 bytes, then adds the closing
	 * packet. Unlike loadFromFile it keeps any packets already in the list, ignores file headers
	 * and sets fileSize.
	 */
	private void loadFromFileOld(byte[] macAddr) throws FileNotFoundException,IOException
	{
		File file = null;
		if(fwFileName.equals(FW_FILE_NAME))
			file = new File(fwDir ,fwFileName);
		else
			file = new File(fwFileName);
			
		BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
		byte[] buffer = new byte[1];
		fileSize = file.length();
		
		byte[] bytes = createPacket(macAddr);
		int bytesRead = 0;
		
		for(long i = 0; i < fileSize; i++)
		{
			fis.read(buffer);
			bytes[bytesRead++ + 10] = buffer[0];
			
			if(bytesRead == 262)
			{
				packets.add(bytes);
				bytesRead = 0;
				bytes = createPacket(macAddr);
			}
		}
		
		bytes = new byte[10];
		bytes[0] = (byte) 0x52;
		bytes[1] = (byte) 0x53;
		bytes[2] = (byte) 0x54;
		bytes[3] = (byte) 0x3A;
		bytes[4] = macAddr[0];
		bytes[5] = macAddr[1];
		bytes[6] = macAddr[2];
		bytes[7] = macAddr[3];
		bytes[8] = macAddr[4];
		bytes[9] = macAddr[5];
		
		packets.add(bytes);
		
	}
	
	/**
	 * Fills packets with the byte range for this service's cmd, 262 data bytes per packet, and
	 * ends with the closing packet. A file shorter than 7 bytes fails with IOException.
	 */
	private void loadFromFile(byte[] macAddr) throws FileNotFoundException,IOException
	{
		File file = null;
		if(fwFileName.equals(FW_FILE_NAME))
			file = new File(fwDir ,fwFileName);
		else
			file = new File(fwFileName);
		
		RandomAccessFile ras = new RandomAccessFile(file, "r");
		try
		{
			packets.clear();
			byte[] headertag =new byte[7];
			int headerBytesRead = ras.read(headertag);
			if(headerBytesRead<7)
				throw new IOException("file format error");
			long startPos = 0;
			long endPos = file.length();
			String header = new String(headertag);
			// Only a file whose first 7 bytes read "HEADER@", in any letter case, is split into
			// sections; any other file is sent whole.
			if(header.equalsIgnoreCase("HEADER@"))
			{
				ras.seek(0);
				String headerLine = ras.readLine();
				// The pointer now sits after the header line's newline, so section offsets count
				// from the first byte after that line.
				long headerLength = ras.getFilePointer();
				
				List<Firmware> firmwares = handlerHeader(headerLine);
				for(int n=0;n<firmwares.size();n++)
				{
					Firmware f = firmwares.get(n);
					// an RFU service sends the rf part, the others the gateway part
					if(f.type.startsWith("rf") == "RFU".equals(cmd))
					{
						startPos = headerLength + f.offset;
						if(n+1<firmwares.size())
						{
							Firmware next = firmwares.get(n+1);
							// Example: header length 40 with entries at offsets 0 and 5000 gives
							// the first section bytes 40 to 5039. When the matching entry is the
							// last one, endPos is not moved here.
							endPos = headerLength + next.offset;
						}
					}
				}
				
			}
			
			else
				ras.seek(0);
			
			
			long currentPos = startPos;
			while(currentPos<endPos)
			{
				byte[] packet = createPacket(macAddr);
				ras.seek(currentPos);

				// Example: a 600-byte section gives reads of 262, 262 and 76 bytes; each packet
				// stays 272 bytes long, so the last one is zero-padded after its data.
				int readLen = ras.read(packet, 10, (int) Math.min(262, endPos - currentPos));
				currentPos += readLen;

				packets.add(packet);
				// A -1 read, meaning end of file before endPos, has already added one packet with
				// no data before the loop stops.
				if(readLen==-1)
					break;
			}
			
			// The closing packet carries a fixed four-byte tag and the MAC with no data, and is
			// sent last like any other packet.
			byte[] bytes = new byte[10];
			bytes[0] = (byte) 0x52;
			bytes[1] = (byte) 0x53;
			bytes[2] = (byte) 0x54;
			bytes[3] = (byte) 0x3A;
			bytes[4] = macAddr[0];
			bytes[5] = macAddr[1];
			bytes[6] = macAddr[2];
			bytes[7] = macAddr[3];
			bytes[8] = macAddr[4];
			bytes[9] = macAddr[5];
			
			packets.add(bytes);
		}
		finally
		{
			ras.close();
		}
	}
	
	class Firmware
	{
		public String type;
		public String subtype;
		public String version;
		public long offset;
	}
	
	protected List<Firmware> handlerHeader(String headerLine)
	{
		int first = headerLine.indexOf("@");
		int last = headerLine.lastIndexOf("@");
		headerLine = headerLine.substring(first+1,last);
		String[] parts = headerLine.split("@");
		List<Firmware> list = new ArrayList<Firmware>(1);
		for(String part : parts)
		{
			String[] fields = part.split("_");
			Firmware f = new Firmware();
			f.type = fields[0];
			f.subtype= fields[1];
			f.version= fields[2];
			f.offset= Long.parseLong(fields[3]);
			list.add(f);
		}
		return list;
	}
	
	private byte[] createPacket(byte macAddr[])
	{
		// Layout: 4 header bytes, 6 MAC bytes at indexes 4 to 9, then up to 262 data bytes from
		// index 10.
		byte[] bytes = new byte[272];
		// Copies exactly four bytes, so cmd must be at least three characters long.
		System.arraycopy((cmd + ":").getBytes(), 0, bytes, 0, 4);
		bytes[4] = macAddr[0];
		bytes[5] = macAddr[1];
		bytes[6] = macAddr[2];
		bytes[7] = macAddr[3];
		bytes[8] = macAddr[4];
		bytes[9] = macAddr[5];
		
		return bytes;
	}
	
	private class RecvThread implements Runnable
	{
		/**
		 * Passed on to every sendNextPacket call and to any replacement receiver, so every packet
		 * goes to the broadcast address.
		 */
		private boolean f3Hack;
		
		public RecvThread(boolean f3Hack){
			this.f3Hack = f3Hack;
		}
		
		public void run() 
		{
			while(true)
			{
				byte[] recvByte = null;
				DatagramPacket recvPacket;

				recvByte = new byte[512];
				recvPacket = new DatagramPacket(recvByte, recvByte.length);
				
				try {
					udpSocket.receive(recvPacket);
				} catch (SocketTimeoutException e) {
					// A timeout resends the same packet, because lastPacket has not moved.
					retryCounter++;
					if(retryCounter > RETRY_TIMES){	
						//if already use broadcast, then failed
						if(BROADCAST_ADDRESS.equals(destIpAddress.getHostAddress())){
							if(listener != null){
								FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
								event.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.TIMEOUT);
								listener.onErrorOccurs(event);			
							}
							return;
						} else {
							//if not use broadcast, then use broadcast
							logger.debug("Fail to send with unicast, trying the broadcast.");
							try {
								// Falls back to broadcast: restarts from packet 0 on a new
								// RecvThread and ends this one. retryCounter is still above zero
								// during sendNextPacket, so no second TransferStartEvent fires.
								destIpAddress = InetAddress.getByName(BROADCAST_ADDRESS);
								lastPacket.set(0);
								currentRecvThread = new Thread(new RecvThread(f3Hack));
								sendNextPacket(DELAY_TIME_TO_SEND, f3Hack);
								
								currentRecvThread.start();
								retryCounter = 0;
								return;
							} catch (UnknownHostException e1) {
							}
						}
					}
					
					logger.debug("Retry...");
					
					sendNextPacket(DELAY_TIME_TO_SEND, f3Hack);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					retryCounter++;
					if(retryCounter > RETRY_TIMES){	
						//if already use broadcast, then failed
						if(BROADCAST_ADDRESS.equals(destIpAddress.getHostAddress())){
							if(listener != null){
								FWUpdateErrorEvent event = new FWUpdateErrorEvent(this);
								event.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.TIMEOUT);
								listener.onErrorOccurs(event);			
							}
							return;
						} else {
							//if not use broadcast, then use broadcast
							logger.debug("Fail to send with unicast, trying the broadcast.");
							try {
								destIpAddress = InetAddress.getByName(BROADCAST_ADDRESS);
								lastPacket.set(0);
								currentRecvThread = new Thread(new RecvThread(f3Hack));
								sendNextPacket(DELAY_TIME_TO_SEND, f3Hack);
								
								currentRecvThread.start();
								retryCounter = 0;
								return;
							} catch (UnknownHostException e1) {
							}
						}
					}
					
					logger.debug("Retry...");
					
					sendNextPacket(DELAY_TIME_TO_SEND, f3Hack);
				}

				// Only 3-byte datagrams count as acknowledgements; anything else is ignored and
				// the loop keeps waiting.
				if(recvPacket.getLength() != 3)
					continue;

				ByteBuffer bb = ByteBuffer.allocate(2);
				bb.order(ByteOrder.LITTLE_ENDIAN);

				bb.put(recvByte[1]);
				bb.put(recvByte[2]);

				// Example: the bytes 01 05 00 give id 5, low byte first.
				short packetId = bb.getShort(0);
				
				if(recvByte[0] != (byte) 0x01)
					continue;
				
				// A matching id reports that packet and sends the next one. Any other id is
				// ignored unless it is -1.
				if(packetId == lastPacket.get())
				{
					if(listener != null)
					{
						PacketTransferedEvent event = new PacketTransferedEvent(this);
						event.setPacketNumber(lastPacket.get());
						listener.onOnePacketTransfered(event);
					}
					
					retryCounter = 0;

					lastPacket.incrementAndGet();

					sendNextPacket(DELAY_TIME_TO_SEND, f3Hack);
				}
				else
				{
					// Leaving the loop here is the only way TransferEndEvent fires; the error
					// paths return without it.
					if(packetId == LAST_PACKET_ID)
					{
						break;
					}
				}
			}

			if(listener != null)
			{
				TransferEndEvent event = new TransferEndEvent(this);
				listener.onTransferEnd(event);
			}
		}
	}
	
	/**
	 * @param delaytime millisecond will delay before send package
	 */
	private void sendNextPacket(long delaytime, boolean f3Hack)
	{
		// Fires TransferStartEvent only for packet 0 on its first attempt, not on retries.
		if(lastPacket.get() == 0 && retryCounter == 0 && listener != null)
		{
			TransferStartEvent event = new TransferStartEvent(this);
			event.setFileSize(fileSize);
			event.setNumberOfPackets(packets.size());
			listener.onTransferStart(event);
		}
		
		// Once every packet has been acknowledged nothing more is sent, and the receiver keeps
		// waiting for id -1.
		if(lastPacket.get() < packets.size())
		{
			byte[] bytes = packets.get(lastPacket.get());
			DatagramPacket pac = new DatagramPacket(bytes,bytes.length);
	    	
			pac.setPort(1901);
	    	
			try
			{
				// f3 hack: always send by broadcast
				if(f3Hack){
					// Overwrites the shared destIpAddress, so later sends stay on broadcast as
					// well.
					destIpAddress = InetAddress.getByName(BROADCAST_ADDRESS);
				}
				pac.setAddress(destIpAddress);
				if(delaytime==0)
					udpSocket.send(pac);
				else
				{
					Thread.sleep(delaytime);
					logger.debug("Sleep "+delaytime);
					udpSocket.send(pac);
					logger.debug("After sleeping.");
				}
			}
			catch (UnknownHostException e)
			{
				logger.error(destIpAddress.toString() + " is unknown host.", e);
			}
			catch (IOException e)
			{
				logger.error("Cannot send the UDP packet.", e);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Waits on jumpMsgSocket for the gateway's answer to the jump request, starts the transfer
	 * once the bootloader reports in, and closes the socket when it stops.
	 */
	private class JumpMessageRecv implements Runnable
	{
		private byte[] buffer = new byte[512];

		public JumpMessageRecv()
		{

		}

		public void run()
		{
			while(true)
			{
				DatagramPacket recvPack = new DatagramPacket(buffer, buffer.length);

				try
				{
					jumpMsgSocket.receive(recvPack);

					String msgRecv = new String(recvPack.getData(), 0, recvPack.getLength());
					
					// "AUT" is checked before "ERR". Both errors are reported but keep the loop
					// running until a later reply or the timeouts end it.
					if(msgRecv.contains("AUT"))
					{
						fireErrorEvent(FWUpdateErrorEvent.FWUpdateErrorReason.AUTH_ERROR);
					}
					else if(msgRecv.contains("ERR"))
					{
						fireErrorEvent(FWUpdateErrorEvent.FWUpdateErrorReason.UNKNOWN);
					}
					else if(msgRecv.contains("UPWD:"))
					{
						logger.debug("Gateway has jumped to bootloader.");
						// for gateway f3 hack
						if(currentGateway.getHwv().equalsIgnoreCase("f3")){
							String firmwareVersion = currentGateway.getFWVersion();
							String versionParts[] = firmwareVersion.split("\\.");
							
							int majorVersion = 0;
							try{
								majorVersion = Integer.valueOf(versionParts[0]);
							}catch (NumberFormatException e) {
								
							}
							
							if(versionParts[1].equals("1") && versionParts[2].equals("9") && (majorVersion<= 1 || majorVersion>10)){
								String mac = currentGateway.getMacAddress();
								if(mac.startsWith("00-50")){
									// String.replace swaps every occurrence of "00-50", not only
									// the prefix.
									mac = mac.replace("00-50", "40-66");
									startSending(parserMacAddress(mac), true);
								}else{
									startSending(parserMacAddress(strMacAddress), false);	
								}
							}else{
								startSending(parserMacAddress(strMacAddress), false);
							}
						}
						else{
							startSending(parserMacAddress(strMacAddress), false);
						}
						break;
					}
				}
				catch(SocketTimeoutException ste)
				{
					// Each timeout resends the request; sendJumpMessage sees the running thread
					// and does not start another.
					jumpMessageRetryCounter++;

					if(jumpMessageRetryCounter < JUMP_MESSAGE_RETRY_TIMES)
					{
						try
						{
							sendJumpMessage();
						}
						catch (IOException e)
						{
							fireErrorEvent(FWUpdateErrorEvent.FWUpdateErrorReason.UNKNOWN);
							logger.error("Cannot send jump message.", e);
						}
					}
					else
					{
						// No jump response received after all retries
						fireErrorEvent(FWUpdateErrorEvent.FWUpdateErrorReason.TIMEOUT);
						logger.error("Error! It seems that Gateway does not jump to bootloader.");
						break;
					}
				}
				catch (IOException e)
				{
					logger.error("Cannot receive the packet.", e);
					// Stops once the socket is closed, as shutDown does; other receive errors keep
					// the loop running.
					if(jumpMsgSocket.isClosed())
						break;
				}
			}

			jumpMsgSocket.close();
			jumpMsgRecvThread = null;
		}

		private void fireErrorEvent(FWUpdateErrorEvent.FWUpdateErrorReason errReason)
		{
			if(listener != null)
			{
				FWUpdateErrorEvent event = new FWUpdateErrorEvent(FirmwareUpdateServiceUDPImpl.this);
				event.setErrorReason(errReason);
				listener.onErrorOccurs(event);
			}
			
		}
	}
	
	/**
	 * Starts the transfer straight away, without the jump handshake, applying the same f3 version
	 * and MAC rule as JumpMessageRecv.
	 */
	public void startPushing()
	{
		// for gateway f3 hack
		if(currentGateway.getHwv().equalsIgnoreCase("f3")){
			String firmwareVersion = currentGateway.getFWVersion();
			String versionParts[] = firmwareVersion.split("\\.");
			
			int majorVersion = 0;
			try{
				majorVersion = Integer.valueOf(versionParts[0]);
			}catch (NumberFormatException e) {
				
			}
			
			if(versionParts[1].equals("1") && versionParts[2].equals("9") && (majorVersion<= 1 || majorVersion>10)){
				String mac = currentGateway.getMacAddress();
				if(mac.startsWith("00-50")){
					mac = mac.replace("00-50", "40-66");
					startSending(parserMacAddress(mac), true);
				}else{
					startSending(parserMacAddress(currentGateway.getMacAddress()), false);
				}
			}else{
				startSending(parserMacAddress(currentGateway.getMacAddress()), false);
			}
		}
		else{
			startSending(parserMacAddress(currentGateway.getMacAddress()), false);
		}
	}
	
	/**
	* Loads the firmware file and starts sending its packets
	*/
	protected void startSending(byte[] macAddr, boolean f3Hack)
	{
		try
		{
			// Loads before the first send, and starts the receiver only after packet 0 is out.
			this.loadFromFile(macAddr);
			sendNextPacket(DELAY_TIME_TO_SEND, f3Hack);
			
			currentRecvThread = new Thread(new RecvThread(f3Hack));
			currentRecvThread.start();
		}
		catch (FileNotFoundException e)
		{
			if(listener != null){
				FWUpdateErrorEvent errEvent = new FWUpdateErrorEvent(this);
				errEvent.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.FILE_NOT_FOUND);
				listener.onErrorOccurs(errEvent);
			}
		}
		catch (IOException e)
		{
			if(listener != null){
				FWUpdateErrorEvent errEvent = new FWUpdateErrorEvent(this);
				errEvent.setErrorReason(FWUpdateErrorEvent.FWUpdateErrorReason.IO_ERROR);
				listener.onErrorOccurs(errEvent);
			}
		}
	}

	public void sendJumpMessage() throws IOException
	{
		// a socket closed by an earlier jump or by shutDown is opened anew
		if(jumpMsgSocket == null || jumpMsgSocket.isClosed()) {
			InetAddress interfaceAddress = currentGateway.getIncomeSocket().getLocalAddress();
			jumpMsgSocket = new DatagramSocket(NetworkUtil.findFreePort(),interfaceAddress);
			jumpMsgSocket.setBroadcast(true);
			jumpMsgSocket.setSoTimeout(JUMP_MESSAGE_TIMEOUT);
		}

		InetAddress ipAddr = InetAddress.getByName(BROADCAST_ADDRESS);

		StringBuilder sbRequest = new StringBuilder();

		sbRequest.append("SET:");
		sbRequest.append(strMacAddress);
		sbRequest.append("\n");
		sbRequest.append("AUTH:");
		// The admin password goes out Base64-encoded, and the debug log below masks that line.
		sbRequest.append(Util.base64Encode(this.currentGateway.getAdminPassword()));
		sbRequest.append("\n");
		sbRequest.append("UPD:");
		// the address of the interface the gateway answers on
		sbRequest.append(jumpMsgSocket.getLocalAddress().getHostAddress());
		sbRequest.append("/80");
		sbRequest.append("\n");
		logger.debug("Sending JUMP message:");
		logger.debug(sbRequest.toString().replaceFirst("AUTH:.*\n", "AUTH:***\n"));

		DatagramPacket pack = new DatagramPacket(sbRequest.toString().getBytes(), sbRequest.toString().getBytes().length);
		pack.setAddress(ipAddr);
		pack.setPort(1901);

		jumpMsgSocket.send(pack);
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// the transfer starts when the gateway answers from its bootloader
		if(jumpMsgRecvThread == null) {
			jumpMsgRecvThread = new Thread(new JumpMessageRecv());
			jumpMsgRecvThread.start();
		}
	}

	@Override
	public void run()
	{
	}

	/* (non-Javadoc)
	 * @see de.dorvavan.java.services.FirmwareUpdateService#startService(java.io.File, de.dorvavan.message.Gateway)
	 */
	@Override
	public int startService(File fileDir, Gateway gateway)
			throws IOException {
		this.currentGateway  = gateway;
		strMacAddress = gateway.getMacAddress();
		InetAddress interfaceAddress = gateway.getIncomeSocket().getLocalAddress();
		// Bound to a free port on the address the gateway's socket uses, so packets leave through
		// that interface; the port is returned to the caller.
		udpSocket = new DatagramSocket(NetworkUtil.findFreePort(), interfaceAddress);
		udpSocket.setSoTimeout(TIMEOUT);
		
		fwDir = new File(System.getProperty("java.io.tmpdir"));
	
		String strLocalIpaddress = NetworkUtil.getLocalIpAddress();
		
		if(strLocalIpaddress == null) strLocalIpaddress = "0.0.0.0";
		
		// destination ip for unicast or broadcast
		if(NetworkUtil.isInSameSubnet(interfaceAddress.getHostAddress(), gateway.getIpAddress())){
			logger.debug("Gateway locates in same subnet, sending by unicast.");
			destIpAddress = InetAddress.getByName(gateway.getIpAddress());
		}else{
			logger.debug("Gateway locates in different subnet, sending by boradcast.");
			destIpAddress = InetAddress.getByName(BROADCAST_ADDRESS);
		}
		return udpSocket.getLocalPort();
	}

	/* (non-Javadoc)
	 * @see de.dorvavan.java.services.FirmwareUpdateService#shutDown()
	 */
	@Override
	public void shutDown() {
		// Either socket may still be null if startService or sendJumpMessage never ran.
		if(udpSocket != null)
			udpSocket.close();
		if(jumpMsgSocket != null)
			jumpMsgSocket.close();
		
		if(listener != null)
			listener.onServiceShutdown(new FWUpdateServiceShutdownEvent(this));
	}

	/* (non-Javadoc)
	 * @see de.dorvavan.java.services.FirmwareUpdateService#addFWUpdateServiceListener(de.dorvavan.java.services.listener.FWUpdateServiceListener)
	 */
	@Override
	public void addFWUpdateServiceListener(FWUpdateServiceListener listener) {
		// Holds a single listener; each call replaces the previous one.
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see de.dorvavan.java.services.FirmwareUpdateService#getPort()
	 */
	public int getPort() {
		return udpSocket.getLocalPort();
	}

	/* (non-Javadoc)
	 * @see de.dorvavan.java.services.FirmwareUpdateService#getDirectory()
	 */
	public File getDirectory() {
		// Resets fwDir to the JVM temp directory on every call.
		fwDir = new File(System.getProperty("java.io.tmpdir"));
		return fwDir;
	}
	
	public void setFWFileName(String fileName)
	{
		this.fwFileName = fileName;
	}

	protected byte[] parserMacAddress(String strMacAddr)
	{
		// Example: "00-50-C2-1A-2B-3C" gives six bytes, with "C2" parsed as 194 and stored as -62.
		// Fewer than six parts throws.
		String[] secs = strMacAddr.split("-");

		byte[] macAddr = new byte[6];
		for(int i = 0; i < 6; i++)
			macAddr[i] = (byte) Short.parseShort(secs[i], 16);

		return macAddr;
	}

}
