/*
 * Stores and restores the floating window's size and position, keeping separate values for
 * portrait and landscape. It also reads display dimensions and the status bar height. Each save or
 * read checks the current orientation again, so a value is found only in the same orientation it
 * was saved in. Size goes to a named SharedPreferences file while location goes to
 * Settings.System. Both read methods use -1 to mean nothing was stored.
 */
package com.galdador.android.pip.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class Utils {

	private static final String TAG = "Utils";
	
	/**
	 * Location goes to system settings rather than to the preference file.
	 */
	public static void saveFloatAppLocation(Context mContext, int x, int y) {
		// Orientation picks the _P or _L key pair, so portrait and landscape positions never
		// overwrite each other. Writing to Settings.System requires the WRITE_SETTINGS permission.
		if (checkIsPortraitMode(mContext)) {
			Settings.System.putInt(mContext.getContentResolver(), Define.FLOAT_APP_PREFERENCES_LOCATION_X_KEY_P, x);
			Settings.System.putInt(mContext.getContentResolver(), Define.FLOAT_APP_PREFERENCES_LOCATION_Y_KEY_P, y);
		} else {
			Settings.System.putInt(mContext.getContentResolver(), Define.FLOAT_APP_PREFERENCES_LOCATION_X_KEY_L, x);
			Settings.System.putInt(mContext.getContentResolver(), Define.FLOAT_APP_PREFERENCES_LOCATION_Y_KEY_L, y);
		}
		
	}
	
	public static void saveFloatAppSize(Context mContext, int width, int height) {
		SharedPreferences prefs = mContext.getSharedPreferences(Define.FLOAT_APP_SHARED_PREFERENCE_FILE_NAME, Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = prefs.edit();
		
		if (checkIsPortraitMode(mContext)) {
			editor.putInt(Define.FLOAT_APP_PREFERENCES_WIDTH_KEY_P, width);
			editor.putInt(Define.FLOAT_APP_PREFERENCES_HEIGHT_KEY_P, height);
		} else {
			editor.putInt(Define.FLOAT_APP_PREFERENCES_WIDTH_KEY_L, width);
			editor.putInt(Define.FLOAT_APP_PREFERENCES_HEIGHT_KEY_L, height);
		}
		
		// commit writes synchronously before it returns, so a getFloatAppSize call made right
		// after sees the new values.
		editor.commit();
	}
	
	public static int[] getFloatAppSize(Context mContext) {
		// Each getInt call defaults to -1 on its own, so one missing key gives, for example, {320,
		// -1}.
		int[] result = { -1, -1 };
		SharedPreferences prefs = mContext.getSharedPreferences(Define.FLOAT_APP_SHARED_PREFERENCE_FILE_NAME, Context.MODE_WORLD_READABLE);
		
		if (checkIsPortraitMode(mContext)) {
			result[0] = prefs.getInt(Define.FLOAT_APP_PREFERENCES_WIDTH_KEY_P, -1);
			result[1] = prefs.getInt(Define.FLOAT_APP_PREFERENCES_HEIGHT_KEY_P, -1);
		} else {
			result[0] = prefs.getInt(Define.FLOAT_APP_PREFERENCES_WIDTH_KEY_L, -1);
			result[1] = prefs.getInt(Define.FLOAT_APP_PREFERENCES_HEIGHT_KEY_L, -1);
		}
		
		return result;
	}
	
	public static int[] getFloatAppLocation(Context mContext) {
		int[] result = { -1, -1 };
		
		if (checkIsPortraitMode(mContext)) {
			// If the X key is missing, the exception skips reading Y and the result stays {-1,
			// -1}. If only Y is missing, the result is {x, -1}.
			try {
				result[0] = Settings.System.getInt(
						mContext.getContentResolver(), Define.FLOAT_APP_PREFERENCES_LOCATION_X_KEY_P);
				result[1] = Settings.System.getInt(
						mContext.getContentResolver(), Define.FLOAT_APP_PREFERENCES_LOCATION_Y_KEY_P);	
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

		} else {
			try {
				result[0] = Settings.System.getInt(
						mContext.getContentResolver(), Define.FLOAT_APP_PREFERENCES_LOCATION_X_KEY_L);
				result[1] = Settings.System.getInt(
						mContext.getContentResolver(), Define.FLOAT_APP_PREFERENCES_LOCATION_Y_KEY_L);	
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

		}
		
		return result;
	}
	
	public static boolean checkIsPortraitMode(Context mContext) {
		// Only ORIENTATION_PORTRAIT counts as portrait, so landscape and undefined orientations
		// both use the _L keys.
		return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * setBackgroundResource can replace the padding with the drawable's own padding, for example a
	 * nine-patch's. The four values are saved first and restored afterwards, with start and end
	 * read from left and right.
	 */
	public static void setViewBackgroundWithoutResettingPadding(final View v,
			final int backgroundResId) {
		final int paddingBottom = v.getPaddingBottom(), paddingStart = v
				.getPaddingLeft(), paddingEnd = v.getPaddingRight(), paddingTop = v
				.getPaddingTop();
		v.setBackgroundResource(backgroundResId);
		v.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
	}
	
	public static int[] getDisplaySize(Context mContext) {
		int[] result = new int[2];
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Returns {width, height} of the default display in pixels; getScreenSize below produces
		// the same pair through Display.getSize.
		result[0] = display.getWidth();
		result[1] = display.getHeight();
		
		return result;
	}
	
	public static int[] getScreenSize(Context ctx) {
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		
		return new int[] { outSize.x, outSize.y };
	}
	
	// reads the internal status_bar_height dimension via reflection; 0 if unavailable
	public static int getStatusBarHeight(Context ctx) {
		int sbar = 0;
		
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			// The instance only serves as the argument to Field.get, which ignores it for a static
			// field such as this one.
			Object o = c.newInstance();
			Field resId = c.getField("status_bar_height");
			// The field holds an Integer resource id, which toString and parseInt turn into an int
			// for getDimensionPixelSize.
			int id = Integer.parseInt(resId.get(o).toString());

			sbar = ctx.getResources().getDimensionPixelSize(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sbar;
	}
	
}
