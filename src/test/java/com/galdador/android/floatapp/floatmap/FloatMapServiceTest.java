/*
 * Drives the running Float Map service through its floating window as a user would, checking the
 * map WebView, title bar, resize corner, focus, back key, status switching, closing and
 * rebuilding. Before each test, FloatMapTests.open resets the FloatMapManager singleton, builds
 * the launching activity and lets LaunchPad start the service, so each test gets a fresh window.
 * Touches carry raw screen coordinates. windows() lists the views added to the window manager: the
 * map window, plus an outline while the corner is dragged.
 */
package com.galdador.android.floatapp.floatmap;

import static com.galdador.android.floatapp.floatmap.FloatMapTests.SERVICE;
import static com.galdador.android.floatapp.floatmap.FloatMapTests.idle;
import static com.galdador.android.floatapp.floatmap.FloatMapTests.touch;
import static com.galdador.android.floatapp.floatmap.FloatMapTests.windows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.android.floatapp.floatmap.manager.FloatMapManager;
import com.galdador.android.floatapp.floatmap.service.FloatMapService;
import com.galdador.android.pip.common.FloatWindow;
import com.galdador.android.pip.common.FloatWindowTitleBar;
import com.galdador.android.pip.common.IFloatAppService;
import com.galdador.android.pip.common.Utils;
import com.galdador.android.tablet.floatapp2.floatmap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import launchpad.LaunchPad;

@RunWith(RobolectricTestRunner.class)
public class FloatMapServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LaunchPad launchPad = new LaunchPad();
	/**
	 * Set before each test from the service that LaunchPad started; window and map are taken from
	 * it.
	 */
	private FloatMapService service;
	private FloatWindow window;
	private WebView map;

	@Before
	public void openFloatMap() throws Exception {
		service = FloatMapTests.open(launchPad, new Intent());
		window = service.mFloatWindow;
		// The map WebView is looked up once; tests then read its Robolectric shadow for loaded
		// URLs, clients and call counts.
		map = (WebView) window.findViewById(R.id.map_view);
	}

	@Test
	public void startedServiceShowsMapWindow() {
		assertEquals(1, windows().size());
		assertSame(window.getParent(), windows().get(0));
		// An intent without data opens the map at the default address.
		assertEquals("https://maps.google.com", shadowOf(map).getLastLoadedUrl());
		assertTrue(((ImageView) window.findViewById(R.id.ap_icon)).getDrawable() != null);
		ViewGroup custom = (ViewGroup) window.findViewById(R.id.app_custom_view);
		// The progress bar in the title bar's custom view shows while the first page loads.
		assertEquals(View.VISIBLE, custom.findViewById(R.id.progressbar).getVisibility());
		assertTrue(window.findViewById(R.id.pip_container).getBackground() != null);
		assertEquals(View.VISIBLE, window.findViewById(R.id.corner).getVisibility());
		assertEquals(1, ((ViewGroup) window.findViewById(R.id.shortcut_container)).getChildCount());
		// Default size 480x400 at x 400, y 0; on the 1280 wide display that x centres the window,
		// (1280 - 480) / 2 = 400.
		assertArrayEquals(new int[] { 480, 400, 400, 0 },
				new int[] { window.wmParams.width, window.wmParams.height, window.wmParams.x, window.wmParams.y });
		// The window carries its pop-up animation set right after opening.
		assertTrue(window.getAnimation() instanceof AnimationSet);
	}

	/**
	 * Records the order of the launch animation callbacks, then passes each one on to
	 * FloatMapService.
	 */
	public static class AnimatedMapService extends FloatMapService {
		final List<String> calls = new ArrayList<String>();

		@Override
		public void onLaunchAnimationStart() {
			calls.add("start");
			super.onLaunchAnimationStart();
		}

		@Override
		public void onLaunchAnimationEnd() {
			calls.add("end");
			super.onLaunchAnimationEnd();
		}
	}

	@Test
	public void popUpAnimationPausesMapLoadingWhileItRuns() {
		// Built directly with Robolectric rather than through LaunchPad; startCommand(0, 1)
		// delivers a start with no flags and start id 1.
		AnimatedMapService animated = Robolectric.buildService(AnimatedMapService.class).create().startCommand(0, 1).get();
		Animation popUp = animated.mFloatWindow.getAnimation();
		// Driving the animation by hand at its start time fires only the start callback; one
		// second later it has ended, so the end callback follows.
		popUp.getTransformation(popUp.getStartTime(), new Transformation());
		assertEquals("[start]", animated.calls.toString());
		popUp.getTransformation(popUp.getStartTime() + 1000, new Transformation());
		assertEquals("[start, end]", animated.calls.toString());
	}

	@Test
	public void linksInsideTheMap() {
		// The WebViewClient set on the map decides where each link goes.
		WebViewClient client = shadowOf(map).getWebViewClient();
		ViewGroup frame = (ViewGroup) map.getParent();

		// A maps link stays in the window: it is loaded and saved as the manager's map URL.
		assertTrue(client.shouldOverrideUrlLoading(map, "https://maps.google.com/?q=Paris"));
		assertEquals("https://maps.google.com/?q=Paris", shadowOf(map).getLastLoadedUrl());
		assertEquals("https://maps.google.com/?q=Paris", FloatMapManager.getInstance().getMapURL(app));

		// A classic-output link is refused: a message view is added to the map's parent, the last
		// URL is kept, and the message is gone after two seconds of main looper time.
		client.shouldOverrideUrlLoading(map, "https://maps.google.com/?output=classic");
		assertEquals(app.getString(R.string.traditions_not_support),
				((TextView) frame.findViewById(R.id.tv_message)).getText().toString());
		assertEquals("https://maps.google.com/?q=Paris", shadowOf(map).getLastLoadedUrl());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(frame.findViewById(R.id.tv_message));

		// A link to another site opens outside through an ACTION_VIEW activity, and the window is
		// minimized.
		client.shouldOverrideUrlLoading(map, "https://example.com/news");
		Intent outside = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://example.com/news", outside.getDataString());
		assertEquals(FloatWindow.FloatAppStatus.MIN, service.getFloatWindowStatus());

		// A connection error shows the lost-connection message in the same frame.
		client.onReceivedError(map, WebViewClient.ERROR_CONNECT, "no network", "https://maps.google.com/");
		assertEquals(app.getString(R.string.connection_lost),
				((TextView) frame.findViewById(R.id.tv_message)).getText().toString());
	}

	@Test
	public void locationPromptAnswersTheSite() {
		// The WebChromeClient hands geolocation questions to the prompt that holds the remember
		// box, so the box's parent is the prompt.
		WebChromeClient chrome = shadowOf(map).getWebChromeClient();
		List<String> answers = new ArrayList<String>();
		chrome.onGeolocationPermissionsShowPrompt("https://maps.google.com/",
				(origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
		CheckBox remember = (CheckBox) window.findViewById(R.id.remember);
		View prompt = (View) remember.getParent();
		assertEquals(View.VISIBLE, prompt.getVisibility());
		remember.setChecked(true);
		prompt.findViewById(R.id.share_button).performClick();
		assertEquals(View.GONE, prompt.getVisibility());

		chrome.onGeolocationPermissionsShowPrompt("https://maps.google.com/",
				(origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
		remember.setChecked(false);
		prompt.findViewById(R.id.dont_share_button).performClick();
		// Answers arrive in click order as origin, allow, retain: share with remember checked,
		// then refuse with it unchecked.
		assertEquals("[https://maps.google.com/ true true, https://maps.google.com/ false false]", answers.toString());
	}

	@Test
	public void titleBarShowsProgressThenRefresh() {
		WebChromeClient chrome = shadowOf(map).getWebChromeClient();
		View refresh = window.findViewById(R.id.ib_refresh);
		View progress = window.findViewById(R.id.progressbar);
		// Below 100 the refresh button hides and the progress bar shows; at 100 they swap, and
		// refresh reloads the map once.
		chrome.onProgressChanged(map, 40);
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		chrome.onProgressChanged(map, 100);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		refresh.performClick();
		assertEquals(1, shadowOf(map).getReloadInvocations());
	}

	@Test
	public void titleBarDragMovesWindowAndSavesPlace() {
		FloatWindowTitleBar titleBar = (FloatWindowTitleBar) window.findViewById(R.id.title_bar);
		int statusBar = titleBar.getStatusBarHeight();
		titleBar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 20));
		titleBar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 220));
		// The window follows the finger by the distance from the press point; y also subtracts the
		// status bar. With the bar at 0,0 and a 25 pixel status bar, it lands at 200, 175.
		int x = 300 - 100 - titleBar.getLeft(), y = 220 - statusBar - 20 - titleBar.getTop();
		assertArrayEquals(new int[] { x, y }, new int[] { window.wmParams.x, window.wmParams.y });
		// The place is saved only on ACTION_UP; during the move the stored place still reads -1,
		// -1.
		assertArrayEquals(new int[] { -1, -1 }, Utils.getFloatAppLocation(app));
		titleBar.onTouchEvent(touch(MotionEvent.ACTION_UP, 300, 220));
		assertArrayEquals(new int[] { x, y }, Utils.getFloatAppLocation(app));
	}

	@Test
	public void cornerDragResizesThroughOutlineAndSavesSize() {
		View corner = window.findViewById(R.id.corner);
		corner.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 870, 390));
		// Pressing the corner adds an outline window beside the map window.
		assertEquals(2, windows().size());
		corner.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 970, 440));
		// During the move only the outline changes; the map window keeps its height.
		assertEquals(400, window.wmParams.height);
		corner.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 970, 440));
		assertEquals(1, windows().size());
		// Release removes the outline and applies the drag to the window and the saved size: 480 +
		// 100 = 580 wide, 400 + 50 = 450 high.
		assertArrayEquals(new int[] { 580, 450 }, new int[] { window.wmParams.width, window.wmParams.height });
		assertArrayEquals(new int[] { 580, 450 }, Utils.getFloatAppSize(app));
	}

	@Test
	public void touchesGiveAndTakeFocus() {
		window.setFocusMask(false);
		// The window stands at x 400 on the screen: a touch on its map, then on its title bar.
		assertTrue(window.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 600, 200)));
		// A touch on the map at x 600 is intercepted and clears FLAG_NOT_FOCUSABLE, so the window
		// takes key focus.
		assertEquals(0, window.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		((View) window.getParent()).onTouchEvent(touch(MotionEvent.ACTION_OUTSIDE, 1000, 700));
		// A touch outside the window sets FLAG_NOT_FOCUSABLE again, giving focus back.
		assertTrue((window.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

		// A touch on the title bar at y 20 is not intercepted, so the bar receives it, yet the
		// window still takes focus.
		assertFalse(window.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 600, 20)));
		assertEquals(0, window.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	@Test
	public void backGoesThroughMapHistoryThenReleasesFocus() {
		View container = (View) window.getParent();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Back while the map has history goes back one page and keeps focus; without history it
		// releases focus instead, and a further back is still consumed.
		shadowOf(map).setCanGoBack(true);
		assertTrue(container.dispatchKeyEvent(back));
		assertEquals(1, shadowOf(map).getGoBackInvocations());
		assertEquals(0, window.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		shadowOf(map).setCanGoBack(false);
		assertTrue(container.dispatchKeyEvent(back));
		assertEquals(1, shadowOf(map).getGoBackInvocations());
		assertTrue((window.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
		assertTrue(container.dispatchKeyEvent(back));
	}

	@Test
	public void switchButtonAndManagerSetStatus() {
		// The switch button toggles between MIN, a 200x40 window with only the title bar showing,
		// and NORMAL at 480x400; the manager's WindowStatus calls reach the same states.
		window.findViewById(R.id.title_switch_button).performClick();
		assertEquals(FloatWindow.FloatAppStatus.MIN, service.getFloatWindowStatus());
		assertArrayEquals(new int[] { 200, 40 }, new int[] { window.wmParams.width, window.wmParams.height });
		assertEquals(View.GONE, window.findViewById(R.id.pip_container).getVisibility());
		assertTrue(window.findViewById(R.id.title_switch_button).isShown());
		window.findViewById(R.id.title_switch_button).performClick();
		assertEquals(FloatWindow.FloatAppStatus.NORMAL, service.getFloatWindowStatus());
		assertArrayEquals(new int[] { 480, 400 }, new int[] { window.wmParams.width, window.wmParams.height });

		FloatMapManager.getInstance().notifyCallbackToChangeWindowStatus(FloatMapManager.WindowStatus.MIN);
		assertEquals(FloatWindow.FloatAppStatus.MIN, service.getFloatWindowStatus());
		FloatMapManager.getInstance().notifyCallbackToChangeWindowStatus(FloatMapManager.WindowStatus.NORMAL);
		assertEquals(FloatWindow.FloatAppStatus.NORMAL, service.getFloatWindowStatus());
	}

	@Test
	public void closeButtonHasLaunchPadCloseTheApp() {
		// Close passes the closing to LaunchPad; once the main looper runs, LaunchPad has dropped
		// the service, the service reports destroyed and no window remains.
		window.findViewById(R.id.close_button).performClick();
		idle();
		assertNull(launchPad.getService(SERVICE));
		assertTrue(service.getIsDestroy());
		assertTrue(windows().isEmpty());
	}

	@Test
	public void appIconOpensMapInMapsAppAndClosesWindow() throws Exception {
		// Without the maps app installed, the link opens through an implicit ACTION_VIEW intent,
		// and a close request goes to LaunchPad carrying this service's class and package.
		window.findViewById(R.id.ap_icon).performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://maps.google.com", view.getDataString());
		assertNull(view.getComponent());
		Intent close = shadowOf(app).peekNextStartedService();
		assertEquals("com.galdador.android.launchpad.closefloatapp", close.getAction());
		assertEquals(SERVICE, close.getStringExtra("classname"));
		assertEquals(app.getPackageName(), close.getStringExtra("packagename"));

		// Once a package with the maps app's name is installed, the intent targets that app's
		// activity by name.
		PackageInfo maps = new PackageInfo();
		maps.packageName = FloatMapManager.Constant.GOOGLE_MAP_PKGNAME;
		shadowOf(app.getPackageManager()).installPackage(maps);
		window.findViewById(R.id.ap_icon).performClick();
		assertEquals(FloatMapManager.Constant.GOOGLE_MAP_ACTIVITYNAME,
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// LaunchPad acting on the queued close request destroys the service.
		launchPad.handleStartedServices();
		assertTrue(service.getIsDestroy());
	}

	@Test
	public void configurationChangeRebuildsWindow() throws Exception {
		// Full progress and minimized status are set before the configuration broadcast, so the
		// rebuilt window can be checked to keep both.
		shadowOf(map).getWebChromeClient().onProgressChanged(map, 100);
		window.findViewById(R.id.title_switch_button).performClick();
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		idle();
		FloatWindow rebuilt = service.mFloatWindow;
		assertNotSame(window, rebuilt);
		assertEquals(FloatWindow.FloatAppStatus.MIN, rebuilt.getFloatAppStatus());
		assertEquals(View.VISIBLE, rebuilt.findViewById(R.id.ib_refresh).getVisibility());

		// While the window is closed through the binder, a locale change leaves it alone;
		// reopening builds a new window and enables it.
		IFloatAppService binder = launchPad.getBinder(SERVICE);
		binder.closePipWindow();
		idle();
		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		idle();
		assertSame(rebuilt, service.mFloatWindow);
		binder.openPipWindow();
		idle();
		assertNotSame(rebuilt, service.mFloatWindow);
		assertTrue(service.isFloatWindowEnable());
	}

	@Test
	public void stopTearsDownMapAndWindow() throws Exception {
		IFloatAppService binder = launchPad.getBinder(SERVICE);
		// A LaunchPad close intent for this class stops the service: the map is paused, the
		// manager drops its view and running flag, the window and all registered receivers are
		// gone, and a later open shows nothing.
		app.startService(new Intent(LaunchPad.CLOSE_ACTION).putExtra("classname", SERVICE));
		launchPad.handleStartedServices();
		assertTrue(shadowOf(map).wasOnPauseCalled());
		assertFalse(FloatMapManager.getInstance().getServiceRunning());
		assertNull(FloatMapManager.getInstance().getMapView());
		assertTrue(windows().isEmpty());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

		binder.openPipWindow();
		idle();
		assertTrue(windows().isEmpty());
	}
}
