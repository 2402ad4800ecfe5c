package com.galdador.android.floatapp.floatmap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.galdador.android.floatapp.floatmap.manager.FloatMapManager;
import com.galdador.android.floatapp.floatmap.service.FloatMapService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import launchpad.LaunchPad;

/** Opens Float Map as a user does, the launch pad stand-in starting its service. */
public final class FloatMapTests {
	/**
	 * The class name passed to the launch pad in the classname extra.
	 */
	public static final String SERVICE = FloatMapService.class.getName();

	public static FloatMapService open(LaunchPad launchPad, Intent intent) throws Exception {
		// FloatMapManager is a singleton that outlives a test: each test starts with a new one.
		ReflectionHelpers.setStaticField(FloatMapManager.class, "instance", null);
		// The activity finishes in onCreate, so it goes no further.
		Robolectric.buildActivity(LaunchFloatMapActivity.class, intent).create();
		launchPad.handleStartedServices();
		return (FloatMapService) launchPad.getService(SERVICE);
	}

	/**
	 * Event at rawX, rawY with zero times and zero meta state. With no window offset, the raw
	 * position matches x and y.
	 */
	public static MotionEvent touch(int action, float rawX, float rawY) {
		return MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
	}

	/**
	 * Runs the work already due on the main looper, but not work delayed into the future.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Views added to the window manager: the window's container, plus the outline during a corner
	 * drag.
	 */
	public static List<View> windows() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}
}
