/*
 * A process-wide singleton holding the floating map's shared state: the map view, map URL, refresh
 * and progress controls, service-running flag, and a window-status callback. Views, the activity
 * and the WebView client reach this state only through getInstance. destoryManager pauses the
 * WebView and drops the instance, so the next getInstance starts with every field empty. It also
 * classifies URLs for the WebView client, supplies window size limits from resources and the
 * display, and logs network details. setMapView must run before setRefreshBtn, reloadMap or
 * destoryManager, because all three use the stored view.
 */
package com.galdador.android.floatapp.floatmap.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.galdador.android.floatapp.floatmap.FloatMapView;
import com.galdador.android.floatapp.floatmap.util.LogManager;
import com.galdador.android.tablet.floatapp2.floatmap.R;

import java.util.List;

public class FloatMapManager {
	private FloatMapView mMapView;
	private FloatMapManager() {

	}

	private boolean mIsServiceRunning = false;

	public void setServiceRunning(boolean isRunning) {
		mIsServiceRunning = isRunning;
	}

	public boolean getServiceRunning() {
		return mIsServiceRunning;
	}

	/**
	 * Only writes connection details to the log. Returns with nothing logged when there is no
	 * active network.
	 */
	public void networkStatus(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = conMgr.getActiveNetworkInfo();
		// no active network, nothing to report
		if (info == null) {
			return;
		}
		NetworkInfo.DetailedState dstate = info.getDetailedState();
		NetworkInfo.State state = info.getState();
		String typeName = info.getTypeName();
		boolean isAvailable = info.isAvailable();
		boolean isConnected = info.isConnected();
		boolean isFailover = info.isFailover();
		
		LogManager.out(LogManager.LEVEL.DEBUG, "FloatMapView", "DetailedState = " + dstate.toString());
		LogManager.out(LogManager.LEVEL.DEBUG, "FloatMapView", "State = " + state.toString());
		LogManager.out(LogManager.LEVEL.DEBUG, "FloatMapView", "isAvailable = " + isAvailable);
		LogManager.out(LogManager.LEVEL.DEBUG, "FloatMapView", "isConnected = " + isConnected);
		LogManager.out(LogManager.LEVEL.DEBUG, "FloatMapView", "isFailover = " + isFailover);
		LogManager.out(LogManager.LEVEL.DEBUG, "FloatMapView", "typeName = " + typeName);		
	}

	public FloatMapView getMapView() {
		return mMapView;
	}

	public void setMapView(FloatMapView mMapView) {
		this.mMapView = mMapView;
	}

	/**
	 * Reloads the stored map URL instead of the WebView's current page, and needs setMapView to
	 * have been called.
	 */
	public void reloadMap() {
		mMapView.loadMapFromURL();
	}

	private String mapURL;
	
	public void setMapURL(String URL) {
		mapURL = URL;
	}

	/**
	 * The URL lives only in memory. Passing null to setMapURL restores the default, which joins
	 * the scheme and host-name string resources.
	 */
	public String getMapURL(Context context) {
		return ((mapURL != null) ? mapURL : context.getResources().getString(
				R.string.scheme)
				+ context.getResources().getString(R.string.host_name));
	}

	/**
	 * getDimensionPixelOffset converts the dimension to whole pixels by truncation.
	 */
	public int getMinWidth(Context context) {
		return context.getResources().getDimensionPixelOffset(
				R.dimen.float_window_width_min);
	}

	public int getMinHeight(Context context) {
		return context.getResources().getDimensionPixelOffset(
				R.dimen.float_window_height_min);
	}

	public int getDefaultWidth(Context context) {
		return context.getResources().getDimensionPixelOffset(
				R.dimen.float_window_width_default);
	}

	public int getDefaultHeight(Context context) {
		return context.getResources().getDimensionPixelOffset(
				R.dimen.float_window_height_default);
	}
	
	/**
	 * Subtracts 5 px from the current display size. On a 1280x800 display, the maximum width is
	 * 1275 and the maximum height is 795. Any flag other than the two MAX flags returns 0.
	 */
	private int adjustMapSize(int whFlag, Context context){
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);	
	    
	    switch (whFlag){
	    case Constant.MAX_HEIGHT_FLAG:
	    	return (size.y - 5);
	    case Constant.MAX_WIDTH_FLAG:
	    	return (size.x - 5);
	    default:
	    	break;
	    }
	    return 0;		
	}

	public int getMaxWidth(Context context) {
		return adjustMapSize(Constant.MAX_WIDTH_FLAG, context);
	}

	public int getMaxHeight(Context context) {
		return adjustMapSize(Constant.MAX_HEIGHT_FLAG, context);
	}

	public interface ChangeWindowStatusCallback {
		public void notifyWindowStatusChange(WindowStatus type);
	}

	private ChangeWindowStatusCallback mCallback;

	public void setChangeWindowStatusCallback(ChangeWindowStatusCallback callback) {
		mCallback = callback;
	}

	public enum WindowStatus {
		NORMAL, MIN
	}

	/**
	 * Needs a callback registered earlier through setChangeWindowStatusCallback.
	 */
	public void notifyCallbackToChangeWindowStatus(WindowStatus type) {
		mCallback.notifyWindowStatusChange(type);
	}
		
	/**
	 * Scans every installed application and compares package names by exact, case-sensitive match,
	 * stopping at the first hit.
	 */
	public boolean isPackageExists(String pkgName, Context context) {
		boolean isExist = false;

		final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(pkgName)){
                isExist = true;
            	break;
            }
        }
        return isExist;	
    }

	private static FloatMapManager instance = null;

	/**
	 * Creates the instance on the first call; the inner check stops two threads that pass the
	 * outer check from each creating one.
	 */
	public static FloatMapManager getInstance() {
		if (instance == null) {
			synchronized (FloatMapManager.class) {
				if (instance == null) {
					instance = new FloatMapManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * The map view is paused before the singleton reference is cleared.
	 */
	public void destoryManager(){
        mMapView.pauseWebView();
        if (instance != null) {
            synchronized (FloatMapManager.class) {
                if (instance != null) {
                	instance = null;
                }
            }
        }  
	}
	
	/**
	 * MAX_WIDTH_FLAG and MAX_HEIGHT_FLAG select the axis in adjustMapSize. The last three values
	 * are the return codes of getGooleMapHostType.
	 */
	public static class Constant{
	    public static final int MAX_WIDTH_FLAG = 1;
	    public static final int MAX_HEIGHT_FLAG = 0;
	    public static final String GOOGLE_MAP_PKGNAME = "com.google.android.apps.maps";
	    public static final String GOOGLE_MAP_ACTIVITYNAME = "com.google.android.maps.MapsActivity";
	    public static final String OPEN_MAP_URL = "open.map.url";
	    public static final String HOST_STRING_GOOGLE = "google.com";
	    public static final String HOST_STRING_MAPS = "maps";
	    public static final String HOST_STRING_LOGOUT_ACCOUNTS = "accounts";
	    public static final String HOST_STRING_LOGOUT_LOGOUT = "Logout";
	    public static final String HOST_NAME_LOGIN = "accounts.google.com";
	    public static final String LAUNCHAPP_ACTION="com.galdador.android.launchpad.startfloatapp";
	    public static final String KEY_PACKAGENAME="packagename";
		public static final String KEY_CLASSNAME="classname";
		public static final String VALUE_PACKAGENAME="com.galdador.android.tablet.floatapp2.floatmap";
		public static final String VALUE_CLASSNAME="com.galdador.android.floatapp.floatmap.service.FloatMapService";
		public static final int MAPURL_TYPE = 10;
		public static final int TRADITIONS_MAP_TYPE = 11;
		public static final int OTHERS_TYPE = 12;
	}

	/**
	 * Uses case-sensitive substring tests on the whole URL, not on its parsed host. A URL counts
	 * as a map host if it contains both "google.com" and "maps", contains the login host, or
	 * contains both "accounts" and "Logout". Such a URL returns TRADITIONS_MAP_TYPE only when it
	 * contains the traditions string and lacks the mini string; otherwise it returns MAPURL_TYPE.
	 * A URL containing "accounts" and "Logout" without the traditions string returns MAPURL_TYPE.
	 * Every other URL returns OTHERS_TYPE.
	 */
	public int getGooleMapHostType(String URL, Context context) {

		boolean isContainsHostName = (URL.contains(Constant.HOST_STRING_GOOGLE) && URL.contains(Constant.HOST_STRING_MAPS));
		boolean isContainsAccountLogin = URL.contains(Constant.HOST_NAME_LOGIN);
		boolean isContainsAccountLogout = (URL.contains(Constant.HOST_STRING_LOGOUT_ACCOUNTS) && URL
				.contains(Constant.HOST_STRING_LOGOUT_LOGOUT));

		if (isContainsHostName || isContainsAccountLogin || isContainsAccountLogout) {
			boolean isTradtitonsMap = URL.contains(context.getResources()
					.getString(R.string.traditions));
			boolean isMiniMap = URL.contains(context.getResources().getString(
					R.string.mini));
			if (isTradtitonsMap && !isMiniMap)
				return Constant.TRADITIONS_MAP_TYPE;
			return Constant.MAPURL_TYPE;
		}
		return Constant.OTHERS_TYPE; 
	}

	private ImageButton mIb_refresh;
	
	/**
	 * The map view stored at this moment becomes the button's click listener, and null clears the
	 * button. checkButtonEnable changes nothing until both this button and the progress bar are
	 * set.
	 */
	public void setRefreshBtn(ImageButton ibutton){
	    mIb_refresh = ibutton;
	    if (mIb_refresh != null)
	    	mIb_refresh.setOnClickListener(mMapView);
	}
	
	public ImageButton getRefreshBtn(){
	    return mIb_refresh;
	}


	private ProgressBar mProgressBar;
	
	public void setProgressBtn(ProgressBar pbutton){
		mProgressBar = pbutton;
	}
	
	public ProgressBar getProgress(){
	    return mProgressBar;
	}	

}
