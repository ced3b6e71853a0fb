/*
 * Discovers gateways on the local network by broadcasting a get header over UDP from one socket
 * per local host address, then turning each answer into a Gateway and reporting it to registered
 * listeners. Each bound socket has a daemon receive thread that hands every datagram to the
 * executor, where a parse task builds the Gateway, may add RF status and a KeeLoq ID fetched over
 * HTTP, and reports it as found or updated depending on whether its MAC address was seen before.
 * startService must run before any broadcast can go out, because sends only use the sockets it
 * bound. The parse tasks and the public request methods share the MAC list, the admin password and
 * the admin-auth flag. Further methods send secure settings datagrams and HTTP commands to a
 * single gateway.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.exception.AuthErrorException;
import de.dorvavan.exception.ErrorException;
import de.dorvavan.gui.AppManager;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.httptransmission.GCTHttpclient;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.message.Gateway.GatewayState;
import de.dorvavan.message.Gateway.RFfrequency;
import de.dorvavan.message.GetMessage;
import de.dorvavan.message.MessageFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This is the implementation class of GatewayDiscoveryService!
 * You can explore the gateways in LAN after they are announced
 * this algorithm mainly works by sending broadcast queries!
 */
public class GatewayDiscoveryServiceMultiSocketImpl implements
		GatewayDiscoveryService, ThreadFactory {
	
	/**
	 * Runs the parse tasks, so parsing and the HTTP queries inside them never block a receive
	 * loop.
	 */
	private Executor executor;

	/**
	 * Filled together with broadcastSocketList by startService, one entry per bound local address,
	 * and emptied together by stopService.
	 */
	private List<BroadcastRecvThread> broadcastRecvThreadList;
	
	private List<DatagramSocket> broadcastSocketList;

	/**
	 * Copy-on-write, so parse threads can iterate over the listeners while other threads add or
	 * remove them.
	 */
	private CopyOnWriteArrayList<GatewayDiscoveryListener> listeners;

	private InetAddress broadcastAddress;

	private static Log logger = LogFactory.getLog(GatewayDiscoveryServiceMultiSocketImpl.class);
	
	/**
	 * MAC addresses already reported; a MAC in this list makes a later answer an update instead of
	 * a find.
	 */
	private List<String> macAddressList = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * When true, parsing an f2 gateway in FW state also queries its RF status; every receive or
	 * parse error resets it to false.
	 */
	private boolean adminAuthExcuted;

	/**
	 * Copied onto every gateway that is parsed after it is set.
	 */
	private String adminPassword;


	private static final int REMOTE_PORT = 1901;

	/**
	 * Chosen once when the class loads and shared by every socket; a value of -1 makes
	 * startService bind nothing.
	 */
	private static final int LOCAL_PORT = NetworkUtil.findFreePort();

	private static final String BROADCAST_ADDRESS = "255.255.255.255";

	/**
	 * default constructor
	 * @throws IOException
	 */
	public GatewayDiscoveryServiceMultiSocketImpl() throws IOException {
		
		// Because the queue is unbounded, this pool never grows past its five core threads; the
		// threads are daemons, so pending parsing does not keep the JVM alive.
		this(new ThreadPoolExecutor(5, 10, 2,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					
					public Thread newThread(Runnable task) {
						Thread th = new Thread(task, " GatewayDiscoveryService Datagram Parser");
						th.setDaemon(true);
						return th;
					}
				}));
	}

	/**
	 * constructor that uses the passed executor to parse the received datagrams
	 * @param executor
	 * @throws IOException
	 */
	public GatewayDiscoveryServiceMultiSocketImpl(Executor executor) throws IOException {
		
		listeners = new CopyOnWriteArrayList<GatewayDiscoveryListener>();
		// Resolved once and reused by both the get broadcast and the secure requests.
		broadcastAddress = InetAddress.getByName(BROADCAST_ADDRESS);
		this.executor = executor;
		
		broadcastRecvThreadList = new LinkedList<BroadcastRecvThread>();
		broadcastSocketList = new LinkedList<DatagramSocket>();
	}


	/**
	 * Answers arrive asynchronously through the receive threads, not as a result of this call.
	 */
	public void discoveryGateways() {

		sendGetMessage();
	}

	public void sendGetMessage() {

		//Create a new get message
		GetMessage getMessage = new GetMessage();

		// The header string is encoded with the platform default charset.
		byte[] buf = getMessage.getHeader().getBytes();

		DatagramPacket broadcastMsg = new DatagramPacket(buf, buf.length);

		broadcastMsg.setAddress(broadcastAddress);
		broadcastMsg.setPort(REMOTE_PORT);
		
		// Broadcasts once through every bound socket so each local interface is queried; a failure
		// on one socket is logged and the rest still send, and before startService the list is
		// empty and nothing goes out.
		for (DatagramSocket socket : broadcastSocketList) {
			
			try {
				socket.send(broadcastMsg);
			} catch (IOException e) {
				logger.error("Cannot send the broadcast message.", e);
			}
		}
	}

	/**
	 * send unicast get message to find recently updated gateway
	 * @param currentGateway
	 */
	public void sendGetMessage(Gateway currentGateway) {
		//Create a new get message
		GetMessage getMessage = new GetMessage();

		byte[] buf = getMessage.getHeader().getBytes();

		DatagramPacket broadcastMsg = new DatagramPacket(buf, buf.length);

		logger.info("Query gateway information after firmware update");
		try {
			// Sent as unicast through the socket the gateway last answered on, so the reply
			// reaches the same receive thread.
			InetAddress addr = InetAddress.getByName(currentGateway.getIpAddress());
			broadcastMsg.setAddress(addr);
			broadcastMsg.setPort(REMOTE_PORT);

			DatagramSocket socket = currentGateway.getIncomeSocket();
			// A gateway that has no recorded socket is skipped without sending or logging.
			if (socket == null) return;
			socket.send(broadcastMsg);

		} catch (UnknownHostException e) {
			logger.error("Gateway address cannot be understood! Strange!", e);
		} catch (IOException e) {
			logger.error("Cannot send the get message.",e);
		}
	}

	public void addListener(GatewayDiscoveryListener listener) {
		// A listener that is already registered is not added a second time.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void startService() {

		List<InetAddress> hostAddress = NetworkUtil.getHostAddresses();

		if (hostAddress == null || hostAddress.isEmpty())
			return;

		for (InetAddress address : hostAddress) {
			
			try {
				// Without a free port no socket can be bound, so every address is skipped.
				if (LOCAL_PORT == -1) continue;
				// only talk to a specific provided address-port combination
				DatagramSocket socket = new DatagramSocket(LOCAL_PORT, address);
				socket.setBroadcast(true);
				
				BroadcastRecvThread broadcastRecvThread = new BroadcastRecvThread(socket);
				
				// The thread name carries the bound address and port to tell the listener threads
				// apart in logs.
				Thread th = new Thread(broadcastRecvThread,
						"AioGatewayUDPListener@" +  socket.getLocalAddress().getHostAddress() +
						":" +  socket.getLocalPort());
				th.setDaemon(true);
				th.start();
				
				// Thread and socket are recorded only after binding and starting succeed; an
				// address that fails to bind is logged and left out.
				broadcastRecvThreadList.add(broadcastRecvThread); 
				broadcastSocketList.add(socket);
				
				logger.info("start gateway discovery service @" 
						+ address.getHostAddress() + ":" + LOCAL_PORT);
			} catch (IOException e) {
				
				logger.warn("start gateway discovery service @" 
						+ address.getHostAddress() + ":" + LOCAL_PORT + " error.", e);
			}
		}

		// The first broadcast follows at once; if no socket could be bound it sends nothing.
		sendGetMessage();
		
	}

	public void stopService() {

		// Only stops when no listener remains; while any listener is registered this call changes
		// nothing.
		if ((listeners == null || listeners.isEmpty()) && broadcastRecvThreadList != null) {
			
			for (BroadcastRecvThread thread : broadcastRecvThreadList) {
				thread.stopRecv();
			}
			
			broadcastSocketList.clear();
			broadcastRecvThreadList.clear();
			
			logger.info("stop gateway discovery service");
		}

	}

	/**
	 * Blocks on one socket in a loop and passes each datagram to a parse task until stopRecv
	 * closes the socket.
	 */
	private class BroadcastRecvThread implements Runnable {

		private boolean running = true;
		private DatagramSocket broadcastSocket;

		public BroadcastRecvThread(DatagramSocket broadcastSocket) {
			this.broadcastSocket = broadcastSocket;
		}

		public void run() {
			while (running) {
				try {

					DatagramPacket recvPacket = null;
					// A new buffer per datagram is needed because the packet is handed to another
					// thread; bytes past 512 are dropped by DatagramPacket.
					byte[] buff = new byte[512];

					recvPacket = new DatagramPacket(buff, buff.length);		

					broadcastSocket.receive(recvPacket);

					byte[] recData = recvPacket.getData();
					// ISO-8859-1 maps each byte to exactly one char, so the string length equals
					// the received byte count.
					String msgRecv = new String(recData, 0, recvPacket.getLength(), Charset.forName("ISO-8859-1"));
					
					//log the received message
					try {
						
						// A failure while building this log text is swallowed so it cannot end the
						// receive loop.
						StringBuilder sb = new StringBuilder("-----------The message received from " + 
								broadcastSocket.getLocalAddress().getHostAddress() + ":" + broadcastSocket.getLocalPort() +
								" is :-----------");
						sb.append("\n" + msgRecv + "\n");
						sb.append("-----------------------------------------------\n");
						logger.debug(sb.toString());
					}
					catch(NullPointerException e) {
						
					}
					
					DataParseTask parseTask = new DataParseTask(recvPacket, msgRecv, broadcastSocket);
					executor.execute(parseTask);

				} catch(SocketException e) {
					// Closing the socket makes receive throw; with running already false the loop
					// then ends, otherwise it keeps retrying.
					if ((e.getMessage().equals("Socket closed")) && !running) {
						logger.debug("Broadcast Receiving thread is closed!");
					}
					adminAuthExcuted = false;
				} catch (IOException e) {
					logger.error("IO exception", e);
					adminAuthExcuted = false;
				}
			}
		}

		public void stopRecv() {
			// The flag is cleared before the socket closes so the resulting exception is seen as a
			// shutdown.
			running = false;
			broadcastSocket.close();
		}

	}
	
	/**
	 * Handles one received datagram on an executor thread.
	 */
	private class DataParseTask implements Runnable {
		
		private DatagramPacket recvPacket;
		private String msgRecv;
		private DatagramSocket broadcastSocket;
		
		public DataParseTask(DatagramPacket recvPacket, String msgRecv, DatagramSocket broadcastSocket) {
			this.recvPacket = recvPacket;
			this.msgRecv = msgRecv;
			this.broadcastSocket = broadcastSocket;
		}
		
		public void run() {
			parseResponse(recvPacket, msgRecv , broadcastSocket);
		}

		private void parseResponse(DatagramPacket recvPacket, String msgRecv, DatagramSocket broadcastSocket) {

			Gateway gateway = null;

			try{
				// parse the message
				gateway = MessageFactory.getInstance().parserGateway(recvPacket, msgRecv);

				//remember the socket the message came in on
				gateway.setIncomeSocket(broadcastSocket);

			} catch(AuthErrorException e) {

				// A parse failure is reported to every listener and ends the task before the MAC
				// list is touched.
				if (listeners != null && !listeners.isEmpty()) {
					for (GatewayDiscoveryListener listener : listeners) {
						listener.onAuthError(e.getAuthErrorEvent());
					}
				}

				adminAuthExcuted = false;
				return;

			} catch(ErrorException e) {

				if (listeners != null && !listeners.isEmpty()) {
					for (GatewayDiscoveryListener listener : listeners) {
						listener.onError(e.getErrorEvent());
					}
				}

				adminAuthExcuted = false;
				return;

			}

			//if it is admin
			if (adminAuthExcuted && gateway.getHwv().equalsIgnoreCase("f2") && gateway.getGatewayState() == GatewayState.FW)
			{
				// The HTTP query leaves from the local address the answer came in on, so it uses
				// the same interface.
				RFfrequency status = queryRFreceiveStatus(gateway, broadcastSocket.getLocalAddress());
				gateway.setRFfrequency(status);
			}
			String keeloqID = null;
			// Without allowKeeLog no HTTP request is made and the gateway gets a null KeeLoq ID.
			if(AppManager.allowKeeLog) {
				keeloqID = retrievKeeLoqID(gateway.getIpAddress(), gateway.getPassword(), broadcastSocket.getLocalAddress());
			}
			gateway.setKeeLoqID(keeloqID);

			GatewayDiscoveryEvent foundEvent = new GatewayDiscoveryEvent(this);
			foundEvent.setGateway(gateway);
			gateway.setAdminPassword(adminPassword);
			
			// check and add at once: the same gateway may answer on several sockets in parallel
			boolean isNew;
			synchronized (macAddressList) {
				isNew = !macAddressList.contains(gateway.getMacAddress());
				if (isNew)
					macAddressList.add(gateway.getMacAddress());
			}
			// For example, the first answer for a MAC fires onGatewayFound, and the same gateway
			// answering again through a second interface fires onGatewayUpdate.
			if (isNew) {
				
				if(listeners != null && !listeners.isEmpty() ) {
					for (GatewayDiscoveryListener listener : listeners) {
						listener.onGatewayFound(foundEvent);
					}
				}
				else {
					logger.warn("The listener is null");
				}
			} else {
				
				if(listeners != null && !listeners.isEmpty() ) {
					for (GatewayDiscoveryListener listener : listeners) {
						listener.onGatewayUpdate(foundEvent);
					}
				}
				else {
					logger.warn("The listener is null");
				}
			}
		}
	}


	/**
	 * get the gateway information in secure mode
	 */
	public void getSecureGatewayData(DatagramSocket socket, String macAddress, String password) {


		// Builds "SET:<mac>", a newline, "AUTH:<base64 password>" and a newline, and broadcasts it
		// through the given socket.
		StringBuilder sbRequest = new StringBuilder();

		buildSecureRequest(macAddress, password, sbRequest);

		// Stored first so that gateways parsed from the replies carry this password.
		setAdminPassword(password);

		sendRequest(sbRequest, socket);		
		adminAuthExcuted = false;
	}

	
	private void sendRequest(StringBuilder sbRequest, DatagramSocket localSocket) {

		byte[] request = sbRequest.toString().getBytes();

		// Always sent to the broadcast address; the target gateway is picked by the MAC in the SET
		// line.
		DatagramPacket packet = new DatagramPacket(request, request.length, broadcastAddress, REMOTE_PORT);

		try {
			localSocket.send(packet);

		} catch (IOException e) {
			logger.error("Cannot send packet, see error trace stack: ", e );

		}
		logger.debug("Sent by broadcast.");
	}

	
	public void setGatewaySettings(DatagramSocket socket, String macAddress, String password, String settings) {

		StringBuilder sbRequest = new StringBuilder();

		buildSecureRequest(macAddress, password, sbRequest);

		// Settings text is appended raw after the two header lines.
		sbRequest.append(settings);

		sendRequest(sbRequest, socket);	

	}
	
	public void setRFSettings(Gateway currentGateway, String rfSetting)
	{
		
		// a setting that did not reach the gateway leaves the known frequency as it is
		if (!setRFreceiveStatus(currentGateway, rfSetting)) {
			logger.error("Cannot set the RF receive mode of " + currentGateway.getIpAddress());
			return;
		}
		
		RFfrequency status = queryRFreceiveStatus(currentGateway, currentGateway.getIncomeSocket().getLocalAddress());
		currentGateway.setRFfrequency(status);
		
	}
	
	
	/**
	 * Fetches the system info command over HTTP, with basic auth as user when a password exists,
	 * and returns the KID value, or an empty string when there is no success marker, no KID or an
	 * error.
	 */
	private String retrievKeeLoqID(String ipAddress, String psw,InetAddress inetAddress){
		
		try {
			String urlStr = "http://"+ ipAddress+"/command?XC_FNC=GetSI";
			GCTHttpclient client = new GCTHttpclient();
			byte[] rsp;
			if(psw!=null)
				rsp = client.sendGetRequestWithAuth(urlStr, inetAddress, "user",psw);
			else {
				rsp = client.sendGetRequest(urlStr, inetAddress);
			}
			
			String responseBody = new String(rsp);
			
			if(responseBody != null && responseBody.contains("{XC_SUC}") )
			{

				// Removes eight characters, the length of "{XC_SUC}"; a body
				// "{XC_SUC}{"KID":"1a2b"}" becomes {"data": [{"KID":"1a2b"}]} after wrapping.
				responseBody = responseBody.substring(8, responseBody.length());
				
				String strJsonData = String.format("{\"data\": [%s]}", responseBody);
				JSONTokener jsonTokener = new JSONTokener(strJsonData);
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonTokener);
					JSONArray jsonData = jsonObject.getJSONArray("data");
					if (jsonData.length() > 0) 
					{
						for (int i = 0; i < jsonData.length(); i++) 
						{
							JSONObject item = jsonData.getJSONObject(i);
					
							// The first item that holds a KID decides the result.
							if (item.has("KID")) 
							{
								String id = item.getString("KID");
								// This value is reported as an empty ID.
								if(id.toLowerCase().equalsIgnoreCase("ffffffff"))
									id = "";
								return id;
							}
						}
						
						return "";
					}
					else
					{
						return "";
					}
						
				} catch (JSONException e) {
					logger.error("can not get keeloq id from"+ipAddress, e);
					return "";
				}
					

			}

		} catch (MalformedURLException e) {
			logger.error("can not get keeloq id from "+ipAddress, e);
			return "";
		} catch (IOException e) {
			logger.error("can not get keeloq id from "+ipAddress, e);
			return "";
		}
		return "";
	
	}
	
	/**
	 * Reads the gateway's root page and derives the RF mode from it; every failure, missing marker
	 * or unreadable value yields BOTH.
	 */
	private RFfrequency queryRFreceiveStatus(Gateway gateway, InetAddress inetAddress){
		
		String url = "http://"+gateway.getIpAddress();
		
		try {
			GCTHttpclient client = new GCTHttpclient();
			byte[] rsp;
			if(gateway.getPassword()!=null)
				rsp = client.sendGetRequestWithAuth(url, inetAddress, "user",gateway.getPassword());
			else {
				rsp = client.sendGetRequest(url, inetAddress);
			}
			
			String page = new String(rsp);
			
			boolean f433 = false;
			boolean f868 = false;
			Scanner scanner = new Scanner(page);
			
			// Scanner.findInLine searches only up to the next line break, so both labels must
			// follow the marker on the same line.
			if(scanner.findInLine("RF Empfang:") != null)
			{
				if(scanner.hasNext())
				{
					scanner.findInLine("433 MHz - ");
					String value433 = scanner.next();
					f433 =  Integer.valueOf(value433)!= 0;
					scanner.findInLine("868 MHz - ");
					
					String value868 = scanner.next();
					// Cuts trailing markup, so "0<br>" becomes "0".
					String[] parts868 = value868.split("<");
					f868 =  Integer.valueOf(parts868[0])!= 0;
					
					// For example 433 value 1 and 868 value 0 give F433; two zeros give NULL.
					if(!f433 && !f868) return RFfrequency.NULL;
					if(f433 && !f868) return RFfrequency.F433;
					if(!f433 && f868) return RFfrequency.F868;
					return RFfrequency.BOTH;
				}
			}
			return RFfrequency.BOTH;
		} catch (IOException e) {
			return RFfrequency.BOTH;
		} catch (NumberFormatException | NoSuchElementException e) {
			// a status page whose values are not plain numbers
			return RFfrequency.BOTH;
		}
		
		
	}
	
	
	private boolean setRFreceiveStatus(Gateway currentGateway, String rfSetting){
		
		String command = "/command?XC_FNC=Set&rfm=";
		// rfSetting is appended to the query without encoding.
		String url = "http://"+currentGateway.getIpAddress()+command+rfSetting;
		
		try {
			GCTHttpclient client = new GCTHttpclient();
			InetAddress inetAddress = currentGateway.getIncomeSocket().getLocalAddress();
			if(currentGateway.getPassword()!=null)
				client.sendGetRequestWithAuth(url, inetAddress, "user",currentGateway.getPassword());
			else {
				client.sendGetRequest(url, inetAddress);
			}
			// Success means only that no IOException occurred; the response content is not
			// checked.
			return true;

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	private void buildSecureRequest(String macAddress, String password,
			StringBuilder sbRequest) {

		if (sbRequest == null) {
			logger.error("The StringBuilder is null") ;
			return;
		}
		sbRequest.append("SET:")
		.append(macAddress).append("\n")
		.append("AUTH:").append(Util.base64Encode(password).trim())
		.append("\n");
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	/**
	 * excute the status after the get secure data message is sent!
	 */
	public void setAdminAuthExecuted(boolean executed) {

		adminAuthExcuted = executed;
	}

	/**
	 * Sends the feature key without auth and reports success only when the body contains
	 * "{XC_SUC}".
	 */
	public boolean sendSetFeatureKey(String ipAddress, InetAddress inetAddress, String featureKey){
		
		try {
			String urlStr = "http://"+ ipAddress+"/command?XC_FNC=SU&code="+featureKey;
			GCTHttpclient client = new GCTHttpclient();
			byte[] rsp = client.sendGetRequest(urlStr, inetAddress);
			String responseBody = new String(rsp);
			if(responseBody != null && responseBody.contains("{XC_SUC}") )
			{
				return true;
			}
			else {
				return false;
			}
		} catch (MalformedURLException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	
	public boolean sendSetKeeLoq(String ipAddress, InetAddress inetAddress, String keeloqID, String keeloqKey){
		
		try {
			// ID and key are appended to the query without encoding; success again depends on
			// "{XC_SUC}" in the body.
			String urlStr = "http://"+ ipAddress+"/command?XC_FNC=SetKL&id=" + keeloqID +"&data="+ keeloqKey;
			GCTHttpclient client = new GCTHttpclient();
			byte[] rsp = client.sendGetRequest(urlStr, inetAddress);
			String responseBody = new String(rsp);
			if(responseBody != null && responseBody.contains("{XC_SUC}") )
			{
				return true;
			}
			else {
				return false;
			}
		} catch (MalformedURLException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Creates daemon threads; the default constructor uses its own anonymous factory instead of
	 * this one.
	 */
	public Thread newThread(Runnable r) {
		Thread th = new Thread(r);
		th.setDaemon(true);
		return th;
	}

	public void removeListener(GatewayDiscoveryListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public  void clearMacList() {
		// Locks the same list as the check-and-add in parseResponse, so a clear never interleaves
		// with it; afterwards every gateway counts as found again.
		synchronized (macAddressList) {
			macAddressList.clear();
		}
	}
}
