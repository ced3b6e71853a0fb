/*
 * IOException subtype whose only constructor requires a message and passes it on to IOException.
 */
package de.dorvavan.java.services;

import java.io.IOException;

public class GatewayExecutionException extends IOException {

	private static final long serialVersionUID = 4135947686407255559L;

	public GatewayExecutionException(String message) {
		super(message);
	}
}
