/*
 * Checks three pieces under Robolectric: how FloatMapManager sorts URLs into host-type codes, the
 * lines LogManager writes for each level and for object sizes, and what networkStatus logs about
 * the active network. The log checks read lines back through ShadowLog for the "LogManager" tag,
 * each shaped as the Log priority number, a space, then the message.
 */
package com.galdador.android.floatapp.floatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.galdador.android.floatapp.floatmap.manager.FloatMapManager;
import com.galdador.android.floatapp.floatmap.util.LogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatMapManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void linkClasses() {
		FloatMapManager fMgr = FloatMapManager.getInstance();
		// Each row pairs a URL with its expected code as a string, parsed before comparing; the
		// URL is the assertion message, so a failing row names itself. Codes are compared, not
		// interpreted: classic output alone differs from classic output with mini=1, and a search
		// mentioning maps classic matches the maps pages while a plain search does not.
		String[][] cases = {
				{ "https://maps.google.com/?q=Taipei", "10" },
				{ "https://www.google.com/maps/place/Taipei", "10" },
				{ "https://accounts.google.com/ServiceLogin", "10" },
				{ "https://www.google.com/accounts/Logout", "10" },
				{ "https://maps.google.com/?output=classic", "11" },
				{ "https://maps.google.com/?output=classic&mini=1", "10" },
				{ "https://www.example.com/maps", "12" },
				{ "https://www.google.com/search?q=maps+classic", "10" },
				{ "https://www.google.com/search?q=taipei", "12" } };
		for (String[] c : cases) {
			assertEquals(c[0], Integer.parseInt(c[1]), fMgr.getGooleMapHostType(c[0], app));
		}
	}

	/**
	 * Returns every LogManager line so far as "priority message"; a warning starts with 5, since
	 * Log.WARN is 5.
	 */
	private static List<String> logs() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogManager")) {
			lines.add(item.type + " " + item.msg);
		}
		return lines;
	}

	@Test
	public void logManagerWritesEachLevelAndObjectSize() {
		for (LogManager.LEVEL level : LogManager.LEVEL.values()) {
			LogManager.out(level, this, level.name());
		}
		LogManager.outOfObjectSize("Map", "abc");
		LogManager.outOfObjectSize("Map", null);
		List<String> lines = logs();
		// These priorities follow the declaration order of LogManager.LEVEL, so the i-th line must
		// carry the i-th level's priority and end with that level's name; reordering the enum
		// breaks this list.
		int[] types = { Log.DEBUG, Log.INFO, Log.WARN, Log.VERBOSE, Log.ERROR };
		for (int i = 0; i < types.length; i++) {
			assertTrue(lines.get(i), lines.get(i).startsWith(types[i] + " Class Name = FloatMapManagerTest, Thread : "));
			assertTrue(lines.get(i), lines.get(i).endsWith(" : " + LogManager.LEVEL.values()[i].name()));
		}
		// The two size lines come after the five level lines: a three-character string is reported
		// as 10 bytes and null as -1.
		assertEquals(Log.WARN + " Class Name = Map, This Object size : 10 byte", lines.get(5));
		assertEquals(Log.WARN + " Class Name = Map, This Object size : -1 byte", lines.get(6));
	}

	@Test
	public void networkStatusLogsActiveNetwork() {
		FloatMapManager.getInstance().networkStatus(app);
		List<String> lines = logs();
		// With Robolectric's default connected network, networkStatus writes six lines under the
		// FloatMapView class name: the first ends with the detailed state, the fourth with the
		// connected flag.
		assertEquals(6, lines.size());
		assertTrue(lines.toString(), lines.get(0).startsWith(Log.DEBUG + " Class Name = FloatMapView, Thread : "));
		assertTrue(lines.toString(), lines.get(0).endsWith("DetailedState = CONNECTED"));
		assertTrue(lines.toString(), lines.get(3).endsWith("isConnected = true"));

		ShadowLog.clear();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, networkStatus logs nothing at all instead of failing.
		shadowOf(cm).setActiveNetworkInfo(null);
		FloatMapManager.getInstance().networkStatus(app);
		assertTrue(logs().isEmpty());
	}
}
