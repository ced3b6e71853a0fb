package de.dorvavan.java.services.impl;

import static harness.Harness.GATEWAY_ADDRESS;
import static harness.Harness.discoverGateway;
import static harness.Harness.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dorvavan.java.services.GatewayAuthException;
import de.dorvavan.java.services.GatewaySettingCallback;
import de.dorvavan.message.Gateway;

import harness.Harness.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GatewaySettingServiceImplTest {

	private static final String MAC = "02-77-00-00-00-61";

	@Test(timeout = 60000)
	public void settingsSystemIdAndKoppFrequency() throws Exception {
		// a password with a character that a URL reserves
		try (StandIn gateway = startGateway("--mac", MAC, "--admin-password", "se&cret")) {
			Gateway found = discoverGateway();
			GatewaySettingServiceImpl service = new GatewaySettingServiceImpl();
			final List<Object> results = new ArrayList<Object>();
			// Success records the new gateway's name, an auth error records its message, and any
			// other failure records "error".
			GatewaySettingCallback callback = new GatewaySettingCallback() {
				public void onSuccess(Gateway newGateway) {
					results.add(newGateway.getName());
				}

				public void onError() {
					results.add("error");
				}

				public void onAuthError(String message) {
					results.add("auth " + message);
				}
			};

			service.setGatewaySetting(found, "se&cret", "NAME:Office\n", callback);
			// A wrong password gives onAuthError with the gateway's MAC as the message.
			service.setGatewaySetting(found, "wrong", "NAME:Attic\n", callback);
			// An unknown setting key ends in onError.
			service.setGatewaySetting(found, "se&cret", "COLOUR:red\n", callback);
			Gateway absent = new Gateway();
			absent.setMacAddress("02-77-00-00-00-6F");
			// This gateway shares the socket of the discovered one, so only the MAC differs from a
			// gateway that answers; the call ends in onError.
			absent.setIncomeSocket(found.getIncomeSocket());
			service.setGatewaySetting(absent, "se&cret", "NAME:Cellar\n", callback);
			// The list is compared right after the calls, so each callback must have run by the
			// time setGatewaySetting returns.
			assertEquals("[Office, auth " + MAC + ", error, error]", results.toString());

			// Each value set is read back with a separate request; the result of setKoppFreq is
			// not checked.
			assertTrue(service.setSystemID(GATEWAY_ADDRESS, "se&cret", "77AA"));
			assertEquals("77AA", service.getSystemID(GATEWAY_ADDRESS, "se&cret"));
			service.setKoppFreq(GATEWAY_ADDRESS, "se&cret", "05");
			assertEquals("05", service.getKoppFreq(GATEWAY_ADDRESS, "se&cret"));
			try {
				service.getSystemID(GATEWAY_ADDRESS, "wrong");
				fail("a wrong password is refused");
			} catch (GatewayAuthException e) {
				gateway.await("XC_FNC=GetSI&XC_PASS=wrong -> 200 {XC_AUT}");
			}
		}
	}
}
