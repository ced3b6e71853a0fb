package com.jalsavik.aioflash;

import com.jalsavik.aioflash.controller.AioFlashController;

/**
 * Starts the flash tool: the controller opens the main window.
 */
public class AioFlashApplication {

	public static final String VERSION = "1.0";

	public static void main(String[] args) {
		// Command-line arguments are ignored; the controller alone decides what opens.
		AioFlashController.getInstance().showMainWindow();
	}
}
