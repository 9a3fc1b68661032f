/*
 * Singleton that forwards messages to Android's log under the tag "ntls". log and trace both write
 * at verbose level, while debug and info write at their own levels.
 */
package com.velrolor.tools;

import android.util.Log;

public class Logger {

	private static final String TAG = "ntls";
	private static Logger instance;

	public static synchronized Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public void log(String msg) {
		Log.v(TAG, msg);
	}

	public void debug(String msg) {
		Log.d(TAG, msg);
	}

	public void info(String msg) {
		Log.i(TAG, msg);
	}

	public void trace(String msg) {
		Log.v(TAG, msg);
	}
}
