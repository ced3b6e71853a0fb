/*
 * Finds gateways on the local network and talks to them over UDP and HTTP. A GET header is
 * broadcast to port 1901 from one broadcast-enabled socket, and a daemon BroadcastRecvThread reads
 * replies from that same socket. Each reply goes through parseResponse, which may add the RF mode
 * and a KeeLoq ID fetched over HTTP and then tells the listeners whether the gateway's MAC address
 * is new or already known. Authenticated requests broadcast SET/AUTH lines, and the
 * adminAuthExcuted flag, set from outside and cleared after sends and errors, decides whether F2
 * firmware replies also get their RF mode queried. Register listeners before calling
 * discoveryGateways or startService, because replies are only passed to listeners present when
 * they arrive.
 */
package de.dorvavan.java.services.impl;

import de.dorvavan.exception.AuthErrorException;
import de.dorvavan.exception.ErrorException;
import de.dorvavan.gui.AppManager;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.message.Gateway.GatewayState;
import de.dorvavan.message.Gateway.RFfrequency;
import de.dorvavan.message.GetMessage;
import de.dorvavan.message.MessageFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GatewayDiscoveryServiceImpl implements GatewayDiscoveryService {

    /**
     * Bound to an ephemeral local port, so it both sends the broadcasts and receives the gateways'
     * replies, which BroadcastRecvThread reads; closing it is what stops that thread.
     */
    private DatagramSocket broadcastSocket;
    /**
     * Copy-on-write list, so parseResponse can iterate it on the receiver thread while other
     * threads add or remove listeners.
     */
    private CopyOnWriteArrayList<GatewayDiscoveryListener> listeners;
    private InetAddress broadcastAddress;
    private static Log logger = LogFactory.getLog(GatewayDiscoveryServiceImpl.class);
    private BroadcastRecvThread broadcastRecvThread;
    /**
     * Used to store the MAC address of each gateway.
     */
    private List<String> macAddressList = new ArrayList<String>();
    /**
     * While true, parseResponse queries the RF mode of F2 gateways in firmware state; every error
     * path and getSecureGatewayData set it back to false.
     */
    private boolean adminAuthExcuted;
    /**
     * Copied into every Gateway built by parseResponse, so all later replies carry the last
     * password given to getSecureGatewayData or setAdminPassword.
     */
    private String adminPassword;
    /**
     * UDP port on the gateways that receives the GET, SET and AUTH messages, for broadcasts and
     * unicast queries alike.
     */
    private static final int REMOTE_PORT = 1901;
    /** how long the unicast query waits for the gateway's answer, in ms */
    private static final int UNICAST_TIMEOUT = 5000;
    private static final String BROADCAST_ADDRESS = "255.255.255.255";
    /**
     * Throws if the socket cannot be opened, so an instance always has a usable broadcast socket
     * and an empty listener list.
     */
    public GatewayDiscoveryServiceImpl() throws IOException {

        listeners = new CopyOnWriteArrayList<GatewayDiscoveryListener>();

        // Resolves the limited-broadcast address once; every broadcast send reuses it.
        broadcastAddress = InetAddress.getByName(BROADCAST_ADDRESS);
        broadcastSocket = new DatagramSocket();
        broadcastSocket.setBroadcast(true);
    }



    // This method must be used AFTER adding discovery listeners
    public void discoveryGateways()  {
        // Sends the broadcast only; replies are handled by the receiver thread started in
        // startService.
        sendGetMessage();
    }

	public void sendGetMessage() {
        GetMessage getMessage = new GetMessage();
        // The GET message is the header text alone, encoded with the platform default charset.
        byte[] buf = getMessage.getHeader().getBytes();

        DatagramPacket broadcastMsg = new DatagramPacket(buf, buf.length);
        try {
            broadcastMsg.setAddress(broadcastAddress);
            broadcastMsg.setPort(REMOTE_PORT);
            // Fire-and-forget: errors are only logged, and any reply arrives asynchronously on
            // broadcastSocket.
            broadcastSocket.send(broadcastMsg);
        } catch (UnknownHostException e) {
            logger.error("Broadcast address cannot be understood! Strange!", e);
        } catch (IOException e) {
            logger.error("Cannot send the broadcast message.", e);
        }
    }
	
	/**
	 * Queries one gateway directly and waits synchronously for its reply, unlike the broadcast
	 * overload whose replies go to the receiver thread.
	 */
	public void sendGetMessage(Gateway currentGateway) {
        GetMessage getMessage = new GetMessage();
        byte[] buf = getMessage.getHeader().getBytes();

        DatagramPacket broadcastMsg = new DatagramPacket(buf, buf.length);
        logger.info("Query gateway information after firmware update");
        DatagramSocket socket = null;
        try {
            InetAddress addr = InetAddress.getByName(currentGateway.getIpAddress());
            broadcastMsg.setAddress(addr);
            broadcastMsg.setPort(REMOTE_PORT);
            // A separate socket, so this reply is read here and is not taken by the receiver
            // thread listening on broadcastSocket.
            socket = new DatagramSocket();
            // Bounds the wait to 5000 ms; a timeout is an IOException and ends up in the log
            // below, with no listener notified.
            socket.setSoTimeout(UNICAST_TIMEOUT);
            socket.send(broadcastMsg);
            
            DatagramPacket recvPacket = null;
            // Replies longer than 512 bytes are truncated by DatagramSocket.receive.
            byte[] buff = new byte[512];
            recvPacket = new DatagramPacket(buff, buff.length);
            socket.receive(recvPacket);
            
            byte[] recData = recvPacket.getData();
            // ISO-8859-1 maps each byte to one char, so the string has exactly getLength()
            // characters whatever the bytes are.
            String msgRecv = new String(recData, 0, recvPacket.getLength(),
                    Charset.forName("ISO-8859-1"));
            logger.debug("-----------The message received from unicast is :-----------");
            logger.debug(msgRecv);
            logger.debug("------------------------------------------------------------");
            // Runs on the caller's thread, so listener callbacks from this path happen
            // synchronously inside this call.
            parseResponse(recvPacket, msgRecv);
        } catch (UnknownHostException e) {
            logger.error("Gateway address cannot be understood! Strange!", e);
        } catch (IOException e) {
            logger.error("Cannot send the get message.", e);
        } finally {
            // Closed in every case, including timeouts, so each query leaves no open socket
            // behind.
            if (socket != null)
                socket.close();
        }
    }


    public void addListener(GatewayDiscoveryListener listener) {
        // Prevents duplicates, so each listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // start the service
    public void startService() {
        // Sends the broadcast before the receiver starts; the socket is already bound, so replies
        // wait in its receive buffer until the thread reads them.
        sendGetMessage();
        broadcastRecvThread = new BroadcastRecvThread();
        // Daemon, so a running receiver does not keep the JVM alive on exit.
        broadcastRecvThread.setDaemon(true);
        broadcastRecvThread.start();
    }

    /**
     * stop the broadcast recv thread if no listeners remain.
     */
    public void stopService() {
        // Does nothing while any listener is still registered, so each listener must be removed
        // first for the thread to stop.
        if (listeners == null || listeners.isEmpty())
            broadcastRecvThread.stopRecv();
    }

    // Listen to all responses
    private class BroadcastRecvThread extends Thread {
        /**
         * Volatile so that stopRecv, called from another thread, is seen by the loop.
         */
        private volatile boolean running = true;

        public void run() {
            // Each pass blocks in receive; the loop ends only after stopRecv clears running and
            // the socket close wakes the blocked receive.
            while (running) {
                try {
                    DatagramPacket recvPacket = null;
                    byte[] buff = new byte[512];
                    recvPacket = new DatagramPacket(buff, buff.length);

                    // Blocks until a datagram arrives; once stopRecv has closed the socket, it
                    // throws SocketException.
                    broadcastSocket.receive(recvPacket);
                    byte[] recData = recvPacket.getData();
                    String msgRecv = new String(recData, 0, recvPacket
                            .getLength(), Charset.forName("ISO-8859-1"));
                    logger
                            .debug("-----------The message received is :-----------");
                    logger.debug(msgRecv);
                    logger
                            .debug("-----------------------------------------------");
                    parseResponse(recvPacket, msgRecv);
                } catch (SocketException e) {

                    // A closed socket while running is false is the normal stop path and is only
                    // logged at debug level; the loop condition then ends the thread.
                    if (e.getMessage().equals("Socket closed")) {
                        if (!running) {
                            logger.debug("Broadcast Receiving thread is closed!");
                           
                        }
                    }

                  
                  
                    // Any socket error leaves authentication off for later replies, and the loop
                    // keeps running if running is still true.
                    adminAuthExcuted = false;
                } catch (IOException e) {
                    logger.error("IO exception", e);
                    adminAuthExcuted = false;
                }
            }
        }

        public void stopRecv() {
            running = false;
            broadcastSocket.close();
        }
    }

    /**
     * Broadcasts the SET/AUTH request for the given MAC and keeps the password so that parsed
     * gateways carry it; the socket argument is not used for sending.
     */
    public void getSecureGatewayData(DatagramSocket socket,
                                     String macAddress, String password) {
        StringBuilder sbRequest = new StringBuilder();
        buildSecureRequest(macAddress, password, sbRequest);
        setAdminPassword(password);
        sendRequest(sbRequest, macAddress);

        // Cleared right after sending, so the reply to this request is parsed with
        // adminAuthExcuted false unless setAdminAuthExecuted sets it again.
        adminAuthExcuted = false;
    }

    private void sendRequest(StringBuilder sbRequest, String macAddress) {

        // Always sent to the broadcast address on port 1901 through the shared socket; the
        // macAddress in the body selects the gateway.
        byte[] request = sbRequest.toString().getBytes();

        try {
            DatagramPacket packet = new DatagramPacket(request, request.length,
                    broadcastAddress, REMOTE_PORT);
            broadcastSocket.send(packet);
            logger.debug("Sent by broadcast.");
        } catch (IOException e) {
            logger.error("Cannot send packet, see error trace stack: ", e);
        }
    }

    /**
     * @brief: Sent the settings of the gateway.
     */
    public void setGatewaySettings(DatagramSocket socket,
                                   String macAddress, String password, String settings) {

        // Same SET/AUTH prefix as getSecureGatewayData, with the settings text appended verbatim
        // after the AUTH line.
        StringBuilder sbRequest = new StringBuilder();
        buildSecureRequest(macAddress, password, sbRequest);
        sbRequest.append(settings);
        sendRequest(sbRequest, macAddress);
    }

    /**
     * Set the RF receive settings for a single input gateway; there are three
     * modes:
     * <ul>
     * <li>the gateway only receives the 433 MHz BiDi signal;</li>
     * <li>the gateway only receives the 868 MHz BiDi signals; and</li>
     * <li>the gateway receives both 433 and 868 signals</li>
     * <p/>
     * </ul>
     */
    public void setRFSettings(Gateway currentGateway, String rfSetting) {
        // a setting that did not reach the gateway leaves the known frequency as it is
        if (!setRFreceiveStatus(currentGateway, rfSetting)) {
            // No read-back is done when the set request could not be sent.
            logger.error("Cannot set the RF receive mode of " + currentGateway.getIpAddress());
            return;
        }
        // Reads the mode back from the status page instead of trusting rfSetting; that query
        // returns BOTH on any failure, so a failed read-back records BOTH.
        RFfrequency status = queryRFreceiveStatus(currentGateway);
        currentGateway.setRFfrequency(status);
    }

    /**
     * Synchronized because both the receiver thread and sendGetMessage(Gateway) call it, and it
     * reads and grows macAddressList; clearMacList uses the same lock.
     */
    private synchronized void parseResponse(DatagramPacket recvPacket,
                                            String msgRecv) {

        Gateway gateway = null;
        try {
            gateway = MessageFactory.getInstance().parserGateway(recvPacket,
                    msgRecv);
        } catch (AuthErrorException e) {
            // Parse failures notify onAuthError or onError, clear the auth flag and return before
            // any found or update event, so a failed reply never reaches macAddressList.
            if ((listeners != null) && !(listeners.isEmpty())) {
                for (GatewayDiscoveryListener listener : listeners) {
                    listener.onAuthError(e.getAuthErrorEvent());
                }
            }
            adminAuthExcuted = false;
            return;
        } catch (ErrorException e) {

            if ((listeners != null) && !(listeners.isEmpty())) {
                for (GatewayDiscoveryListener listener : listeners) {
                    listener.onError(e.getErrorEvent());
                }
            }
            adminAuthExcuted = false;

            return;
        }
        // Query the RF receive mode of authenticated F2 gateways running firmware.
        if (adminAuthExcuted && gateway.getHwv().equalsIgnoreCase("f2")
                && (gateway.getGatewayState() == GatewayState.FW)) {
            RFfrequency status = queryRFreceiveStatus(gateway);
            gateway.setRFfrequency(status);
        }

        String keeloqID = null;

        // The ID stays null when the KeeLoq lookup is turned off, and is an empty string when the
        // lookup runs but finds nothing or fails.
        if (AppManager.allowKeeLog) {
            // A blocking HTTP call with 3 s timeouts, made while the lock is held, so other
            // replies wait behind it.
            keeloqID = retrievKeeLoqID(gateway.getIpAddress());
        }

        gateway.setKeeLoqID(keeloqID);

        GatewayDiscoveryEvent foundEvent = new GatewayDiscoveryEvent(this);
        foundEvent.setGateway(gateway);

        gateway.setAdminPassword(adminPassword);
        // The first reply from a MAC gives onGatewayFound; every later one, including unicast
        // answers, gives onGatewayUpdate until clearMacList empties the list.
        if (!macAddressList.contains(gateway.getMacAddress())) {
            macAddressList.add(gateway.getMacAddress());

            if ((listeners != null) && !(listeners.isEmpty())) {
                for (GatewayDiscoveryListener listener : listeners) {
                    listener.onGatewayFound(foundEvent);
                }

            } else {

                logger.warn("The listener is null");
            }
        } else {

            if ((listeners != null) && !(listeners.isEmpty())) {
                for (GatewayDiscoveryListener listener : listeners)
                    listener.onGatewayUpdate(foundEvent);
            } else {

                logger.warn("The listener is null");
            }
        }

    }

    /**
     * Fetches the GetSI command page and returns the KID value, or an empty string on any failure,
     * a missing success marker, or a missing KID.
     */
    private String retrievKeeLoqID(String ipAddress) {

        HttpURLConnection urlConn = null;
        try {
            String urlStr = "http://" + ipAddress
                    + "/command?XC_FNC=GetSI";
            URL url = new URL(urlStr);
            urlConn = (HttpURLConnection) url
                    .openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setConnectTimeout(3000);
            urlConn.setReadTimeout(3000);
            urlConn.setDoInput(true);
            urlConn.connect();
            InputStream in = urlConn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[256];
            int nRead;
            // Reads the body in 256-byte chunks until end of stream; the bytes are decoded with
            // the platform default charset.
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
            String responseBody = new String(buffer.toByteArray());

            if (responseBody != null && responseBody.contains("{XC_SUC}")) {
                // Drops the first eight characters, the length of {XC_SUC}; for example
                // {XC_SUC}{"KID":"1234"} becomes {"KID":"1234"} and is then wrapped as {"data":
                // [{"KID":"1234"}]}.
                responseBody = responseBody.substring(8,
                        responseBody.length());
                String strJsonData = String.format(
                        "{\"data\": [%s]}", responseBody);
                JSONTokener jsonTokener = new JSONTokener(strJsonData);
                try {
                    JSONObject jsonObject = new JSONObject(jsonTokener);

                    JSONArray jsonData = jsonObject.getJSONArray("data");
                    if (jsonData.length() > 0) {
                        // The first item that has a KID decides the result; items without one are
                        // skipped.
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject item = jsonData.getJSONObject(i);
                            if (item.has("KID")) {
                                String id = item.getString("KID");
                                // ffffffff in any letter case is returned as an empty ID.
                                if (id.toLowerCase().equalsIgnoreCase("ffffffff")) {
                                    id = "";
                                }
                                return id;
                            }
                        }
                    } else {
                        return "";
                    }
                } catch (JSONException e) {
                    return "";
                }

            } else {
                return "";
            }
        } catch (MalformedURLException e) {
            return "";
        } catch (IOException e) {
            return "";
        } finally {
            if (urlConn != null)
                urlConn.disconnect();
        }
        // Reached when the array has items but none has a KID.
        return "";
    }

    /**
     * Reads the gateway's root HTTP page and derives the RF mode from its 433 and 868 MHz
     * counters; every failure to read or parse returns BOTH.
     */
    private RFfrequency queryRFreceiveStatus(Gateway gateway) {
        HttpURLConnection urlConn = null;
        URL getUrl = null;
        String url = "http://" + gateway.getIpAddress();
        try {
            getUrl = new URL(url);
            urlConn = (HttpURLConnection) getUrl.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setReadTimeout(4000);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);

            // Basic authentication with the fixed user name "user" is added only when the gateway
            // has a password.
            if (gateway.getPassword() != null) {
                String strAuth = "user:" + gateway.getPassword();
                urlConn.addRequestProperty("Authorization", "Basic "
                        + Util.base64Encode(strAuth));
            }

            urlConn.connect();

            // The status code itself is ignored; a status of 400 or above makes getInputStream
            // throw, which falls back to BOTH.
            urlConn.getResponseCode();

            BufferedReader bis = new BufferedReader(new InputStreamReader(
                    urlConn.getInputStream()));

            String strLine = null;
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, so the page becomes one string for the Scanner
            // to search.
            while ((strLine = bis.readLine()) != null) {
                sb.append(strLine);
            }
            String page = sb.toString();
            Scanner scanner = new Scanner(page);

            // Without the "RF Empfang:" label the page gives no RF information and BOTH is
            // returned.
            if (scanner.findInLine("RF Empfang:") != null) {
                if (scanner.hasNext()) {
                    // getDown the value of MHz - 433
                    scanner.findInLine("433 MHz - ");
                    // next() takes the whitespace-delimited token after "433 MHz - ", so it must
                    // be a plain integer.
                    String value433 = scanner.next();
                    boolean f433 = (Integer.valueOf(value433) != 0);

                    scanner.findInLine("868 MHz - ");

                    String value868 = scanner.next();
                    // The 868 value can be followed directly by markup; for "0<br>" the part
                    // before "<" is "0". With "433 MHz - 1" and "868 MHz - 0<br>", f433 is true
                    // and f868 false, giving F433.
                    String[] parts868 = value868.split("<");
                    boolean f868 = (Integer.valueOf(parts868[0]) != 0);

                    // Two zero counters map to NULL, one nonzero counter to its own band, and two
                    // nonzero counters to BOTH.
                    if ((!f433 && !f868)) {
                        return RFfrequency.NULL;
                    } else if ((f433 && !f868)) {
                        return RFfrequency.F433;
                    } else if ((!f433 && f868)) {
                        return RFfrequency.F868;
                    } else {
                        return RFfrequency.BOTH;
                    }
                } else {
                    return RFfrequency.BOTH;
                }

            } else {

                return RFfrequency.BOTH;
            }

        } catch (IOException e) {
            return RFfrequency.BOTH;
        } catch (NumberFormatException | NoSuchElementException e) {
            // a status page whose values are not plain numbers
            return RFfrequency.BOTH;
        } finally {
            if (urlConn != null)
                urlConn.disconnect();
        }
    }

    /**
     * Sends the set command with rfSetting appended unescaped to the query, and reports whether an
     * HTTP response was received.
     */
    private boolean setRFreceiveStatus(Gateway currentGateway, String rfSetting) {
        HttpURLConnection urlConn = null;
        URL getUrl = null;
        String command = "/command?XC_FNC=Set&rfm=";
        String url = "http://" + currentGateway.getIpAddress() + command
                + rfSetting;
        try {
            getUrl = new URL(url);
            urlConn = (HttpURLConnection) getUrl.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setReadTimeout(4000);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);

            if (currentGateway.getPassword() != null) {
                String strAuth = "user:" + currentGateway.getPassword();
                urlConn.addRequestProperty("Authorization", "Basic "
                        + Util.base64Encode(strAuth));
            }

            urlConn.connect();
            // Any status code counts as success; only an IOException, such as a refused connection
            // or a read timeout, returns false.
            urlConn.getResponseCode();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * @param macAddress
     * @param password
     * @brief: Build the secure get message that is used to enter the authentication
     * mode.
     */
    private void buildSecureRequest(String macAddress, String password,
                                    StringBuilder sbRequest) {
        // With a null builder nothing is appended and the caller sends whatever its builder holds.
        if (sbRequest == null) {
            logger.error("The StringBuilder is null");
            return;
        }
        // Builds "SET:" plus the MAC and a newline, then "AUTH:" plus the trimmed Base64 of the
        // password and a newline; callers may append more lines after this.
        sbRequest.append("SET:").append(macAddress).append("\n").append(
                "AUTH:").append(Util.base64Encode(password).trim()).append("\n");
    }

    /**
     * Set the administration password.
     *
     * @param adminPassword
     */
    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    /**
     * Get the administration password.
     */
    public String getAdminPassword() {
        return adminPassword;
    }

    /**
     * Enables the RF query in parseResponse for replies that arrive until the next reset.
     */
    public void setAdminAuthExecuted(boolean executed) {
        adminAuthExcuted = executed;
    }



    /**
     * Sends the feature key through the SU command over HTTP to ipAddress; the inetAddress
     * argument is not used.
     */
    public boolean sendSetFeatureKey(String ipAddress, InetAddress inetAddress,
                                     String featureKey) {

        HttpURLConnection urlConn = null;
        try {
            String urlStr = "http://" + ipAddress + "/command?XC_FNC=SU&code="
                    + featureKey;
            URL url = new URL(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setConnectTimeout(3000);
            urlConn.setReadTimeout(3000);
            urlConn.setDoInput(true);
            urlConn.connect();
            InputStream in = urlConn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[256];
            int nRead;
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
            String responseBody = new String(buffer.toByteArray());

            // Success means the body contains {XC_SUC}; a reply without it, a bad URL or any I/O
            // error returns false.
            if (responseBody != null && responseBody.contains("{XC_SUC}")) {
                return true;
            } else {
                return false;
            }
        } catch (MalformedURLException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (urlConn != null)
                urlConn.disconnect();
        }

    }

    /**
     * Same request and success check as sendSetFeatureKey, using the SetKL command with the id and
     * data values appended unescaped.
     */
    public boolean sendSetKeeLoq(String ipAddress, InetAddress inetAddress,
                                 String keeloqID, String keeloqKey) {
        HttpURLConnection urlConn = null;
        try {
            String urlStr = "http://" + ipAddress
                    + "/command?XC_FNC=SetKL&id=" + keeloqID + "&data="
                    + keeloqKey;
            URL url = new URL(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setConnectTimeout(3000);
            urlConn.setReadTimeout(3000);
            urlConn.setDoInput(true);
            urlConn.connect();
            InputStream in = urlConn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[256];
            int nRead;
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
            String responseBody = new String(buffer.toByteArray());

            if (responseBody != null && responseBody.contains("{XC_SUC}")) {
                return true;
            } else {
                return false;
            }
        } catch (MalformedURLException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (urlConn != null)
                urlConn.disconnect();
        }

    }

    /**
     * Removing the last listener is what lets a later stopService actually stop the receiver
     * thread.
     */
    public void removeListener(GatewayDiscoveryListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void clearMacList() {
        // the same lock as parseResponse, which reads and adds to the list
        synchronized (this) {
            // After clearing, the next reply from each gateway is reported through onGatewayFound
            // again instead of onGatewayUpdate.
            macAddressList.clear();
        }

    }

}
