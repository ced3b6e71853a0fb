/*
 * Checked exception carrying an AuthErrorEvent, which is attached through the setter after
 * construction and stays null until then.
 */
package de.dorvavan.exception;

import de.dorvavan.java.services.event.AuthErrorEvent;

public class AuthErrorException  extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private AuthErrorEvent authErrorEvent;
	
	public void setAuthErrorEvent(AuthErrorEvent authErrorEvent) {
		this.authErrorEvent = authErrorEvent;
	}
	
	public AuthErrorEvent getAuthErrorEvent() {
		return this.authErrorEvent;
	}
}
