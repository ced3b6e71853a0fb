package de.dorvavan.java.services.impl;

import static harness.Harness.GATEWAY_ADDRESS;
import static harness.Harness.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.dorvavan.java.services.GatewayAuthException;
import de.dorvavan.java.services.GatewayGeolocationService;
import de.dorvavan.java.services.GatewayGeolocationServiceFactory;

import harness.Harness.StandIn;

import java.util.Map;

import org.junit.Test;

public class GatewayGeolocationServiceImplTest {

	private final GatewayGeolocationService service = GatewayGeolocationServiceFactory.getService();

	@Test
	public void aLocationSetOnTheGatewayIsReadBack() throws Exception {
		try (StandIn gateway = startGateway("--admin-password", "secret")) {
			service.setGatewayGeolocation(GATEWAY_ADDRESS, -33.9, -70.6, "secret");
			gateway.await("XC_FNC=setLocation&long=FD3E&lat=FEAD&XC_PASS=secret -> 200 {XC_SUC}");

			// The array holds the values in the setter's argument order, -33.9 first; they are
			// compared within 0.01 after the round trip through the hex fields.
			double[] location = service.getGatewayGeolocation(GATEWAY_ADDRESS, "secret");

			assertEquals(-33.9, location[0], 0.01);
			assertEquals(-70.6, location[1], 0.01);
			try {
				service.getGatewayGeolocation(GATEWAY_ADDRESS, "wrong");
				fail("a wrong password is refused");
			} catch (GatewayAuthException e) {
				gateway.await("{XC_AUT}");
			}
		}
	}

	@Test
	public void searchResultsResolveToTheirCoordinates() throws Exception {
		// Only Sydney has a display name and numeric lat and lon; the entry with lat "north" and
		// the one with no name or lon are dropped, leaving one entry.
		Map<String, double[]> result = service.resolveGeolocation("[{\"display_name\":\"Sydney\",\"lat\":\"-33.86\","
				+ "\"lon\":\"151.21\"},{\"display_name\":\"Nowhere\",\"lat\":\"north\",\"lon\":\"1\"},{\"lat\":\"1\"}]");

		assertEquals(1, result.size());
		assertEquals(-33.86, result.get("Sydney")[0], 0.001);
		assertEquals(151.21, result.get("Sydney")[1], 0.001);
	}
}
