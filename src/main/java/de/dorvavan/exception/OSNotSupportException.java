package de.dorvavan.exception;

/**
 * The current operating system has no NetworkInfo implementation.
 */
public class OSNotSupportException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public OSNotSupportException(String message) {
		super(message);
	}
}
