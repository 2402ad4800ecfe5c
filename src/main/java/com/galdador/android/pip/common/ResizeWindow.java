/*
 * Wraps one inner FrameLayout in a full-window overlay and lets callers resize and move that inner
 * frame. The constructor fills wmParams through initLayoutParams and then adds the inner frame
 * with myLayoutParams. Callers take the window parameters from getPipLayoutParams to add this view
 * to a WindowManager. They then call updateSize and updateLocation, which only touch the inner
 * frame and never the window itself.
 */
package com.galdador.android.pip.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class ResizeWindow extends FrameLayout {

	/**
	 * Only child of this view. updateSize depends on its layout params being the myLayoutParams
	 * instance assigned in the constructor.
	 */
	FrameLayout mResizeFrame;
	/**
	 * Public and returned by reference, so whoever adds the window and this class share one
	 * object.
	 */
	public WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

    // for views that won't be in a horizontal/vertical layout,
    // this class allows you to change its coordinates in a more
    // convenient way (with x, y instead of left and top)
    public static class myLayoutParams extends FrameLayout.LayoutParams {
        public int x;
        public int y;
        public boolean customPosition = false;

        public myLayoutParams(int w, int h){
            super(w,h);
        }
        /**
         * Writes the width field inherited from ViewGroup.LayoutParams, so the new value takes
         * effect on the next layout pass.
         */
        public void setWidth(int width){
            this.width = width;
        }
        public int getWidth(){
            return this.width;
        }
        public void setHeight(int height){
            this.height = height;
        }
        public int getHeight(){
            return this.height;
        }
        public void setX(int x){
            this.x =x;
        }
        public int getX(){
            return this.x;
        }
        public void setY(int y){
            this.y =y;
        }
        public int getY(){
            return this.y;
        }
    }    

	public ResizeWindow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ResizeWindow(Context context) {
		this(context, null);
	}

	public ResizeWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Runs before the child is created, so wmParams is ready as soon as construction ends.
		initLayoutParams();
		
		mResizeFrame = new FrameLayout(getContext());
		mResizeFrame.setBackgroundResource(R.drawable.homescreen_blue_strong_holo);
		
		// Starts as MATCH_PARENT, so the frame covers the whole window until updateSize is first
		// called.
		myLayoutParams lp = new myLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.customPosition = true;
		addView(mResizeFrame, lp);
	}

	private void initLayoutParams() {
        // TYPE_PHONE places the window above ordinary app windows, which needs overlay permission
        // on the platform.
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        
        // With top-left gravity, wmParams.x and y are offsets from the top-left corner of the
        // screen.
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;

        wmParams.width = LayoutParams.MATCH_PARENT;
        wmParams.height = LayoutParams.MATCH_PARENT;
	}
	
	public WindowManager.LayoutParams getPipLayoutParams() {
		return wmParams;
	}
	
	/**
	 * Sizes are in pixels, for example updateSize(400, 300) makes the frame 400x300, laid out at
	 * the top-left of this view.
	 */
	public void updateSize(int w, int h) {
		myLayoutParams lp = (myLayoutParams)mResizeFrame.getLayoutParams();
		lp.setWidth(w);
		lp.setHeight(h);
		mResizeFrame.requestLayout();
	}
	
	/**
	 * Translation changes only where the frame is drawn, not its layout bounds, so
	 * updateLocation(50, 80) draws it 50px right and 80px down.
	 */
	public void updateLocation(int x, int y) {
		mResizeFrame.setTranslationX(x);
		mResizeFrame.setTranslationY(y);
		mResizeFrame.requestLayout();
	 }    
}
