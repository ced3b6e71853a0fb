/*
 * Checks gateway discovery against gateways started with startGateway. The listener puts each
 * callback as a kind and a value into one queue, and next and take read them in order, each
 * waiting up to 10 s. The first test covers finding a gateway, GET updates, secure data with wrong
 * and right admin passwords, and settings. The second covers RF frequency, KeeLoq and feature key
 * requests over HTTP, and shows that a failed frequency setting keeps the old value. The third
 * runs the single-socket service.
 */
package de.dorvavan.java.services.impl;

import static harness.Harness.GATEWAY_ADDRESS;
import static harness.Harness.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dorvavan.gui.AppManager;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.message.Gateway;

import harness.Harness.StandIn;

import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GatewayDiscoveryServiceTest {

	private static final String MAC = "02-77-00-00-00-51";

	/** what the listener was told: "found", "update", "auth" or "error", with the event */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	/**
	 * The found and update callbacks store the Gateway, the auth callback the MAC and the error
	 * callback the event itself, so take returns what each test asserts on.
	 */
	private final GatewayDiscoveryListener listener = new GatewayDiscoveryListener() {
		public void onGatewayFound(GatewayDiscoveryEvent event) {
			events.add(new Object[] { "found", event.getGateway() });
		}

		public void onGatewayUpdate(GatewayDiscoveryEvent event) {
			events.add(new Object[] { "update", event.getGateway() });
		}

		public void onAuthError(AuthErrorEvent event) {
			events.add(new Object[] { "auth", event.getMacAddress() });
		}

		public void onError(GatewayErrorEvent event) {
			events.add(new Object[] { "error", event });
		}
	};

	@Test
	public void discoveryReportsGatewaysSettingsAndAuthErrors() throws Exception {
		try (StandIn gateway = startGateway("--mac", MAC, "--name", "Kitchen", "--admin-password", "secret",
				"--user-password", "pw")) {
			GatewayDiscoveryService service = GatewayDiscoveryServiceFactory.getService();
			service.addListener(listener);
			service.startService();

			Gateway found = next("found");
			assertEquals("Kitchen", found.getName());
			assertEquals(MAC, found.getMacAddress());
			assertEquals(GATEWAY_ADDRESS, found.getIpAddress());
			assertEquals(Gateway.GatewayState.FW, found.getGatewayState());
			assertEquals("2.8.1", found.getFWVersion());
			// A GET sent after discovery comes back as an update, not as another found event.
			service.sendGetMessage();
			assertEquals(MAC, next("update").getMacAddress());

			// The socket the gateway was found on is reused for the secure and settings requests.
			DatagramSocket socket = found.getIncomeSocket();
			service.getSecureGatewayData(socket, MAC, "wrong");
			// A wrong admin password gives an auth error for this MAC and no update.
			assertEquals(MAC, take("auth"));
			service.getSecureGatewayData(socket, MAC, "secret");
			Gateway secure = next("update");
			// With the right admin password, the update carries both passwords.
			assertEquals("pw", secure.getPassword());
			assertEquals("secret", secure.getAdminPassword());

			service.setGatewaySettings(socket, MAC, "secret", "NAME:Hall\n");
			assertEquals("Hall", next("update").getName());
			// A key the gateway does not know gives an error event instead of an update.
			service.setGatewaySettings(socket, MAC, "secret", "COLOUR:red\n");
			take("error");
		}
	}

	@Test
	public void httpRequestsReachTheDiscoveredGateway() throws Exception {
		String mac = "02-77-00-00-00-52";
		try (StandIn gateway = startGateway("--mac", mac, "--admin-password", "secret", "--user-password", "pw")) {
			// KeeLoq data is reported only while this static flag is set, and the flag stays set
			// for later tests.
			AppManager.allowKeeLog = true;
			GatewayDiscoveryService service = GatewayDiscoveryServiceFactory.getService();
			service.addListener(listener);
			service.startService();
			Gateway found = next("found");
			// Before any KeeLoq ID is set, the gateway reports an empty one.
			assertEquals("", found.getKeeLoqID());
			service.getSecureGatewayData(found.getIncomeSocket(), mac, "secret");
			Gateway secure = next("update");

			// Setting "2" selects 868 MHz, as the gateway's log line below confirms.
			service.setRFSettings(secure, "2");
			assertEquals(Gateway.RFfrequency.F868, secure.getRFfrequency());
			gateway.await("/command?XC_FNC=Set&rfm=2 -> 200");
			gateway.await("RF Empfang: 433 MHz - 0 868 MHz - 1");

			// Both HTTP requests go to the gateway address from the bind address found by
			// discovery and report success as true.
			assertTrue(service.sendSetKeeLoq(GATEWAY_ADDRESS, secure.getBindAddress(), "0A0B0C0D", "00112233"));
			assertTrue(service.sendSetFeatureKey(GATEWAY_ADDRESS, secure.getBindAddress(), "FK-1234"));
			gateway.await("XC_FNC=SU&code=FK-1234 -> 200 {XC_SUC}");
			service.sendGetMessage();
			// A new GET shows the KeeLoq ID set above.
			assertEquals("0A0B0C0D", next("update").getKeeLoqID());

			// a setting the gateway does not get leaves the frequency known before
			gateway.close();
			service.setRFSettings(secure, "1");
			assertEquals(Gateway.RFfrequency.F868, secure.getRFfrequency());
		}
	}

	/**
	 * The timeout stops the test if the last query holds the caller after the gateway has closed.
	 */
	@Test(timeout = 60000)
	public void theSingleSocketServiceFindsTheGatewayToo() throws Exception {
		try (StandIn gateway = startGateway("--mac", "02-77-00-00-00-53")) {
			GatewayDiscoveryService service = new GatewayDiscoveryServiceImpl();
			service.addListener(listener);
			service.startService();

			Gateway found = next("found");
			assertEquals("02-77-00-00-00-53", found.getMacAddress());
			service.sendGetMessage(found);
			assertEquals("02-77-00-00-00-53", next("update").getMacAddress());
			// a gateway that does not answer the query does not hold the caller
			gateway.close();
			// The gateway is closed and does not answer, and the call is expected to return
			// anyway.
			service.sendGetMessage(found);
		}
	}

	/**
	 * Casts the value of the next event to a Gateway after take has checked its kind.
	 */
	private Gateway next(String kind) throws InterruptedException {
		return (Gateway) take(kind);
	}

	/**
	 * A missing event fails with the expected kind named; an event of another kind fails the kind
	 * check, so events must arrive in the order the test reads them.
	 */
	private Object take(String kind) throws InterruptedException {
		Object[] event = events.poll(10, TimeUnit.SECONDS);
		assertTrue("no event, expected " + kind, event != null);
		assertEquals(kind, event[0]);
		return event[1];
	}
}
