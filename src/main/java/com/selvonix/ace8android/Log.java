package com.selvonix.ace8android;

import org.slf4j.LoggerFactory;

/**
 * Tag-based static logging on slf4j: messages take {} placeholders for the arguments, and a
 * Throwable as the last argument is logged with its stack trace.
 */
public final class Log {

	private Log() {
	}

	public static void d(String tag, String message, Object... args) {
		LoggerFactory.getLogger(tag).debug(message, args);
	}
}
