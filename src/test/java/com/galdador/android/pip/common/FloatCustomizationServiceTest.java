/*
 * Runs a small float app, NoteService, through the launch pad under Robolectric and checks its
 * window. Before each test, openNote sends the launch pad's start intent for NoteService and has
 * the LaunchPad act on it, which creates and binds the service and opens its window. The tests
 * then reach the window through service.mFloatWindow and the app's remote interface through the
 * LaunchPad's binder. Touch events go straight to the window's intercept and touch methods to
 * check dragging. Screen size and full-screen state are static fields of
 * FloatCustomizationService, and one test sets them directly.
 */
package com.galdador.android.pip.common;

import static com.galdador.android.floatapp.floatmap.FloatMapTests.idle;
import static com.galdador.android.floatapp.floatmap.FloatMapTests.touch;
import static com.galdador.android.floatapp.floatmap.FloatMapTests.windows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import launchpad.LaunchPad;

@RunWith(RobolectricTestRunner.class)
public class FloatCustomizationServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LaunchPad launchPad = new LaunchPad();
	/**
	 * Set before each test by openNote to the NoteService instance that the LaunchPad created.
	 */
	private NoteService service;

	/** A float app of the launch pad with its own view. */
	public static class NoteService extends FloatCustomizationService {
		@Override
		public View getPipView() {
			// The 200 width matches the -200 lower x limit seen in
			// dragPassesClickThresholdAndStaysInLimits.
			TextView note = new TextView(this);
			note.setText("note");
			note.setWidth(200);
			note.setHeight(100);
			return note;
		}

		@Override
		public String getFloatAppPackageName() {
			return getPackageName();
		}

		@Override
		public String getFloatAppClassName() {
			// The launch pad keeps the app under this class name, and the close intent checked in
			// the first test carries it.
			return NoteService.class.getName();
		}

		@Override
		public boolean isShouldDrag(int x, int y) {
			// Any point of the view is accepted as a place to start a drag.
			return true;
		}
	}

	@Before
	public void openNote() throws Exception {
		// The extras are the package and class names that LaunchPad reads; handleStartedServices
		// then builds, binds and starts the service and opens its window.
		app.startService(new Intent(LaunchPad.START_ACTION).putExtra("packagename", app.getPackageName())
				.putExtra("classname", NoteService.class.getName()));
		launchPad.handleStartedServices();
		service = (NoteService) launchPad.getService(NoteService.class.getName());
	}

	@Test
	public void customWindowShowsAppViewAndFollowsLaunchPad() throws Exception {
		FloatCustomizaionWindow window = service.mFloatWindow;
		// Two windows are on screen, and the float window's parent is the second.
		assertEquals(2, windows().size());
		assertSame(window.getParent(), windows().get(1));
		assertEquals("note", ((TextView) window.getChildAt(0)).getText().toString());
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, window.wmParams.type);
		assertTrue(FloatCustomizationService.sIsFullScreen);
		// Full screen is on, so the height is the whole 800, with nothing taken off for a status
		// bar.
		assertArrayEquals(new int[] { 1280, 800 }, new int[] { FloatCustomizationService.sScreenW, FloatCustomizationService.sScreenH });

		// A move of 200 by 100 from the down point passes the click threshold, so it is
		// intercepted, and the touch event then shifts the window from 0,0 by the same 200 by 100.
		window.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 50));
		assertTrue(window.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 150)));
		window.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 150));
		assertArrayEquals(new int[] { 200, 100 }, new int[] { window.wmParams.x, window.wmParams.y });
		window.onTouchEvent(touch(MotionEvent.ACTION_UP, 300, 150));
		// Lifting the finger stores the position, and Utils.getFloatAppLocation reads it back.
		assertArrayEquals(new int[] { 200, 100 }, Utils.getFloatAppLocation(app));

		IFloatAppService binder = launchPad.getBinder(NoteService.class.getName());
		// hidePipWindow hides the window's parent, and show, close and open change what
		// getLaunchPadVisibility reports; idle() runs after each call before its effect is
		// checked.
		binder.hidePipWindow();
		idle();
		assertEquals(View.GONE, ((View) window.getParent()).getVisibility());
		binder.showPipWindow();
		idle();
		assertTrue(binder.getLaunchPadVisibility());
		binder.closePipWindow();
		idle();
		assertFalse(binder.getLaunchPadVisibility());
		binder.openPipWindow();
		idle();
		assertTrue(binder.getLaunchPadVisibility());

		// A configuration change makes the service build a new float window in place of the old
		// one.
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		idle();
		assertNotSame(window, service.mFloatWindow);

		// Back on the new window's parent is consumed and makes the service send a service intent
		// carrying its class name.
		assertTrue(((View) service.mFloatWindow.getParent()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// peek leaves the intent queued so handleStartedServices can act on it; the service is
		// then destroyed, which shows it was a close request, and no window remains.
		Intent close = shadowOf(app).peekNextStartedService();
		assertEquals(NoteService.class.getName(), close.getStringExtra("classname"));
		launchPad.handleStartedServices();
		assertTrue(service.getIsDestroy());
		assertTrue(windows().isEmpty());
	}

	@Test
	public void dragPassesClickThresholdAndStaysInLimits() {
		FloatCustomizaionWindow window = service.mFloatWindow;
		// From a down at 100,50, a move of 10 by 10 still counts as a click, while 11 pixels along
		// x starts a drag.
		window.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 50));
		assertFalse(window.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 60)));
		assertTrue(window.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 111, 50)));

		// Far moves are clamped: x stops at -200 on the left while y stays at -5050, and toward
		// the lower right both stop at the screen size, 1280 by 800.
		window.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -5000, -5000));
		assertArrayEquals(new int[] { -200, -5050 }, new int[] { window.wmParams.x, window.wmParams.y });
		window.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5000, 5000));
		assertArrayEquals(new int[] { 1280, 800 }, new int[] { window.wmParams.x, window.wmParams.y });

		window.onInterceptTouchEvent(touch(MotionEvent.ACTION_UP, 5000, 5000));
		window.onTouchEvent(touch(MotionEvent.ACTION_UP, 5000, 5000));
		// After the drag has ended, a new gesture from 0,50 that moves 300 by 300 is not
		// intercepted.
		window.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 50));
		assertFalse(window.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 300)));

		// A tap that a child takes as a click reaches the window's onInterceptTouchEvent alone.
		window.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 50));
		window.onInterceptTouchEvent(touch(MotionEvent.ACTION_UP, 100, 50));
		// The same far move from 0,50 is not intercepted after a plain tap either.
		window.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 50));
		assertFalse(window.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 300)));
	}

	@Test
	public void hideAndShowBeforeOpenLeaveNoWindow() throws Exception {
		// The service is created and bound directly, with no LaunchPad, so openPipWindow is never
		// called.
		IFloatAppService binder = IFloatAppService.Stub.asInterface(
				Robolectric.buildService(NoteService.class).create().get().onBind(new Intent()));
		binder.hidePipWindow();
		binder.showPipWindow();
		idle();
		// Hiding and then showing before any open still leaves the launch pad view reported as not
		// visible.
		assertFalse(binder.getLaunchPadVisibility());
	}

	@Test
	public void screenHeightLeavesOutStatusBarUnlessFullScreen() {
		// These are static fields, so the values set here stay for any later code that reads them.
		FloatCustomizationService.sStatusBarHeight = 24;
		FloatCustomizationService.sIsFullScreen = false;
		// With a 24 pixel status bar and full screen off, the usable height is 800 - 24 = 776.
		assertArrayEquals(new int[] { 1280, 800 - 24 }, service.checkAndSetFullScreenValue());
		FloatCustomizationService.sIsFullScreen = true;
		assertArrayEquals(new int[] { 1280, 800 }, service.checkAndSetFullScreenValue());
	}
}
