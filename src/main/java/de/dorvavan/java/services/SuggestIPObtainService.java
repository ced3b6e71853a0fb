package de.dorvavan.java.services;

import de.dorvavan.message.Gateway;
import de.dorvavan.message.MessageFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * @ClassName: SuggestIPObtainService 
 * @Description:this class is used to get suggest IP. It broadcasts a DHCP request from localAddr:19823 to port 1901.
 */
public class SuggestIPObtainService implements ActionListener {
	
	private static final int BUFFER_SIZE = 512;
	private DatagramSocket socket;
	private Callback callback;
	private static Log logger = LogFactory.getLog(SuggestIPObtainService.class);
	/**
	 * The trailing newline is part of the request format.
	 */
	private static String DHCP_MESSAGE_PATTERN = "DHCP:%s\n";
	private Timer timer;
	/**
	 * One retry, so at most two requests are sent before failure is reported.
	 */
	private static final int RETRY_TIME = 1;
	private int retryCounter = 0;
	private int timeout;
	private String macAddr;
	private boolean isRecvThreadRunning = true;
	private InetAddress bindAddress;
	private RecvThread recvThread;
	
	public interface Callback {
		 void onSuccess(Gateway gateway);
		 
		 void onFailure(String errorMessage);
	}
	
	/**
	 * Binds local port 19823 and broadcasts to port 1901. The receiver starts before the send so a
	 * quick reply is not missed. Results arrive asynchronously through the callback.
	 */
	public void getSuggestIPAddress(InetAddress bindAddress, String macAddr, int timeout, Callback callback) {
		this.callback = callback;
		this.macAddr = macAddr;
		this.timeout = timeout;
		this.bindAddress = bindAddress;
		
		try {
			// A second call while the socket is still open throws a bind error, which is reported
			// as a failure.
			socket = new DatagramSocket(19823, bindAddress);
			String strMsg = String.format(DHCP_MESSAGE_PATTERN, macAddr);
			// A one-shot Swing timer; it fires on the event dispatch thread and triggers the retry
			// or the failure. It starts before the send, so that a quick reply stops it.
			timer = new Timer(timeout, this);
	        timer.setRepeats(false);
	        timer.start();
			isRecvThreadRunning = true;
			recvThread = new RecvThread();
			recvThread.start();
			
			DatagramPacket dp = new DatagramPacket(strMsg.getBytes(), strMsg.getBytes().length);
			dp.setPort(1901);
			// A limited broadcast reaches gateways whose IP is not yet known or not yet set.
			dp.setAddress(InetAddress.getByName("255.255.255.255")); 

			try {
				socket.send(dp);
			} catch (IOException e) {
				// no answer can come: the timer, the receive thread and the port are released
				timer.stop();
				isRecvThreadRunning = false;
				socket.close();
				throw e;
			}
			
		} catch (IOException e) {
			logger.error("Cannot send message", e);
			fireFailureEvent(e.getMessage());
		}
	}
	
	private class RecvThread extends Thread {
		public void run() {
			DatagramPacket dp = new DatagramPacket(new byte[BUFFER_SIZE], BUFFER_SIZE);
			
			if (socket != null)
			try {
				while (isRecvThreadRunning) {
					socket.receive(dp);
					Gateway gw = MessageFactory.getInstance().parserDhcpResponse(dp);
					
					// Packets that are not valid DHCP responses are ignored and reception
					// continues.
					if (gw == null) 
						continue;
					
					// The timer is stopped before reporting success so no retry follows.
					timer.stop();
					if (callback != null) {
						callback.onSuccess(gw);
						// The socket is closed only when a callback exists.
						socket.close();
					}
					return;
				}
            } catch (SocketException e) {
				// socket closed on timeout
			} catch (IOException e) {
				logger.error("IOException at DHCP receive thread.", e);
				fireFailureEvent(e.getMessage());
			}
		}
	}
	
	private void fireFailureEvent(String errMsg) {
		if (callback != null)
			callback.onFailure(errMsg);
	}

	/**
	 * Closes the socket first and waits for the old receive thread to stop, so that port 19823 is
	 * free for the retry.
	 */
	public void actionPerformed(ActionEvent event) {
		logger.info("Timeout! Retry...");
		if (socket != null) {
			isRecvThreadRunning = false;
			socket.close();
			// the port is let go only when the receive thread has left receive
			try {
				recvThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		
		retryCounter++;
		// retryCounter is never reset, so a reused instance does not get retries for later
		// requests.
		if (retryCounter > RETRY_TIME) {
			fireFailureEvent("Timeout!");
		} else {
			getSuggestIPAddress(bindAddress, macAddr, timeout, callback);
		}
	}
}
