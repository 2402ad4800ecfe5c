/*
 * Runs the map as a floating-window app. It extends FloatAppService and answers the base class's
 * hooks with views, sizes, an icon and key handling taken from the FloatMapManager singleton.
 * onCreate registers the running flag, this service as the window-status callback and a new
 * FloatMapView with the manager, and onDestroy undoes that registration. Every method that calls
 * getMapView therefore depends on onCreate having run first. Status changes made in the manager
 * come back into the window through notifyWindowStatusChange.
 */
package com.galdador.android.floatapp.floatmap.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galdador.android.floatapp.floatmap.FloatMapView;
import com.galdador.android.floatapp.floatmap.manager.FloatMapManager;
import com.galdador.android.pip.common.FloatAppService;
import com.galdador.android.pip.common.FloatWindow;
import com.galdador.android.tablet.floatapp2.floatmap.R;

public class FloatMapService extends FloatAppService implements
		FloatMapManager.ChangeWindowStatusCallback {
	ImageButton mIb_refresh;
	RelativeLayout custom;
	ProgressBar mProgressBar;

	@Override
	public void onCreate() {
		super.onCreate();

		// The map view is built once per service instance from the application context, and
		// getPipView hands out that same instance.
		FloatMapManager fmgr = FloatMapManager.getInstance();
		fmgr.setServiceRunning(true);
		fmgr.setChangeWindowStatusCallback(this);
		fmgr.setMapView(new FloatMapView(getApplicationContext()));

	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Manager cleanup runs before super.onDestroy, the reverse of onCreate, where the base
		// set-up runs first.
		FloatMapManager fmgr = FloatMapManager.getInstance();
		fmgr.setServiceRunning(false);
		fmgr.destoryManager();

		super.onDestroy();
	}

	@Override
	public View getPipView() {
		return FloatMapManager.getInstance().getMapView();
	}

	@Override
	public View getTiltleBarCustomView() {
		// A fresh layout is inflated with no parent on every call, so the fields and the manager's
		// button references are replaced each time.
		custom = (RelativeLayout) View.inflate(this, R.layout.title_bar_custom,
				null);
		mIb_refresh = (ImageButton) custom.findViewById(R.id.ib_refresh);
		mProgressBar = (ProgressBar) custom.findViewById(R.id.progressbar);

		FloatMapManager.getInstance().setRefreshBtn(mIb_refresh);
		FloatMapManager.getInstance().setProgressBtn(mProgressBar);

		return custom;
	}

	@Override
	public void handleConfigurationChange(Intent intent) {
		super.handleConfigurationChange(intent);
		// After the base class handles the change, the map view re-checks which of its buttons are
		// enabled.
		FloatMapManager.getInstance().getMapView().checkButtonEnable();
	}

	@Override
	public int getAppIcon() {
		return R.drawable.app_icon_map_left_corner;
	}

	@Override
	public void onApButtonClick() {
		// Opens the map in a full activity first, then asks the closing service to remove this
		// floating window.
		startGoogleMapActivity();
		startCloseWindowService();
	}

	public boolean getAppButtonVisibility() {
		return false;
	}

	@Override
	public void onLaunchAnimationStart() {
		// Loading is paused while the launch animation runs and is resumed by
		// onLaunchAnimationEnd, so the two calls come in pairs.
		FloatMapManager.getInstance().getMapView().pauseLoading();
	}

	@Override
	public void onLaunchAnimationEnd() {
		FloatMapManager.getInstance().getMapView().resumeLoading();
	}

	private void startGoogleMapActivity() {
		FloatMapManager fmgr = FloatMapManager.getInstance();

		Intent mapIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(fmgr.getMapURL(getApplicationContext())));
		// NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP reuses an
		// instance that is already on top of its task.
		mapIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// If the Google Maps package is installed, the intent is pinned to its activity; otherwise
		// any app that handles ACTION_VIEW for the URL may open it.
		if (fmgr.isPackageExists(FloatMapManager.Constant.GOOGLE_MAP_PKGNAME,
				getApplicationContext())) {
			mapIntent.setClassName(FloatMapManager.Constant.GOOGLE_MAP_PKGNAME,
					FloatMapManager.Constant.GOOGLE_MAP_ACTIVITYNAME);
		}
		startActivity(mapIntent);
	}

	private void startCloseWindowService() {
		// The extras carry the same package and class names that getFloatAppPackageName and
		// getFloatAppClassName return, which identify this float app.
		Intent intent = new Intent("com.galdador.android.launchpad.closefloatapp");
		intent.putExtra(FloatMapManager.Constant.KEY_PACKAGENAME, FloatMapManager.Constant.VALUE_PACKAGENAME);
		intent.putExtra(FloatMapManager.Constant.KEY_CLASSNAME, FloatMapManager.Constant.VALUE_CLASSNAME);
		startService(intent);
	}

	@Override
	public void setFloatWindowMaxMinSize(int minwidth, int minheight,
			int maxwidth, int maxheight) {
		// The four arguments are ignored, and the limits come from the manager, computed with the
		// application context.
		Context context = getApplicationContext();
		FloatMapManager fmgr = FloatMapManager.getInstance();
		super.setFloatWindowMaxMinSize(fmgr.getMinWidth(context),
				fmgr.getMinHeight(context), fmgr.getMaxWidth(context),
				fmgr.getMaxHeight(context));
	}

	@Override
	public int getDefaultWidth() {
		return FloatMapManager.getInstance().getDefaultWidth(
				getApplicationContext());
	}

	@Override
	public int getDefaultHeight() {
		return FloatMapManager.getInstance().getDefaultHeight(
				getApplicationContext());
	}

	@Override
	public void notifyWindowStatusChange(
			FloatMapManager.WindowStatus status) {
		// Only MIN maps to the minimised state; any other status, null included, sets NORMAL.
		if (status == FloatMapManager.WindowStatus.MIN) {
			setFloatWindowStatus(FloatWindow.FloatAppStatus.MIN);
		} else {
			setFloatWindowStatus(FloatWindow.FloatAppStatus.NORMAL);
		}

	}

	@Override
	public String getFloatAppPackageName() {
		return FloatMapManager.Constant.VALUE_PACKAGENAME;
	}

	@Override
	public String getFloatAppClassName() {
		return FloatMapManager.Constant.VALUE_CLASSNAME;
	}

	@Override
	public boolean handleKeyEvent(KeyEvent event) {
		// Only the key-up of Back is handled: if the map view can step back it consumes the event,
		// otherwise the base class decides. Key-down events and all other keys return false
		// without reaching the base class.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return FloatMapManager.getInstance().getMapView().goBack() ? true
						: super.handleKeyEvent(event);

			}
		}
		return false;
	}
}
