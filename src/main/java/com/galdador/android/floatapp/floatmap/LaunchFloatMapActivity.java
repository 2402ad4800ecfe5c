/*
 * A UI-less activity that hands a launch over to the floating map and finishes at once. An http or
 * https link with a host in the intent becomes the manager's map URL. If the manager reports the
 * service as running, the map reloads and the window returns to NORMAL. Otherwise a service is
 * started through a custom action whose extras name the package and class.
 */
package com.galdador.android.floatapp.floatmap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galdador.android.floatapp.floatmap.manager.FloatMapManager;

public class LaunchFloatMapActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FloatMapManager fMgr = FloatMapManager.getInstance();
		Uri data = getIntent().getData();
		if (isWebUri(data)) {
			fMgr.setMapURL(data.toString());
		}

		if (fMgr.getServiceRunning()){
			fMgr.reloadMap();
			fMgr.notifyCallbackToChangeWindowStatus(FloatMapManager.WindowStatus.NORMAL);
		} else {
			Intent runIt = new Intent(FloatMapManager.Constant.LAUNCHAPP_ACTION);
			runIt.putExtra(FloatMapManager.Constant.KEY_PACKAGENAME, FloatMapManager.Constant.VALUE_PACKAGENAME);
			runIt.putExtra(FloatMapManager.Constant.KEY_CLASSNAME, FloatMapManager.Constant.VALUE_CLASSNAME);
			startService(runIt);
		}

		finish();
	}

	/**
	 * Needs a scheme of http or https, matched in any case, and a non-null host. A geo scheme, or
	 * an http link with an empty authority, returns false.
	 */
	private static boolean isWebUri(Uri uri) {
		if (uri == null) {
			return false;
		}
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& uri.getHost() != null;
	}
}
