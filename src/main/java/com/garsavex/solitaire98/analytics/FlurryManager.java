package com.garsavex.solitaire98.analytics;

import android.app.Application;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.garsavex.solitaire98.R;

import java.util.Map;

/**
 * Simple Flurry manager
 */

public class FlurryManager {

	// Debug or release mode
	public static boolean DEBUG = true;
	// If Flurry is ready to send events
	public static boolean isInit = false;
	// Store the ID of the current page (for time tracing)
	public static String currentPage;

	/**
	 * Init the manager
	 */
	public static void init(Application app, boolean debug) {
		// All log methods below return early until this flag is set, so events sent before init
		// are dropped, not queued.
		currentPage = "";
		DEBUG = debug;
		isInit = true;
		new FlurryAgent.Builder()
				.withLogEnabled(true)
				.withCaptureUncaughtExceptions(true)
				.withContinueSessionMillis(10)
				.withLogLevel(Log.VERBOSE)
				.build(app, app.getString(getFlurryResourceId()));
	}

	/*
	 * Display a page, set time from the last one
	 */
	public static void logPage(String id) {
		// Logging the page already open is ignored, so its timer keeps running. The init check
		// comes first because currentPage is only set to "" by init.
		if(!isInit || id.equals(currentPage)) {
			return;
		}
		// An empty currentPage means no page is open yet, so there is no timer to end.
		if(!currentPage.equals("")) {
			FlurryAgent.endTimedEvent("page_" + currentPage);
		}
		// Timed under "page_" + id, for example "menu" becomes "page_menu". This is the same name
		// the next page change passes to endTimedEvent.
		FlurryAgent.logEvent("page_" + id, true);
		currentPage = id;
	}

	/*
	 * Display a page, set time from the last one
	 */
	public static void logPage(String id, Map<String, String> params) {
		if(!isInit || id.equals(currentPage)) {
			return;
		}
		if(!currentPage.equals("")) {
			FlurryAgent.endTimedEvent("page_" + currentPage);
		}
		FlurryAgent.logEvent("page_" + id, params, true);
		currentPage = id;
	}

	/*
	 * Log a simple event with no parameters
	 * timer ID: to end it later (evt ID)
	 */
	public static void logEvent(String id, boolean timer) {
		if(!isInit) return;
		FlurryAgent.logEvent(id, timer);
	}

	/*
	 * Log a simple event
	 * timer ID: to end it later (evt ID)
	 */
	public static void logEvent(String id, Map<String, String> params, boolean timer) {
		if(!isInit) return;
		FlurryAgent.logEvent(id, params, timer);
	}

	/*
	 * End a timed event with its ID...
	 */
	public static void endTimedEvent(String id) {
		if(!isInit) return;
		FlurryAgent.endTimedEvent(id);
	}

	/*
	 * Pick the right ID
	 */
	public static int getFlurryResourceId() {
		// DEBUG, as set by init, picks which string resource supplies the Flurry key.
		return DEBUG ? R.string.flurry_debug_id : R.string.flurry_release_id;
	}
}
