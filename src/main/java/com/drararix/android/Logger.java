/*
 * Wraps android.util.Log with a tag and a minimum level, both fixed at construction. Each method
 * forwards to the matching Log call only when the stored level is at or below that method's level.
 * Log constants rise VERBOSE < DEBUG < INFO < WARN < ERROR, so a logger built with Log.INFO passes
 * info, warn and error calls and silently drops verbose and debug ones.
 */
package com.drararix.android;

import android.util.Log;

public class Logger {

	protected String tag;
	/**
	 * Messages below this level are dropped, so a value above Log.ERROR, such as Log.ASSERT,
	 * suppresses every method here.
	 */
	protected int logLevel;

	protected Logger(String tag, int logLevel) {
		this.tag = tag;
		this.logLevel = logLevel;
	}

	public static Logger getLogger(String tag, int logLevel) {
		// Builds a fresh instance on every call, so each caller holds its own tag and level.
		return new Logger(tag, logLevel);
	}

	public void verbose(String message) {
		if(logLevel <= Log.VERBOSE) {
			Log.v(tag, message);
		}
	}

	public void verbose(String message, Throwable throwable) {
		if(logLevel <= Log.VERBOSE) {
			Log.v(tag, message, throwable);
		}
	}

	public void debug(String message) {
		if(logLevel <= Log.DEBUG) {
			Log.d(tag, message);
		}
	}

	public void debug(String message, Throwable throwable) {
		if(logLevel <= Log.DEBUG) {
			Log.d(tag, message, throwable);
		}
	}

	public void info(String message) {
		if(logLevel <= Log.INFO) {
			Log.i(tag, message);
		}
	}

	public void info(String message, Throwable throwable) {
		if(logLevel <= Log.INFO) {
			Log.i(tag, message, throwable);
		}
	}

	public void warn(String message) {
		if(logLevel <= Log.WARN) {
			Log.w(tag, message);
		}
	}

	public void warn(String message, Throwable throwable) {
		if(logLevel <= Log.WARN) {
			Log.w(tag, message, throwable);
		}
	}

	public void error(String message) {
		if(logLevel <= Log.ERROR) {
			Log.e(tag, message);
		}
	}

	public void error(String message, Throwable throwable) {
		if(logLevel <= Log.ERROR) {
			Log.e(tag, message, throwable);
		}
	}
}
