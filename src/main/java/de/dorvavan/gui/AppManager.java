/*
 * Holds one global, mutable flag that starts as false.
 */
package de.dorvavan.gui;

public class AppManager {
	public static boolean allowKeeLog = false;
}
