package de.dorvavan.java.services.listener;

/**
 * The listener interface that notifies a timeout operation.
 */
public interface TimeoutListener {

	/**
	 * Occurs when a timeout event is triggered.
	 */
	public void onTimeout();
}
