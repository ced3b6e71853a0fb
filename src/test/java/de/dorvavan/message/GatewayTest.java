/*
 * Checks how Gateway derives its revision, version label, LED commands and supported features.
 * These come from the hardware, software and firmware versions and the feature flag, which the
 * gateway helper sets on a fresh Gateway.
 */
package de.dorvavan.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dorvavan.message.Gateway.GatewayRevision;

import org.junit.Test;

public class GatewayTest {

	@Test
	public void theRevisionFollowsHardwareSoftwareAndFirmwareVersion() {
		// An empty hardware version gives V1, while "2" gives V2 and is replaced by "f1".
		assertEquals(GatewayRevision.V1, gateway("", null, "n.a.", "").getGatewayRevision());
		assertEquals(GatewayRevision.V2, gateway("2", null, "n.a.", "").getGatewayRevision());
		assertEquals("f1", gateway("2", null, "n.a.", "").getHwv());
		// With hardware f3, the software version picks the revision: f5 gives V3 on 2.1.2 but
		// INTERNORM on 2.8.1, F0 gives V2 and f9 gives UNKNOWN; with no software version, getSWV
		// returns the hardware version in upper case.
		assertEquals(GatewayRevision.V3, gateway("f3", "f5", "2.1.2", "").getGatewayRevision());
		assertEquals("F3", gateway("f3", null, "2.1.2", "").getSWV());
		assertEquals(GatewayRevision.INTERNORM, gateway("f3", "f5", "2.8.1", "").getGatewayRevision());
		assertEquals(GatewayRevision.V2, gateway("f3", "F0", "2.8.1", "").getGatewayRevision());
		// Hardware versions FA and fa both lead to V4+, so case does not matter here.
		assertEquals(GatewayRevision.V_4_2_PLUS, gateway("FA", null, "2.8.1", "").getGatewayRevision());
		assertEquals(GatewayRevision.UNKNOWN, gateway("f3", "f9", "2.8.1", "").getGatewayRevision());
		assertEquals("Gateway V4+", gateway("fa", null, "2.8.1", "").getGatewayVersion());
		assertArrayEquals(new String[] { "", "ON", "OFF" }, gateway("fb", null, "2.8.1", "").getGatewayLedCommands());
		// Kopp frequency is supported from firmware 2.8.0 on, not on 2.7.9.
		assertTrue(gateway("f3", "f3", "2.8.0", "").isSupportKoppFrequency());
		assertFalse(gateway("f3", "f3", "2.7.9", "").isSupportKoppFrequency());
	}

	@Test
	public void featureFlagsAndVersionsDecideWhatAGatewaySupports() {
		// The same flag 02 means extender support on f1 but not on f3 with software f5.
		assertTrue(gateway("f1", null, "2.8.1", "02").isSupportExtender());
		assertFalse(gateway("f1", null, "2.8.1", "02").isSupportSensorMode());
		assertFalse(gateway("f3", "f5", "2.8.1", "02").isSupportExtender());
		assertTrue(gateway("f1", null, "2.8.1", "04").isIROnly());
		assertTrue(gateway("f1", null, "2.8.1", "08").isRFOnly());
		// Flag 11 adds "(PRE+E)" to the version label.
		assertEquals("IR/RF Gateway V2 (PRE+E)", gateway("f1", null, "2.8.1", "11").getGatewayVersion());
		assertTrue(gateway("f6", null, "2.8.1", "01").isSupportFeatureFlag());
		assertFalse(gateway("f3", "f8", "2.8.1", "01").isSupportFeatureFlag());
		assertFalse(gateway("f2", null, "2.8.1", "01").isSupportFeatureFlag());

		// EEPROM backup needs firmware 2.0.8 or later and is refused on f4; RF EEPROM backup also
		// needs an RF version to be set, here 0101.
		assertTrue(gateway("f3", "f3", "2.0.8", "").supportedEEPROMBackup());
		assertFalse(gateway("f3", "f3", "2.0.7", "").supportedEEPROMBackup());
		assertFalse(gateway("f4", null, "2.8.1", "").supportedEEPROMBackup());
		Gateway rf = gateway("f3", "f3", "2.5.0", "");
		assertFalse(rf.supportedRFEEPROMBackup());
		rf.setRFV("0101");
		assertTrue(rf.supportedRFEEPROMBackup());
		assertTrue(gateway("f3", "f3", "2.1.0", "").isSupportDhcpAndAdvanced());
		// Firmware 2.1.0 supports DHCP and advanced settings but 11.0.1 does not, so a higher
		// version is not always enough.
		assertFalse(gateway("f3", "f3", "11.0.1", "").isSupportDhcpAndAdvanced());
	}

	/**
	 * Builds a Gateway with only these four fields set; null and empty strings are passed through
	 * as they are.
	 */
	private static Gateway gateway(String hwv, String swv, String version, String ff) {
		Gateway gateway = new Gateway();
		gateway.setHwv(hwv);
		gateway.setSWV(swv);
		gateway.setFWVersion(version);
		gateway.setFf(ff);
		return gateway;
	}
}
