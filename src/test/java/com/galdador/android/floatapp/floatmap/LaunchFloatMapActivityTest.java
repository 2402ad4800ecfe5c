/*
 * Checks LaunchFloatMapActivity, which finishes in onCreate after asking LaunchPad to start the
 * map service, or, when the service already runs, after loading the link into its map. Each case
 * first resets the FloatMapManager singleton by reflection so that a map URL saved by an earlier
 * case cannot carry over.
 */
package com.galdador.android.floatapp.floatmap;

import static com.galdador.android.floatapp.floatmap.FloatMapTests.SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.galdador.android.floatapp.floatmap.manager.FloatMapManager;
import com.galdador.android.floatapp.floatmap.service.FloatMapService;
import com.galdador.android.pip.common.FloatWindow;
import com.galdador.android.tablet.floatapp2.floatmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import launchpad.LaunchPad;

@RunWith(RobolectricTestRunner.class)
public class LaunchFloatMapActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Wraps a URL in an ACTION_VIEW intent, the form in which a link tapped elsewhere arrives.
	 */
	private static Intent link(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	@Test
	public void mapsLinkAsksLaunchPadToStartMapThenReloadsRunningMap() throws Exception {
		ReflectionHelpers.setStaticField(FloatMapManager.class, "instance", null);
		Activity activity = Robolectric.buildActivity(LaunchFloatMapActivity.class, link("https://maps.google.com/?q=Taipei")).create().get();
		assertTrue(activity.isFinishing());
		// The start request names this package and the service class, which LaunchPad reads to
		// start it.
		Intent start = shadowOf(app).peekNextStartedService();
		assertEquals("com.galdador.android.launchpad.startfloatapp", start.getAction());
		assertEquals(app.getPackageName(), start.getStringExtra("packagename"));
		assertEquals(SERVICE, start.getStringExtra("classname"));

		LaunchPad launchPad = new LaunchPad();
		// LaunchPad starts the service, whose map loads the linked address.
		launchPad.handleStartedServices();
		FloatMapService service = (FloatMapService) launchPad.getService(SERVICE);
		WebView map = (WebView) service.mFloatWindow.findViewById(R.id.map_view);
		assertEquals("https://maps.google.com/?q=Taipei", shadowOf(map).getLastLoadedUrl());

		// With the service running and minimized, a second link sends no start request; the
		// running map loads it and returns to NORMAL.
		service.setFloatWindowStatus(FloatWindow.FloatAppStatus.MIN);
		Robolectric.buildActivity(LaunchFloatMapActivity.class, link("https://maps.google.com/?q=Tainan")).create();
		assertNull(shadowOf(app).peekNextStartedService());
		assertEquals("https://maps.google.com/?q=Tainan", shadowOf(map).getLastLoadedUrl());
		assertEquals(FloatWindow.FloatAppStatus.NORMAL, service.getFloatWindowStatus());
	}

	@Test
	public void onlyWebLinksWithHostBecomeMapUrl() {
		// Only http or https links with a host, in either letter case, are kept; http:maps has no
		// host, and geo and file links are other schemes, so all three fall back to the default
		// address.
		String[][] cases = {
				{ "http://maps.google.com/?q=a", "http://maps.google.com/?q=a" },
				{ "HTTPS://maps.google.com/?q=b", "HTTPS://maps.google.com/?q=b" },
				{ "http:maps", "https://maps.google.com" },
				{ "geo:25.03,121.56", "https://maps.google.com" },
				{ "file:///sdcard/map.html", "https://maps.google.com" } };
		for (String[] c : cases) {
			ReflectionHelpers.setStaticField(FloatMapManager.class, "instance", null);
			Robolectric.buildActivity(LaunchFloatMapActivity.class, link(c[0])).create();
			assertEquals(c[0], c[1], FloatMapManager.getInstance().getMapURL(app));
		}
		ReflectionHelpers.setStaticField(FloatMapManager.class, "instance", null);
		// An intent with no data gives the default address too.
		Robolectric.buildActivity(LaunchFloatMapActivity.class, new Intent()).create();
		assertEquals("https://maps.google.com", FloatMapManager.getInstance().getMapURL(app));
	}
}
