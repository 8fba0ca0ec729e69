/*
 * Filters library messages by a process-wide verbosity level, MEDIUM by default, then writes them
 * to the Android log under one tag.
 */
package com.garsavex.gpcpkit;

import android.util.Log;

public class GPCPLogs {
	public enum LogLevel {
		NONE,
		LOW,
		MEDIUM,
		HIGH
	}

	private static GPCPLogs instance = new GPCPLogs();

	private GPCPLogs.LogLevel level = LogLevel.MEDIUM;

	static void log(String str) {
		GPCPLogs.log(str, LogLevel.LOW);
	}

	static void log(String str, GPCPLogs.LogLevel level) {
		if (level == null) {
			level = LogLevel.LOW;
		}
		// A higher ordinal means more verbose. At MEDIUM a HIGH message (3 > 2) is dropped and a
		// LOW one (1) is written.
		if (level == LogLevel.NONE || GPCPLogs.instance.level == LogLevel.NONE || level.ordinal() > GPCPLogs.instance.level.ordinal()) {
			return;
		}
		Log.i("GPCPKit", str);
	}

	public static void setLevel(GPCPLogs.LogLevel level) {
		GPCPLogs.instance.level = level;
	}

}
