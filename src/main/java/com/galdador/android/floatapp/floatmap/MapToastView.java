/*
 * The toast body. show adds it to the parent and starts a fade-in, and hide starts a fade-out and
 * removes it from the parent. show must not be called on a view that is already attached, because
 * ViewGroup.addView throws for a child that already has a parent.
 */
package com.galdador.android.floatapp.floatmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.galdador.android.tablet.floatapp2.floatmap.R;

public class MapToastView extends LinearLayout {

	public MapToastView(Context context) {
		super(context);
	}

	public MapToastView(Context con, AttributeSet attrs) {
		super(con, attrs);
	}

	public MapToastView(Context con, AttributeSet attrs, int defStyle) {
		super(con, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	public void show(ViewGroup parent) {
		parent.addView(this);
		Animation animationIn = AnimationUtils.loadAnimation(getContext(),
				R.anim.alpha_in);
		setAnimation(animationIn);
		animationIn.start();
	}

	public void hide(ViewGroup parent) {

		Animation animationOut = AnimationUtils.loadAnimation(getContext(),
				R.anim.alpha_out);
		setAnimation(animationOut);
		animationOut.start();
		parent.removeView(this);
	}

}
