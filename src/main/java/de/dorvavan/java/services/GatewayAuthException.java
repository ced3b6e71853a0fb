/*
 * IOException subtype with only the default constructor, so it carries no message.
 */
package de.dorvavan.java.services;

import java.io.IOException;

public class GatewayAuthException extends IOException {

	private static final long serialVersionUID = 3898847489535020642L;

}
