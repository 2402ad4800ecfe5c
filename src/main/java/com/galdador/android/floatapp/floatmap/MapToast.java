/*
 * Shows a message as a toast inside a given layout. Each call inflates a new toast view, adds it
 * to the parent, and posts its removal 1500 ms later.
 */
package com.galdador.android.floatapp.floatmap;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.android.tablet.floatapp2.floatmap.R;

public class MapToast {

	private MapToastView mToastView;
	private TextView mText;
	private ViewGroup mParent;

	/**
	 * Delay in milliseconds before the toast is hidden.
	 */
	private static final int DURATION = 1500;

	private MapToast(Context context, ViewGroup parent, String message) {
		mParent = parent;

		View view = View.inflate(context, R.layout.faketoast, null);
		mToastView = (MapToastView) view.findViewById(R.id.traditions_not_support);
		mText = (TextView) view.findViewById(R.id.tv_message);
		mText.setText(message);
	}

	public static void show(Context context, ViewGroup parent, String message) {
		MapToast t = new MapToast(context, parent, message);
		t.show();
	}

	private void show() {

		mToastView.show(mParent);
		mToastView.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, DURATION);
	}

	/**
	 * A Handler created at field initialisation binds to the constructing thread's Looper, so show
	 * must be called from a thread that has one, such as the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			mToastView.hide(mParent);
		}
	};
}
