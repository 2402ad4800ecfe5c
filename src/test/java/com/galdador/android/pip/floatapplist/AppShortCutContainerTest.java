/*
 * Checks the float map's shortcut bar, AppShortCutContainer, whose cells are
 * FloatAppAndShortCutIcon views, one for the app itself and one for each other float app. Before
 * each test, two more float app services are registered with the package manager under the float
 * app intent filter. The float map is then opened through the LaunchPad, and the bar and the float
 * map's remote interface are kept for the tests. The tests read the cell order, lay out and draw
 * the bar and its cells, and check the hint count, the start intent sent on a click, and the
 * icon's helper methods.
 */
package com.galdador.android.pip.floatapplist;

import static com.galdador.android.floatapp.floatmap.FloatMapTests.SERVICE;
import static com.galdador.android.floatapp.floatmap.FloatMapTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galdador.android.floatapp.floatmap.FloatMapTests;
import com.galdador.android.floatapp.floatmap.service.FloatMapService;
import com.galdador.android.pip.common.IFloatAppService;
import com.galdador.android.pip.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import launchpad.LaunchPad;

@RunWith(RobolectricTestRunner.class)
public class AppShortCutContainerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LaunchPad launchPad = new LaunchPad();
	private AppShortCutContainer bar;
	private IFloatAppService binder;

	@Before
	public void openFloatMapWithTwoMoreFloatApps() throws Exception {
		for (String name : new String[] { "note", "clock" }) {
			ComponentName floatApp = new ComponentName("com.example." + name, "com.example." + name + ".Service");
			// Each app is added as a service and given the filter, and the bar then holds cells
			// for note and clock beside the app's own.
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(floatApp);
			shadowOf(app.getPackageManager()).addIntentFilterForService(floatApp,
					new IntentFilter("com.galdador.android.tablet.pip2.PICK_PIPPLUGIN"));
		}
		FloatMapService service = FloatMapTests.open(launchPad, new Intent());
		bar = (AppShortCutContainer) service.mFloatWindow.findViewById(R.id.shortcut_container);
		binder = launchPad.getBinder(SERVICE);
	}

	/**
	 * Package names of the cells from left to right, joined by single spaces.
	 */
	private String order() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < bar.getChildCount(); i++) {
			names.append(((FloatAppAndShortCutIcon) bar.getChildAt(i)).getPackageName()).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void givenFloatAppsComeFirstInGivenOrder() throws Exception {
		String own = app.getPackageName();
		// At first the app's own cell leads, followed by clock and then note.
		assertEquals(own + " com.example.clock com.example.note", order());
		// The lists use the bracketed, comma-separated form of List.toString that LaunchPad sends.
		// com.example.gone is not installed and gets no cell. Clock and the own app move to the
		// front in the given order, and note, left out of the list, follows them.
		binder.refreshAppList("[com.example.gone, com.example.clock, " + own + "]",
				"[com.example.gone.Service, com.example.clock.Service, " + SERVICE + "]");
		idle();
		assertEquals("com.example.clock " + own + " com.example.note", order());
	}

	@Test
	public void cellsOfEqualWidthWithOwnAppAndPressedBackgrounds() {
		bar.layout(0, 0, 476, 40);
		// With 3 cells and a 2 pixel gap between neighbours, each cell is (476 - 4) / 3 = 157
		// wide, so the lefts are 0, 159 and 318.
		int width = (476 - 2 * 2) / 3;
		for (int i = 0; i < 3; i++) {
			assertEquals(i * (width + 2), bar.getChildAt(i).getLeft());
			assertEquals(width, bar.getChildAt(i).getWidth());
		}
		bar.draw(new Canvas(Bitmap.createBitmap(476, 40, Bitmap.Config.ARGB_8888)));

		// The first cell, the app's own, uses the left tab backgrounds; the middle cell has none
		// until pressed; the last uses the right tab.
		FloatAppAndShortCutIcon own = (FloatAppAndShortCutIcon) bar.getChildAt(0);
		assertEquals(R.drawable.ic_tab_enable, shadowOf(own.getDrawable()).getCreatedFromResId());
		own.refreshDrawableState();
		assertEquals(R.drawable.tab_left_enable, shadowOf(own.getBackground()).getCreatedFromResId());
		own.setPressed(true);
		assertEquals(R.drawable.tab_left_p, shadowOf(own.getBackground()).getCreatedFromResId());
		View middle = bar.getChildAt(1), last = bar.getChildAt(2);
		middle.refreshDrawableState();
		assertNull(middle.getBackground());
		middle.setPressed(true);
		assertEquals(R.drawable.tab_mid_p, shadowOf(middle.getBackground()).getCreatedFromResId());
		last.setPressed(true);
		assertEquals(R.drawable.tab_right_p, shadowOf(last.getBackground()).getCreatedFromResId());
	}

	@Test
	public void hintCountShowsOnIcon() {
		FloatAppAndShortCutIcon icon = (FloatAppAndShortCutIcon) bar.getChildAt(1);
		icon.layout(0, 0, 150, 40);
		// A positive hint draws one text, its number; a hint of 0 or -1 draws nothing.
		int[] hints = { 3, 0, -1 };
		int[] texts = { 1, 0, 0 };
		for (int i = 0; i < hints.length; i++) {
			icon.setHint(hints[i]);
			Canvas canvas = new Canvas(Bitmap.createBitmap(150, 40, Bitmap.Config.ARGB_8888));
			icon.draw(canvas);
			assertEquals(texts[i], shadowOf(canvas).getTextHistoryCount());
		}
		icon.setHint(3);
		Canvas canvas = new Canvas(Bitmap.createBitmap(150, 40, Bitmap.Config.ARGB_8888));
		icon.draw(canvas);
		assertEquals("3", shadowOf(canvas).getDrawnTextEvent(0).text);
	}

	@Test
	public void clickAsksLaunchPadToStartThatFloatApp() {
		// The third cell is note, and clicking it sends the launch pad's start intent naming that
		// app's package and class.
		bar.getChildAt(2).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("com.galdador.android.launchpad.startfloatapp", start.getAction());
		assertEquals("com.example.note", start.getStringExtra("packagename"));
		assertEquals("com.example.note.Service", start.getStringExtra("classname"));
	}

	@Test
	public void iconHelpersForLaunchPad() {
		FloatAppAndShortCutIcon icon = (FloatAppAndShortCutIcon) bar.getChildAt(1);
		ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Service");
		// Cell 1 is clock, and all three helpers name the same clock service.
		assertEquals(clock, icon.getStartServiceIntent().getComponent());
		assertEquals(clock, icon.getIconComponentName());
		assertEquals(clock, icon.getComponentName());
		icon.layout(0, 0, 150, 40);
		// The bitmap is taken at the laid-out size, so it is 150 wide.
		Bitmap bitmap = icon.getViewBitmap(icon);
		assertEquals(150, bitmap.getWidth());

		// Checked after idle(); the relayout moves the cell to 50,5 and keeps its 150 width.
		icon.sendReSetLayoutHandler(50, 5);
		idle();
		assertEquals(50, icon.getLeft());
		assertEquals(5, icon.getTop());
		assertEquals(150, icon.getWidth());
		// Clearing the shortcut removes both the shortcut flag and the icon drawable.
		icon.sendClearShortcutHandler();
		idle();
		assertFalse(icon.isHasShortCut());
		assertNull(icon.getDrawable());
	}
}
