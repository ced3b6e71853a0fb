/*
 * Writes ASL transfer log text to a fixed file in the temp directory. printf formats its arguments
 * and println adds the platform line separator, and both pass through one synchronized append.
 */
package de.dorvavan.java.services.amber;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Appends the log of an ASL transfer to asl_update.log in java.io.tmpdir.
 */
public class FilePrinter {

	private static final File LOG_FILE = new File(System.getProperty("java.io.tmpdir"), "asl_update.log");

	private static Log logger = LogFactory.getLog(FilePrinter.class);

	private FilePrinter() {
	}

	public static void printf(String format, Object... args) {
		append(String.format(format, args));
	}

	public static void println() {
		append(System.getProperty("line.separator"));
	}

	/**
	 * Each call opens the file in append mode, writes and closes it, so nothing is buffered
	 * between calls.
	 */
	private static synchronized void append(String text) {
		try {
			FileWriter writer = new FileWriter(LOG_FILE, true);
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// A failed write is only logged and never reaches the caller.
			logger.error("Cannot write the ASL log.", e);
		}
	}
}
