package com.galdador.android.floatapp.floatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.galdador.android.floatapp.floatmap.service.FloatMapService;
import com.galdador.android.pip.common.FloatWindow;
import com.galdador.android.tablet.floatapp2.floatmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatMapServiceTest {

	@Test
	public void startedServiceShowsMapWindow() {
		FloatMapService service = Robolectric.buildService(FloatMapService.class).create().startCommand(0, 1).get();
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		assertEquals(1, views.size());
		FloatWindow window = (FloatWindow) views.get(0).findViewById(R.id.title_bar).getParent();
		assertTrue(window == service.mFloatWindow);
		WebView map = (WebView) window.findViewById(R.id.map_view);
		assertEquals("https://maps.google.com", shadowOf(map).getLastLoadedUrl());
	}
}
