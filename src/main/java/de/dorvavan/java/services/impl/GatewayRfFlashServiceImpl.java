/*
 * Switches a gateway's RF chip into update mode and reports, through a listener, chips that
 * announce they jumped to the bootloader. activateService first binds UDP port 1902, starts a
 * daemon listener thread and sends a broadcast, then sends the enable HTTP command. If that
 * command fails, the thread is stopped and the error is rethrown. Gateway, listener and the
 * activated flag are set only after both steps succeed. deactivateService sends the disable
 * command and closes the listener even when that command fails. The listener thread accepts
 * datagrams only from the gateway's address and parses a 0x01 0x02 header plus a length-prefixed
 * ID, handing its hex form to the listener.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.java.services.GatewayRfFlashService;
import de.dorvavan.java.services.listener.GatewayRfFlashServiceListener;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GatewayRfFlashServiceImpl implements GatewayRfFlashService {

    private Log logger = LogFactory.getLog(GatewayRfFlashServiceImpl.class);

    /**
     * The flag enforces call order: a second activateService is rejected, and deactivateService
     * requires a prior successful activation.
     */
    private AtomicBoolean activated = new AtomicBoolean(false);
    
    // service conbined with
    private Gateway gateway;
    /**
     * The listener is held weakly, so this service does not keep it reachable.
     */
    private WeakReference<GatewayRfFlashServiceListener> listener;
    
    // utility
    private UdpListenerThread listenerThread;
    
    
    @Override
    public void activateService(Gateway gateway, GatewayRfFlashServiceListener listener) throws IOException {

	// argument check
	if(gateway == null)
	    throw new NullPointerException("argument gateway is null");
	// Both null checks run before any socket is opened.
	if(listener == null)
	    throw new NullPointerException("argumente listener is null");
	
	// check state
	if(activated.get())
	    throw new RuntimeException("service is already activated");

	// step 1. start udp listener
	startUdpListenerThread(gateway);
	
	// step 2. active gateway
	try {
	    // The listener is already running when the gateway is switched to update mode, so packets
	    // sent right after enabling can be received.
	    activateGateway(gateway);
	} catch (IOException e) {
	    // Closing the socket frees port 1902 for a later attempt; activated stays false, so
	    // activateService may be called again.
	    stopUdpListenerThread();
	    throw e;
	}
	
	// don't forget to connect service to gateway
	this.gateway = gateway;
	// These fields are set only after both steps succeeded.
	this.listener = new WeakReference<GatewayRfFlashServiceListener>(listener);
	this.activated.set(true);
    }

    @Override
    public void deactivateService() throws IOException {

	// check state
	if(!activated.get())
	    throw new RuntimeException("service is already deactivated");
	
	// step 1. deactivate gateway
	try {
	    deactivateGateway(this.gateway);
	} finally {
	    // step 2. stop upd listener, also when the gateway did not answer; a retry may
	    // deactivate again
	    stopUdpListenerThread();
	}

	// don't forget to disconnect service from gateway
	gateway = null;
	// Fields are cleared only when the gateway confirmed deactivation; otherwise the exception
	// leaves the service marked active.
	listener = null;
	
	// Dropping the stopped thread means the next activation creates and starts a new one.
	listenerThread = null;
	activated.set(false);
    }

    private void activateGateway(Gateway gateway) throws IOException {
	// "http://192.168.0.1/command?XC_FNC=rfchipcmd&type=rfUpdate&data=1"
	String strUrl = String.format("http://%s/command?XC_FNC=rfchipcmd&type=rfUpdate&data=1",
		gateway.getIpAddress());
	try {
	    // Failures are logged here and rethrown, so callers still see the IOException.
	    sendHttpCommand(strUrl);
	}
	catch(IOException e) {
	    logger.error(e.getMessage());
	    throw e;
	}
    }
    
    private void deactivateGateway(Gateway gateway) throws IOException {
	// "http://192.168.0.1/command?XC_FNC=rfchipcmd&type=rfUpdate&data=0"
	String strUrl = String.format("http://%s/command?XC_FNC=rfchipcmd&type=rfUpdate&data=0", 
		gateway.getIpAddress());
	try {
	    sendHttpCommand(strUrl);
	}
	catch(IOException e) {
	    logger.error(e.getMessage());
	    throw e;
	}
    }

    /**
     * Succeeds only when the first response line begins with the success marker; every other
     * outcome is an IOException carrying the reason.
     */
    private void sendHttpCommand(String strUrl) throws IOException{
	URL url = new URL(strUrl);
	HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
	urlConn.setConnectTimeout(2000);
	urlConn.setReadTimeout(2000);
	BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	try {
	    String header = br.readLine();
	    // an empty body has no first line
	    if(header == null || header.length() < 8) {
		throw new IOException("Response value is less than 8.");
	    }
	    if("{XC_SUC}".equals(header.substring(0,8)))
		return;
	    else
		throw new IOException("Response value is not {XC_SUC} but " + header);
	} finally {
	    // The reader is closed on both success and failure.
	    br.close();
	}
    }
    
    private void startUdpListenerThread(Gateway gateway) throws IOException {
	
    	//create socket with address local from Internet adapter to send broadcast package
    	InetAddress localAddress = gateway.getIncomeSocket().getLocalAddress();
    	
    	// The receiving socket binds port 1902 on all local addresses.
    	MulticastSocket socket = new MulticastSocket(new InetSocketAddress(1902));
		socket.setReuseAddress(true);
		socket.setBroadcast(true);
		
		// The thread takes ownership of the receiving socket and starts before the broadcast goes
		// out.
		listenerThread = new UdpListenerThread(socket, gateway);
		listenerThread.setDaemon(true);
		listenerThread.start();
		
		MulticastSocket sendSocket = null;
		try
		{
		    logger.debug("try to send a broadcast upd package to port 1902");
			byte[] buf = new byte[5];
			// The sending socket is bound to the local address of the gateway's incoming socket,
			// so the broadcast leaves through that interface.
			sendSocket = new MulticastSocket(new InetSocketAddress(localAddress, 1902));
			sendSocket.setBroadcast(true);
			sendSocket.setReuseAddress(true);
			// The five-byte payload goes to the limited broadcast address on port 1902.
			DatagramPacket packet = new DatagramPacket(buf, buf.length, InetAddress.getByName("255.255.255.255"), 1902);
			sendSocket.send(packet);
		}
		catch(IOException ex)
		{
		    // A failed broadcast is only logged; activation carries on to the HTTP step.
		    logger.error("error when send broadcast packet to port 1902", ex);
		}
		finally
		{
		    // the listener keeps its own socket
		    if (sendSocket != null)
			sendSocket.close();
		}
    }

    private void stopUdpListenerThread() {
	// close sets running to false before closing the socket, so the SocketException that unblocks
	// receive is logged as a normal shutdown.
	listenerThread.close();
    }


    private class UdpListenerThread extends Thread
    {
		/**
		 * volatile, so the thread sees the change made by close from another thread.
		 */
		private volatile boolean running = true;
		private DatagramSocket socket;
		private String gatewayIP;
	
		public UdpListenerThread(DatagramSocket socket, Gateway gateway) {
		    this.socket = socket;
		    // The IP is stored as a string to match recvPacket.getAddress().getHostAddress() in
		    // run.
		    this.gatewayIP = gateway.getIpAddress();
		}
		
		@Override
		public void run() {
		    
			while (running)
			{
				try
				{
					DatagramPacket recvPacket = null;
					// A fresh 512-byte buffer is used for each packet; longer datagrams are cut to
					// 512 bytes.
					byte[] buff = new byte[512];
					recvPacket = new DatagramPacket(buff, buff.length);
					socket.receive(recvPacket);
					
					// only the response from the observed Gateway shall be parsed
					String sourceIP = recvPacket.getAddress().getHostAddress();
				    
					if(sourceIP.equals(gatewayIP)) {
						parseResponse(recvPacket);
					}
				}
				catch (SocketException e)
				{
					// Only a close during shutdown matches both conditions; other socket errors
					// are logged at debug level and the loop keeps receiving while running is
					// true.
					if(e.getMessage().equals("Socket closed") && (!running))
					{
					    logger.debug("Broadcast Receiving thread is closed!");
					}
					else
					{
					    logger.debug("SocketException", e);
					}
				}
				catch (IOException ex)
				{
					logger.error("IO exception", ex);
				}
			}
		}
	
		private void parseResponse(DatagramPacket recvPacket) {
			
		    byte[] recData = recvPacket.getData();			
		    int length = recvPacket.getLength();
		    byte[] message = new byte[length];					
		    // The copy trims the buffer to the received length, so the hex dump shows only real
		    // data.
		    System.arraycopy(recData, 0, message, 0, length);

			logger.debug("-----------The message received is :-----------");
			logger.debug(Util.toHexString(message));
			logger.debug("-----------------------------------------------");
			
			// Layout: bytes 0-1 are the header 0x01 0x02, bytes 2-3 are the ID length as
			// big-endian, and the ID starts at byte 4.
			if(length > 4 && recData[0] == 0x01 && recData[1] == 0x02) {
				
				// parse RF ID
				int rfIdLength = ((recData[2] & 0xFF) << 8) + (recData[3] & 0xFF);
				// Example: length bytes 00 03 need at least 7 bytes in the packet; a 6-byte packet
				// is dropped here.
				if(rfIdLength > length - 4) {
					logger.debug("RF ID length exceeds the received message length");
					return;
				}
				StringBuilder sb = new StringBuilder();
				// Each ID byte becomes two uppercase hex digits, so AB 01 FF gives "AB01FF".
				for(int i=0; i<rfIdLength; ++i) {
					sb.append(String.format("%02X", recData[i + 4]));
				}
				
				// listener is null outside an active session, and packets arriving then are
				// ignored.
				if(GatewayRfFlashServiceImpl.this.listener != null)
					GatewayRfFlashServiceImpl.this.listener.get().onRfChipJumpToBootloader(sb.toString());
			}
		}
	
		public void close() {
		    running = false;
		    socket.close();
		}
    }
}
