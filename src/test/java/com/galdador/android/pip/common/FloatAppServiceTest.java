/*
 * Checks the service side that LaunchPad talks to: the IFloatAppService binder's callbacks, hide
 * and show, focus, and open and close, plus the size and place saved per orientation and the
 * limits that keep the window between its minimum size and the display. Before each test the map
 * is opened fresh through FloatMapTests.open. draw() renders the window's parent into a 480x400
 * bitmap, which is what sends the attach callbacks.
 */
package com.galdador.android.pip.common;

import static com.galdador.android.floatapp.floatmap.FloatMapTests.SERVICE;
import static com.galdador.android.floatapp.floatmap.FloatMapTests.idle;
import static com.galdador.android.floatapp.floatmap.FloatMapTests.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galdador.android.floatapp.floatmap.FloatMapTests;
import com.galdador.android.floatapp.floatmap.service.FloatMapService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import launchpad.LaunchPad;

@RunWith(RobolectricTestRunner.class)
public class FloatAppServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LaunchPad launchPad = new LaunchPad();
	private FloatMapService service;
	private FloatWindow window;

	@Before
	public void openFloatMap() throws Exception {
		service = FloatMapTests.open(launchPad, new Intent());
		window = service.mFloatWindow;
	}

	/**
	 * Records the name of each callback it receives, in order.
	 */
	private static class Heard extends IFloatAppCallBack.Stub {
		final List<String> calls = new ArrayList<String>();

		@Override
		public void closeFloatApp() {
			calls.add("close");
		}

		@Override
		public void onAttachWindow(String packageName, String className) {
			calls.add("attach");
		}
	}

	private void draw() {
		((View) window.getParent()).draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void launchPadBinder() throws Exception {
		IFloatAppService binder = launchPad.getBinder(SERVICE);
		Heard kept = new Heard(), dropped = new Heard();
		binder.registerCallback(kept);
		binder.registerCallback(dropped);
		View container = (View) window.getParent();
		// Two draws give one attach; a new attach comes only after the window is hidden and shown
		// again.
		draw();
		draw();
		assertEquals("[attach]", kept.calls.toString());

		binder.hidePipWindow();
		idle();
		assertEquals(View.GONE, container.getVisibility());
		binder.showPipWindow();
		idle();
		assertEquals(View.VISIBLE, container.getVisibility());
		draw();
		assertEquals("[attach, attach]", kept.calls.toString());

		binder.changeFocus(false);
		idle();
		assertTrue((window.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
		binder.changeFocus(true);
		idle();
		assertEquals(0, window.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		assertTrue(binder.getLaunchPadVisibility());
		binder.closePipWindow();
		idle();
		assertFalse(binder.getLaunchPadVisibility());
		binder.openPipWindow();
		idle();
		assertTrue(binder.getLaunchPadVisibility());

		binder.unregisterCallback(dropped);
		// After unregistering, only the kept callback hears the close.
		window.findViewById(R.id.close_button).performClick();
		assertEquals("[attach, attach, close]", kept.calls.toString());
		assertEquals("[attach, attach]", dropped.calls.toString());
	}

	@Test
	public void hideAndShowBeforeOpenLeaveNoWindow() throws Exception {
		// The service is created but never started, so hide and show leave no window and the
		// binder reports LaunchPad visibility false.
		IFloatAppService binder = IFloatAppService.Stub.asInterface(
				Robolectric.buildService(FloatMapService.class).create().get().onBind(new Intent()));
		binder.hidePipWindow();
		binder.showPipWindow();
		idle();
		assertFalse(binder.getLaunchPadVisibility());
	}

	@Test
	public void sizeAndPlaceSavedPerOrientationWithDefaults() {
		// Defaults are 480x400 at 400,0 on the 1280 wide landscape display; a saved size also
		// moves the default x, (1280 - 500) / 2 = 390.
		assertArrayEquals(new int[] { 480, 400 }, service.getFloatAppSize());
		assertArrayEquals(new int[] { 400, 0 }, service.getFloatAppLocation());
		Utils.saveFloatAppSize(app, 500, 300);
		Utils.saveFloatAppLocation(app, 10, 20);
		assertArrayEquals(new int[] { 500, 300 }, service.getFloatAppSize());
		assertArrayEquals(new int[] { 10, 20 }, service.getFloatAppLocation());
		assertEquals((1280 - 500) / 2, service.getDefaultLocationX());

		// Portrait keeps its own saved values: defaults again with x (800 - 480) / 2 = 160, and a
		// size saved in portrait leaves the landscape one at 500x300.
		RuntimeEnvironment.setQualifiers("+port");
		assertArrayEquals(new int[] { 480, 400 }, service.getFloatAppSize());
		assertArrayEquals(new int[] { (800 - 480) / 2, 0 }, service.getFloatAppLocation());
		Utils.saveFloatAppSize(app, 320, 240);
		RuntimeEnvironment.setQualifiers("+land");
		assertArrayEquals(new int[] { 500, 300 }, service.getFloatAppSize());
	}

	private int[] dragCorner(int dx, int dy) {
		// Each drag starts from 480x400 and sends DOWN, MOVE and UP to the corner from 500,300,
		// then returns the resulting size.
		window.resize(480, 400);
		View corner = window.findViewById(R.id.corner);
		corner.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500, 300));
		corner.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500 + dx, 300 + dy));
		corner.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500 + dx, 300 + dy));
		return new int[] { window.wmParams.width, window.wmParams.height };
	}

	@Test
	public void cornerDragKeepsSizeBetweenLimitsAndOnDisplay() {
		// min 240x200; the window stands at x 400 on a 1280 wide display, 800 - 25 high.
		assertArrayEquals(new int[] { 480, 400 }, dragCorner(-241, -201));
		// Shrinking by 241x201 would pass the 240x200 minimum and is refused, keeping 480x400;
		// shrinking by exactly 240x200 is accepted.
		assertArrayEquals(new int[] { 240, 200 }, dragCorner(-240, -200));
		// At x 400, growing by 400 wide and 375 high is refused, while 399 and 374 give 879x774.
		assertArrayEquals(new int[] { 480, 400 }, dragCorner(400, 375));
		assertArrayEquals(new int[] { 879, 774 }, dragCorner(399, 374));
		// At x 0 each axis is judged apart: 480 + 796 wide is refused and keeps 480 while the
		// height grows to 774, and 480 + 795 = 1275 wide is accepted.
		window.wmParams.x = 0;
		assertArrayEquals(new int[] { 480, 774 }, dragCorner(796, 374));
		assertArrayEquals(new int[] { 1275, 400 }, dragCorner(795, 0));

		// resize clamps rather than refuses: 100 wide rises to 240 and 5000 high falls to 795, and
		// the clamped size is saved.
		window.resize(100, 5000);
		assertArrayEquals(new int[] { 240, 795 }, new int[] { window.wmParams.width, window.wmParams.height });
		assertArrayEquals(new int[] { 240, 795 }, Utils.getFloatAppSize(app));
	}

	@Test
	public void titleBarDragKeepsWindowOnScreen() {
		FloatWindowTitleBar titleBar = (FloatWindowTitleBar) window.findViewById(R.id.title_bar);
		int statusBar = titleBar.getStatusBarHeight();
		// Dragging far off screen stops with 50 pixels still on the display: up and left at x
		// -(480 - 50) and y 0, down and right at 1280 - 50 and the display height less the status
		// bar less 50.
		titleBar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 20));
		titleBar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -5000, -5000));
		assertArrayEquals(new int[] { -(480 - 50), 0 }, new int[] { window.wmParams.x, window.wmParams.y });
		titleBar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5000, 5000));
		assertArrayEquals(new int[] { 1280 - 50, 800 - statusBar - 50 }, new int[] { window.wmParams.x, window.wmParams.y });
	}
}
