/*
 * Hosts the map page in a WebView inflated from a layout, loading whatever URL the manager
 * singleton currently holds. The constructor inflates the views, requests the page, and then
 * attaches the clients and settings. The WebView client routes every link through the manager's
 * URL classification. Map-host links load in place and become the stored URL. One map variant only
 * shows an in-view message. Any other link sets the window to MIN and opens outside the app. Load
 * progress switches the manager's refresh button and progress bar, and this view is also that
 * button's click listener.
 */
package com.galdador.android.floatapp.floatmap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewStub;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galdador.android.floatapp.floatmap.manager.FloatMapManager;
import com.galdador.android.floatapp.floatmap.util.LogManager;
import com.galdador.android.tablet.floatapp2.floatmap.R;

public class FloatMapView extends RelativeLayout implements View.OnClickListener{

	private static final String TAG = "FloatMapView";
	/**
	 * Set as the WebView's tag in setWebViewStatus; nothing in this class reads it back.
	 */
	private static final String POP_DIALOG_TAG = "FloatBrowser";

	private WebView mWebView;
	/**
	 * Left null until the first geolocation request, when getGeolocationPermissionsPrompt inflates
	 * it from a ViewStub.
	 */
	private GeolocationPermissionsPrompt mGeolocationPermissionsPrompt;

	private RelativeLayout mL_mainLayout;
	private FrameLayout mF_mainLayout;
	
	private Context mContext;
	
	/**
	 * Last progress reported by GeoWebChromeClient, 0 to 100; checkButtonEnable reads it to choose
	 * which control is visible.
	 */
	private int mProgress = 0;
	
	public FloatMapView(Context context) {
		super(context);
		LogManager.out(LogManager.LEVEL.INFO, TAG, "FloatMapView");
		mContext = context;

		findViews(context);
		// The page is requested before setWebViewStatus attaches the clients and enables
		// JavaScript and geolocation.
		loadMapFromURL();
		setWebViewStatus();
	}

	public void loadMapFromURL() {
		// The manager returns the last stored URL, or a default built from resources when none has
		// been set.
		mWebView.loadUrl(FloatMapManager.getInstance().getMapURL(mContext));
	}
	
	/**
	 * Returns without changes until both controls are registered with the manager. Any value other
	 * than exactly 100 counts as loading: 99 shows the progress bar and hides refresh, while 100
	 * does the reverse.
	 */
	public void checkButtonEnable() {
		if (FloatMapManager.getInstance().getProgress() == null
				|| FloatMapManager.getInstance().getRefreshBtn() == null) {
			return;
		}
		if (mProgress != 100) {
			// enable progress
			FloatMapManager.getInstance().getRefreshBtn().setVisibility(View.GONE);
			FloatMapManager.getInstance().getProgress().setVisibility(View.VISIBLE);
		} else {
			// enable refresh
			FloatMapManager.getInstance().getRefreshBtn().setVisibility(View.VISIBLE);				
			FloatMapManager.getInstance().getProgress().setVisibility(View.GONE);
		}
	}
	
	private class GeoWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Stored before checkButtonEnable so that it reads the new value.
			mProgress = newProgress;
			checkButtonEnable();
		}

		/**
		 * The decision is handed to the lazily inflated prompt view together with the callback
		 * that receives the answer.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			LogManager.out(LogManager.LEVEL.INFO, TAG,"onGeolocationPermissionsShowPrompt, origin :" + origin);
			// Show a prompt to the user asking them whether to give the site access to location.
			getGeolocationPermissionsPrompt().show(origin, callback);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			LogManager.out(LogManager.LEVEL.INFO, TAG,"onGeolocationPermissionsHidePrompt");
		}
	}

	private void showToastView(){
		MapToast.show(mContext, mF_mainLayout, mContext.getResources().getString(R.string.traditions_not_support));
	}
	
	private class MyWebViewClient extends WebViewClient {
		/**
		 * Always returns true, so the WebView never follows a link by itself. The MAPURL branch
		 * loads it explicitly and records it, so reloadMap reopens that page. A type outside the
		 * three cases is ignored.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogManager.out(LogManager.LEVEL.INFO, TAG, "GET = " + url);
			FloatMapManager fMgr = FloatMapManager.getInstance();
			switch (fMgr.getGooleMapHostType(url, mContext)) {
			case FloatMapManager.Constant.MAPURL_TYPE:
				view.loadUrl(url);
				fMgr.setMapURL(url);
				break;
			case FloatMapManager.Constant.TRADITIONS_MAP_TYPE:
				showToastView();
				break;
			case FloatMapManager.Constant.OTHERS_TYPE:
				// The floating window is set to MIN before the external viewer is started.
				fMgr.notifyCallbackToChangeWindowStatus(FloatMapManager.WindowStatus.MIN);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Starting an activity from a non-Activity context requires
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				break;
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			LogManager.out(LogManager.LEVEL.INFO, TAG, "GET errorCode = " + errorCode
					+ " , " + description);
			// The same connection-lost message is shown for every error code.
			MapToast.show(mContext, mF_mainLayout, mContext.getResources()
					.getString(R.string.connection_lost));
		}
	}

	private void setWebViewStatus() {
		LogManager.out(LogManager.LEVEL.INFO, TAG, "setWebViewStatus");
		mWebView.setTag(POP_DIALOG_TAG);

		// disable zoom function
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setUseWideViewPort(false);
		// enable zoom function through webview
		mWebView.getSettings().setSupportZoom(true);

		mWebView.setWebViewClient(new MyWebViewClient());

		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebChromeClient(new GeoWebChromeClient());

		// Geolocation permission decisions are stored in the app-private directory "geolocation".
		mWebView.getSettings().setGeolocationDatabasePath(
				mContext.getDir("geolocation", Context.MODE_PRIVATE).getPath());
		mWebView.getSettings().setGeolocationEnabled(true);
		
	}

	/**
	 * Caches the inflated view because an inflated ViewStub removes itself from the layout, so a
	 * second lookup of the stub id would no longer find it.
	 */
	private GeolocationPermissionsPrompt getGeolocationPermissionsPrompt() {
		if (mGeolocationPermissionsPrompt == null) {
			ViewStub stub = (ViewStub) mF_mainLayout
					.findViewById(R.id.geolocation_permissions_prompt);
			mGeolocationPermissionsPrompt = (GeolocationPermissionsPrompt) stub
					.inflate();
		}
		return mGeolocationPermissionsPrompt;
	}

	private void findViews(Context context) {
		// Inflating with this as root attaches the layout's children directly to this
		// RelativeLayout and returns this.
		View view = View.inflate(context, R.layout.main, this);

		mL_mainLayout = (RelativeLayout) view
				.findViewById(R.id.main_linerlayout);
		mF_mainLayout = (FrameLayout) view
				.findViewById(R.id.main_framelayout);
		mWebView = (WebView) view.findViewById(R.id.map_view);
	}

	/**
	 * Returns false when there is no history, so the caller can handle back itself, for example by
	 * closing the window.
	 */
	public boolean goBack() {
		boolean pageGoBack = false;
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			pageGoBack = true;
		}
		return pageGoBack;
	}

	@Override
	public void onClick(View view) {
		// Only the refresh button is handled. It reloads the page currently shown, which can
		// differ from the manager's stored URL.
		switch (view.getId()) {
		case R.id.ib_refresh:
			mWebView.reload();
			break;
		default:
			break;
		}
	}
	
	public void resumeLoading() {
		// WebView timers are process-wide, so pausing and resuming them affects every WebView in
		// the app.
		mWebView.resumeTimers();
	}
	
	public void pauseLoading() {
		mWebView.pauseTimers();
	}
	
	public void pauseWebView() {
		mWebView.onPause();
	}
}
