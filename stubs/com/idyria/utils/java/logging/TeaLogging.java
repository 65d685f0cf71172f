/*
 * Stand-in for the maker's TeaLogging (com.idyria.utils), which is not to be
 * had here: only the calls this library makes, handed on to java.util.logging.
 */
package com.idyria.utils.java.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TeaLogging {

	private static final Logger logger = Logger.getLogger("tea");

	public static void teaLogInfo(String message) {
		logger.info(message);
	}

	public static void teaLogFine(String message) {
		logger.fine(message);
	}

	public static boolean teaIsLoggable(Level level) {
		return logger.isLoggable(level);
	}

}
