/*
 * A floating window that hosts an app widget or any other view. The constructor inflates a
 * FloatWindow, and refreshUI adds it as the only child and adds this container to WindowManager.
 * The container takes the window's title-bar, focus, info and size callbacks, and stores the
 * widget id and default size. It removes itself on the close button, or on a back key while
 * focusable, and reports this to a WidgetCloseCallBack; a touch outside makes the window
 * non-focusable.
 */
package com.galdador.android.pip.common;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class FloatWidgetContainer extends LinearLayout implements
        TitleBarClickCallback, WindowFocusChanged, FloatWindowInfoCallback,
        WindowSizeChangedCallBack {

    public FloatWidgetContainer(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Field initializers, including wm and mFloatWindow = null, run after super() and before
        // this line. The inflated window is therefore not overwritten, and wm can use
        // getContext().
        mFloatWindow = (FloatWindow) View.inflate(getContext(),
                R.layout.pip_window, null);
    }

    public FloatWidgetContainer(Context context) {
        this(context, null);
    }

    public FloatWidgetContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The child is attached before the container goes to WindowManager. Then the callbacks are
     * wired, the divider is shown and the focus mask is set from mIsFocusWindow, which starts
     * true.
     */
    public void refreshUI() {
        removeAllViews();
        addView(mFloatWindow);
        WindowManager wm = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        wm.addView(this, mFloatWindow.getFloatWindowParams());
        mFloatWindow.setOnFocusChangedListener(this);
        mFloatWindow.setTitleBarCallBack(this);
        mFloatWindow.setFloatWindowService(this);
        mFloatWindow.setContainerFrameLineVisible(false);
        mDivider = mFloatWindow.findViewById(R.id.divider);
        mDivider.setVisibility(View.VISIBLE);
        mFloatWindow.setFocusMask(mIsFocusWindow);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // A touch outside while the window is focusable sets FLAG_NOT_FOCUSABLE, reapplies the
            // layout and reports focus false with index -1; a window that is already non-focusable
            // is left as is.
            case MotionEvent.ACTION_OUTSIDE:
                if (getChildCount()>0){
                    FloatWindow floatWindow = (FloatWindow) getChildAt(0);
                    if ((floatWindow.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                        floatWindow.wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        wm.updateViewLayout(FloatWidgetContainer.this, floatWindow.wmParams);
                        if (floatWindow.getOnFocusChangedListener() != null) {
                            floatWindow.getOnFocusChangedListener().onFocusChanged(false,
                                    -1);
                        }
                    }
                }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key release is always consumed, but the widget closes only while the window is
        // focusable; every other event goes to normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: 
                if ((mFloatWindow.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                    closeFloatWidget();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private WindowManager wm = (WindowManager) getContext().getApplicationContext()
            .getSystemService(Context.WINDOW_SERVICE);
    private FloatWindow mFloatWindow = null;
    /**
     * Stays -1 until setWidgetId is called; it is passed to the close and size callbacks.
     */
    private int mWidgetId = -1;
    private boolean mResizeAble = false;
    /**
     * getFloatAppSize returns these until setDefaultSize changes them.
     */
    private int mDefaultWidth = 100;
    private int mDefaultHeight = 100;
    private WidgetCloseCallBack mWidgetCloseCallBack;

    private void closeFloatWidget() {
        // The window is removed before the callback runs, so the listener sees it already gone.
        wm.removeView(this);
        if (mWidgetCloseCallBack != null)
            mWidgetCloseCallBack.onWidgetClose(mWidgetId);
    }

    public void addWidgetView(AppWidgetHostView view) {
        if (mFloatWindow != null) {
            mFloatWindow.setPipView(view);
        }
    }

    public void addWidgetView(View view) {
        if (mFloatWindow != null) {
            mFloatWindow.setPipView(view);
        }
    }

    @Override
    public void onCloseButtonClick() {
        closeFloatWidget();
    }

    @Override
    public void onApButtonClick() {
    }

    @Override
    public void onSwitchButtonClick() {
        if (mFloatWindow != null) {
            mFloatWindow.clickTitleSwitchButton();
        }
        // The status is read after the toggle, so a window minimized by this click hides the
        // divider.
        if (mFloatWindow.getFloatAppStatus() == FloatWindow.FloatAppStatus.MIN) {
            mDivider.setVisibility(View.GONE);
        } else {
            mDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSettingButtonClick(View view) {

    }

    boolean mIsFocusWindow = true;
    View mDivider = null;

    @Override
    public void onFocusChanged(boolean focus, int indexbutton) {
        mFloatWindow.setFocusMask(focus);

    } // End of onFocusChanged

    @Override
    public boolean getIsDestroy() {
        return false;
    }

    @Override
    public int[] getFloatAppSize() {
        int[] size = {
                mDefaultWidth, mDefaultHeight
        };
        return size;
    }

    public void setWidgetId(int id) {
        this.mWidgetId = id;
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    public void setWidgetCloseCallBack(WidgetCloseCallBack callBack) {
        this.mWidgetCloseCallBack = callBack;
    }

    public void setResizeAble(boolean resizeable) {
        mResizeAble = resizeable;
        mFloatWindow.enableResizeFeature(resizeable);

    }

    public void setFloatWindowMaxMinSize(int minwidth, int minheight,
            int maxwidth, int maxheight) {
        mFloatWindow.wmParams.setFloatWindowMaxMinSize(minwidth, minheight,
                maxwidth, maxheight);
    }

    public void setWidgetIcon(Drawable drawable) {
        mFloatWindow.setAppIconDrawable(drawable);
    }

    /**
     * Both the stored size and the window params change. Passing updateNow is valid only after
     * refreshUI has added the container. Example: (300, 200, false) makes getFloatAppSize return
     * {300, 200} and defers the layout update.
     */
    public void setDefaultSize(int width, int height, boolean updateNow) {

        this.mDefaultWidth = width;
        this.mDefaultHeight = height;

        mFloatWindow.wmParams.height = height;
        mFloatWindow.wmParams.width = width;

        if (updateNow) {
            wm.updateViewLayout(this, mFloatWindow.getFloatWindowParams());
        }
    }

    WindowSizeChangedCallBack mWindowSizeChangedCallBack = null;

    public void setSizeChangeCallBack(WindowSizeChangedCallBack callBack) {
        if (callBack == null) {
            mFloatWindow.setSizeChangeCallBack(null);
            mWindowSizeChangedCallBack = null;

        } else {
            // The container registers itself so that it can swap in its widget id before passing
            // the call on.
            mFloatWindow.setSizeChangeCallBack(this);
            mWindowSizeChangedCallBack = callBack;
        }

    }

    @Override
    public void onWindowSizeChange(int id, int width, int height) {
        mWindowSizeChangedCallBack.onWindowSizeChange(mWidgetId, width, height);
    }

    /**
     * As with setDefaultSize, updateNow needs the container to be attached already.
     */
    public void setLocation(int x, int y, boolean updateNow) {
        mFloatWindow.wmParams.x = x;
        mFloatWindow.wmParams.y = y;

        if (updateNow) {
            wm.updateViewLayout(this, mFloatWindow.getFloatWindowParams());
        }
    }

}
