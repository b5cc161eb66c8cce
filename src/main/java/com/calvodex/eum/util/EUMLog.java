/*
 * Sends each message through one shared java.util.logging logger at INFO level.
 */
package com.calvodex.eum.util;

import java.util.logging.Logger;

/**
 * The product's logger: each line goes to java.util.logging at INFO, which by default prints it
 * on the console.
 */
public class EUMLog {

	private static final Logger LOGGER = Logger.getLogger("com.calvodex.eum");

	public static void log(String message) {
		LOGGER.info(message);
	}
}
