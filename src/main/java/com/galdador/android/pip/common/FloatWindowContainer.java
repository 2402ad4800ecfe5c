/*
 * Root view of the floating window that the WindowManager holds. It wraps a FloatWindow as child 0
 * and pushes that child's wmParams when focus changes. A touch outside the window makes it
 * unfocusable and notifies the focus listener. Key events go to the FloatAppService context first,
 * and the first draw after creation or re-arming fires the attach callback.
 */
package com.galdador.android.pip.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class FloatWindowContainer extends LinearLayout {
	private WindowManager wm = (WindowManager)getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	AttachedtoWindowCallBack mAttachedtoWindowCallBack ;
	/**
	 * Armed by default, so the first dispatchDraw fires the callback once.
	 */
	boolean mTriggerOnAttachWindowCallBack = true;
	public FloatWindowContainer(Context context) {
		this(context, null);
		// Only this constructor sets the callback, and it requires the context to implement
		// AttachedtoWindowCallBack; the other constructors leave it null.
		mAttachedtoWindowCallBack = (AttachedtoWindowCallBack)context;
	}

	public FloatWindowContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FloatWindowContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    switch (event.getAction()) {
	    // Delivered because FloatWindow sets FLAG_WATCH_OUTSIDE_TOUCH. An index of -1 tells the
	    // listener that no button was hit.
	    case MotionEvent.ACTION_OUTSIDE:
            if (this.getChildCount() > 0) {
                FloatWindow floatWindow = (FloatWindow)this.getChildAt(0);
                if ((floatWindow.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                    floatWindow.wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    wm.updateViewLayout(this, floatWindow.wmParams);
                    if(floatWindow.getOnFocusChangedListener()!=null){
                        floatWindow.getOnFocusChangedListener().onFocusChanged(false,-1);
                    }
                }
            }
            break;
        }

		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

	    // The context must be a FloatAppService. Returning true consumes the key before any child
	    // sees it.
	    FloatAppService floatAppService = (FloatAppService)getContext();
        if (floatAppService.handleKeyEvent(event)) {
            return true;
        }
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
	}
	
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();        
        // Cleared so that re-arming after detach does not call back into the owner.
        mAttachedtoWindowCallBack = null;
    }
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Fires after the children are drawn, then disarms until
		// setToggerOnAttachWindowCallBack(true) is called.
		if (mTriggerOnAttachWindowCallBack) {
			if (mAttachedtoWindowCallBack!=null) {
				mAttachedtoWindowCallBack.onAttachedtoWindow();
			}
			mTriggerOnAttachWindowCallBack = false;
		}
	}

	public void setToggerOnAttachWindowCallBack(boolean triggerOnAttachWindowCallBack) {
		mTriggerOnAttachWindowCallBack = triggerOnAttachWindowCallBack;
	}
	
}
