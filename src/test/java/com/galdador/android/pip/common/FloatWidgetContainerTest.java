/*
 * Builds a FloatWidgetContainer through the helper floatWidget and checks the window it adds and
 * the callbacks it fires. The container itself is the view added to the window manager, and its
 * first child is the FloatWindow, whose layout params hold the size and position. The close and
 * size callbacks append to the shared heard list. The test reads that list at the end to check
 * what was reported and in what order.
 */
package com.galdador.android.pip.common;

import static com.galdador.android.floatapp.floatmap.FloatMapTests.windows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatWidgetContainerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each callback call appends one line, so the list keeps events in the order they happened.
	 */
	private final List<String> heard = new ArrayList<String>();

	private FloatWidgetContainer floatWidget(int widgetId) {
		FloatWidgetContainer widget = new FloatWidgetContainer(app);
		widget.setDefaultSize(300, 200, false);
		widget.setLocation(10, 20, false);
		// resize(700, 50) ends at 600 by 100, so 600 caps the width and 100 is the least height.
		widget.setFloatWindowMaxMinSize(100, 100, 600, 500);
		widget.setResizeAble(true);
		widget.setWidgetIcon(new ColorDrawable(Color.RED));
		widget.addWidgetView(new TextView(app));
		widget.setWidgetId(widgetId);
		widget.setWidgetCloseCallBack(id -> heard.add("close " + id));
		widget.setSizeChangeCallBack((id, width, height) -> heard.add("size " + id + " " + width + "x" + height));
		widget.refreshUI();
		return widget;
	}

	@Test
	public void widgetFloatsInWindowAndReportsCloseAndSize() {
		FloatWidgetContainer widget = floatWidget(7);
		FloatWindow window = (FloatWindow) widget.getChildAt(0);
		// The container itself is the window-manager view, and the FloatWindow is its first child.
		assertSame(widget, windows().get(0));
		// The default size and location given in floatWidget appear unchanged in the window's
		// layout params.
		assertArrayEquals(new int[] { 300, 200, 10, 20 },
				new int[] { window.wmParams.width, window.wmParams.height, window.wmParams.x, window.wmParams.y });
		assertTrue(((ImageView) window.findViewById(R.id.ap_icon)).getDrawable() instanceof ColorDrawable);
		assertEquals(View.VISIBLE, window.findViewById(R.id.corner).getVisibility());
		assertTrue(window.findViewById(R.id.pip_container).getBackground() == null);
		View divider = window.findViewById(R.id.divider);
		assertEquals(View.VISIBLE, divider.getVisibility());

		// Each click on the title switch toggles the divider while the button stays shown, and the
		// pair of clicks leaves the size at 300 by 200.
		window.findViewById(R.id.title_switch_button).performClick();
		assertEquals(View.GONE, divider.getVisibility());
		assertTrue(window.findViewById(R.id.title_switch_button).isShown());
		window.findViewById(R.id.title_switch_button).performClick();
		assertEquals(View.VISIBLE, divider.getVisibility());
		assertArrayEquals(new int[] { 300, 200 }, new int[] { window.wmParams.width, window.wmParams.height });

		// The window size is clamped to the limits, but the size callback gets the asked-for 700
		// by 50, as heard shows.
		window.resize(700, 50);
		assertArrayEquals(new int[] { 600, 100 }, new int[] { window.wmParams.width, window.wmParams.height });
		window.findViewById(R.id.close_button).performClick();
		assertTrue(windows().isEmpty());

		FloatWidgetContainer second = floatWidget(8);
		// Back is consumed and closes the second widget, as the close button closed the first.
		assertTrue(second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(windows().isEmpty());
		// The list holds one size report and one close per widget, in order; the title switch
		// clicks reported no size.
		assertEquals("[size 7 700x50, close 7, close 8]", heard.toString());
	}
}
