/*
 * Shows a location-sharing question for one site and passes the user's answer back to the
 * WebView's geolocation callback. show stores the origin and callback and makes the view visible.
 * Either button hides it and answers with whether share was pressed and whether the remember box
 * is checked.
 */
package com.galdador.android.floatapp.floatmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.galdador.android.tablet.floatapp2.floatmap.R;

/**
 * Asks whether a site may use the location; inflated from the ViewStub in layout main.
 */
public class GeolocationPermissionsPrompt extends LinearLayout implements View.OnClickListener {

	private CheckBox mRemember;
	private String mOrigin;
	private GeolocationPermissions.Callback mCallback;

	public GeolocationPermissionsPrompt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views exist only once inflation finishes, so the lookups and click wiring happen
		// here rather than in the constructor.
		mRemember = (CheckBox) findViewById(R.id.remember);
		findViewById(R.id.share_button).setOnClickListener(this);
		findViewById(R.id.dont_share_button).setOnClickListener(this);
	}

	public void show(String origin, GeolocationPermissions.Callback callback) {
		mOrigin = origin;
		mCallback = callback;
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		setVisibility(View.GONE);
		// Any clicked view other than the share button counts as a refusal; show must have run
		// first so that the origin and callback are set.
		mCallback.invoke(mOrigin, view.getId() == R.id.share_button, mRemember.isChecked());
	}
}
