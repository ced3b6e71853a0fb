/*
 * Checks how the elero address list is loaded from a semicolon-separated CSV with a header line,
 * how rows are looked up by gateway MAC, and how a found address is sent to a gateway.
 * setAddressLib must be called before getEleroAddress; lookups return null for MACs that have no
 * kept row.
 */
package com.jalsavik.aioflash.extension.elero;

import static harness.Harness.GATEWAY_ADDRESS;
import static harness.Harness.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Harness.StandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EleroAddressInitializerTest {

	/**
	 * JUnit creates a new instance for each test method, so each test starts with an empty
	 * initializer.
	 */
	private final EleroAddressInitializer initializer = new EleroAddressInitializer();

	@Test
	public void theAddressOfAListedGatewayIsSentToIt() throws Exception {
		try (StandIn gateway = startGateway()) {
			assertTrue(initializer.setAddressLib(csv("MAC;NodeID;SerNr\n02-77-00-00-00-01;255;4096\n")));

			EleroAddress address = initializer.getEleroAddress("02-77-00-00-00-01");

			assertEquals(255, address.nodeID);
			assertEquals(4096, address.serNr);
			// The address goes out as one HTTP call; 255 and 4096 appear in the adr value as FF
			// and 1000 in hex.
			assertTrue(initializer.setEleroAddressToGateway(GATEWAY_ADDRESS, address));
			gateway.await("type=setERAdr&adr=0000FF001000 -> 200 {XC_SUC}");
		}
	}

	@Test
	public void withoutACsvFileTheInternalListIsLoaded() {
		// A null stream loads the internal list instead and still reports success; that list has
		// no row for this MAC.
		assertTrue(initializer.setAddressLib(null));
		assertNull(initializer.getEleroAddress("02-77-00-00-00-01"));
	}

	@Test
	public void badRowsAreDroppedAndColonMacsKept() {
		// Five rows: a colon MAC, a lowercase dashed MAC, a NodeID that is not a number, a row
		// with two fields, and a plain valid row.
		assertTrue(initializer.setAddressLib(csv("MAC;NodeID;SerNr\n"
				+ "00:1A:2B:3C:4D:5E;7;8\n"
				+ "00-1a-2b-3c-4d-60;1;1\n"
				+ "00-1A-2B-3C-4D-61;x;1\n"
				+ "00-1A-2B-3C-4D-62;1\n"
				+ "00-1A-2B-3C-4D-5F;9;10\n")));

		// The colon row is found with a dashed key, and the dashed row with a lowercase colon key,
		// so the lookup matches across both separators and cases.
		assertEquals(7, initializer.getEleroAddress("00-1A-2B-3C-4D-5E").nodeID);
		assertEquals(10, initializer.getEleroAddress("00:1a:2b:3c:4d:5f").serNr);
		// The lowercase dashed row, the non-numeric NodeID row and the short row are not found.
		assertNull(initializer.getEleroAddress("00-1A-2B-3C-4D-60"));
		assertNull(initializer.getEleroAddress("00-1A-2B-3C-4D-61"));
		assertNull(initializer.getEleroAddress("00-1A-2B-3C-4D-62"));
	}

	private static InputStream csv(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
	}
}
