package de.dorvavan.java.services.impl;

import static harness.Harness.GATEWAY_ADDRESS;
import static harness.Harness.startGateway;
import static org.junit.Assert.assertTrue;

import de.dorvavan.java.services.GatewayHttpService;
import de.dorvavan.message.Gateway;

import harness.Harness.StandIn;

import org.junit.Test;

public class GatewayHttpServiceImplTest {

	@Test
	public void aslCommandsAndLedColour() throws Exception {
		try (StandIn gateway = startGateway("--user-password", "pw")) {
			GatewayHttpService service = new GatewayHttpServiceImpl();

			assertTrue(service.enterASL(GATEWAY_ADDRESS));
			assertTrue(service.resetASL(GATEWAY_ADDRESS));
			assertTrue(service.errorASL(GATEWAY_ADDRESS));
			gateway.await("XC_FNC=SIAUerrorASL -> 200 {XC_SUC}");

			Gateway target = new Gateway();
			target.setIpAddress(GATEWAY_ADDRESS);
			target.setPassword("pw");
			// RED with the matching password is sent as data 0101, with the user password as
			// XC_PASS.
			assertTrue(service.setLed(Gateway.GatewayLedColor.RED, target));
			gateway.await("XC_FNC=SendSC&type=RGB&data=0101&XC_PASS=pw -> 200 {XC_SUC}");
			target.setPassword("old");
			service.setLed(Gateway.GatewayLedColor.OFF, target);
			gateway.await("XC_FNC=SendSC&type=RGB&data=0100&XC_PASS=old -> 200 {XC_AUT}");
		}
	}
}
