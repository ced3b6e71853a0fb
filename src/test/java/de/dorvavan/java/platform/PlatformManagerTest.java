/*
 * Checks the network information the platform manager reads on the test host, expected to be Linux
 * with the route on veth-app and one DNS server. It also checks that asking for an unsupported
 * system name throws OSNotSupportException with a fixed message.
 */
package de.dorvavan.java.platform;

import static harness.Harness.requireHarness;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.dorvavan.exception.OSNotSupportException;
import de.dorvavan.model.LocalGatewayInfo;

import java.util.Collections;

import org.junit.Test;

public class PlatformManagerTest {

	@Test
	public void theNetworkInfoOfThisHostAndAnUnsupportedSystem() throws Exception {
		requireHarness();
		PlatformManager platform = PlatformManager.getInstance();
		// The expected values below hold only on a Linux host set up by the harness.
		assertEquals(PlatformManager.LINUX, PlatformManager.CURRENT_OS);

		NetworkInfo info = platform.getNetworkInfo(platform.getOSName());

		LocalGatewayInfo route = info.getGatewayInfo();
		assertEquals("veth-app", route.getGatewayInterfaceId());
		assertEquals("0.0.0.0", route.getGatewayIpAddress());
		assertEquals(Collections.singletonList("10.77.0.2"), info.getDnsList());
		try {
			// The OS name is passed as a string, so an unknown name can be tried on any host.
			platform.getNetworkInfo("Windows XP");
			fail("no NetworkInfo for Windows XP");
		} catch (OSNotSupportException e) {
			assertEquals("Windows XP does not support yet.", e.getMessage());
		}
	}
}
