package com.galdador.android.floatapp.floatmap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.webkit.WebView;

import com.galdador.android.floatapp.floatmap.service.FloatMapService;
import com.galdador.android.pip.common.FloatWindow;
import com.galdador.android.pip.floatapplist.FloatAppAndShortCutIcon;
import com.galdador.android.tablet.floatapp2.floatmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import launchpad.LaunchPad;

/**
 * The app's start in Robolectric: Float Map opened from the launcher, or with a maps link
 * (-Durl=...), the launch pad stand-in opening its window. Prints what the window shows and draws
 * it into target/float-map.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatMapRun {

	@Test
	public void run() throws Exception {
		// Without -Durl the start is a launcher start. With it, a VIEW intent carries the link.
		String url = System.getProperty("url");
		Intent intent = url == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The activity finishes in onCreate, so it goes no further.
		Robolectric.buildActivity(LaunchFloatMapActivity.class, intent).create();
		LaunchPad launchPad = new LaunchPad();
		launchPad.handleStartedServices();

		FloatMapService service = (FloatMapService) launchPad.getService(FloatMapService.class.getName());
		FloatWindow window = service.mFloatWindow;
		System.out.println("map URL: " + shadowOf((WebView) window.findViewById(R.id.map_view)).getLastLoadedUrl());
		System.out.println("window: " + window.wmParams.width + "x" + window.wmParams.height + " at "
				+ window.wmParams.x + "," + window.wmParams.y + ", " + service.getFloatWindowStatus());
		// Every child of the shortcut bar must be a FloatAppAndShortCutIcon, or the cast fails.
		ViewGroup bar = (ViewGroup) window.findViewById(R.id.shortcut_container);
		for (int i = 0; i < bar.getChildCount(); i++) {
			FloatAppAndShortCutIcon icon = (FloatAppAndShortCutIcon) bar.getChildAt(i);
			System.out.println("shortcut bar: " + icon.getPackageName() + "/" + icon.getClassName());
		}

		View container = (View) window.getParent();
		// The bitmap takes the window's size from wmParams, so anything drawn beyond it is cut
		// off.
		Bitmap bitmap = Bitmap.createBitmap(window.wmParams.width, window.wmParams.height, Bitmap.Config.ARGB_8888);
		// The first frame starts the pop-up animation; Robolectric has no frames of its own, so it
		// is run to its end here and cleared as the parent view would.
		container.draw(new Canvas(bitmap));
		// One second of main looper time lets the work posted by the first draw run before the
		// animation is ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		window.getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
		window.clearAnimation();
		// This second draw shows the window at rest, and that is what the PNG holds.
		container.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so target must already exist.
		try (OutputStream out = new FileOutputStream("target/float-map.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("drawn: target/float-map.png");
	}
}
