/*
 * Hosts custom content in a floating overlay and lets the user drag that overlay around the
 * screen. A press is recorded in onInterceptTouchEvent, which asks the service whether dragging
 * may start there, and movement past a click threshold takes over the gesture. onTouchEvent then
 * moves the window through the WindowManager params of the parent view and saves the location on
 * release unless the service consumes the event. Raw Y coordinates exclude the status bar height
 * unless the service reports full screen. onViewDestory detaches the service so later moves do
 * nothing.
 */
package com.galdador.android.pip.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FloatCustomizaionWindow extends FrameLayout implements ViewDestroy {

    /**
     * Params of the overlay; changes here take effect only when applied to the parent view through
     * updateViewLayout.
     */
    public WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
    private float mTouchStartX;
    private float mTouchStartY;
    private float mX;
    private float mY;
    private WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    FloatCustomizationService mCustomWindowService = null;
    private boolean mIsAttachWindow = false;
    /**
     * Pixel distance a finger must move in either axis before a press becomes a drag; loaded from
     * resources in the constructor.
     */
    private float mClickThreshold = 0;
    private boolean isShouldDrag = false;
    private int X = -1;
    private int Y = -1;
    public TouchInfo mTouchInfo;
    int displayWidth, displayHeight;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                X = (int) event.getRawX();
                if (FloatCustomizationService.sIsFullScreen) {
                    Y = (int) (event.getRawY());
                }
                else {
                    Y = (int) (event.getRawY() - FloatCustomizationService.sStatusBarHeight);
                }

                // Dragging is armed only when the down lands at positive coordinates that the
                // service accepts; every down sets it again, since a child may take the up.
                isShouldDrag = ((X > 0) && (Y > 0)) && mCustomWindowService.isShouldDrag(X, Y);
                // Offset of the press inside this view, subtracted later so the window keeps its
                // grab point under the finger.
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                mCustomWindowService.handleDownEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchStartX = mTouchStartY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isShouldDrag) {
                    // Returning true steals the gesture from children, sending the rest of it to
                    // onTouchEvent.
                    if ((Math.abs(mTouchStartX - event.getX()) > mClickThreshold)
                            || (Math.abs(mTouchStartY - event.getY()) > mClickThreshold)) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mX = event.getRawX();
        if (FloatCustomizationService.sIsFullScreen) {
            mY = (int) (event.getRawY());
        }
        else
            mY = (int) (event.getRawY() - FloatCustomizationService.sStatusBarHeight);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Location is saved only when the service does not consume the release; the drag
                // state is then reset for the next gesture.
                if (!mCustomWindowService.handleMotionEvent(event)) {
                    updateViewPosition(true);
                }
                mTouchStartX = mTouchStartY = 0;
                X = Y = -1;
                isShouldDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                updateViewPosition(false);
                mCustomWindowService.handleMotionEvent(event);
                break;
        }
        return true;
    }

    private void updateViewPosition(boolean isSave) {
        final int width = getWidth();
        final int height = getHeight();

        // Example: raw X 500, grabbed 40 pixels in, left 0 gives a window X of 460.
        int positionX = (int) (mX - mTouchStartX - getLeft());
        int positionY = (int) (mY - mTouchStartY - getTop());

        // X stays between minus the width and the screen width; Y is capped only at the screen
        // height.
        if ((positionX) < -(width)) {
            positionX = -width;
        }

        if ((positionX) > FloatCustomizationService.sScreenW) {
            positionX = FloatCustomizationService.sScreenW;
        }
        if ((positionY) > FloatCustomizationService.sScreenH) {
            positionY = FloatCustomizationService.sScreenH;
        }
        updateViewPosition(positionX, positionY);
        if (isSave) {
            Utils.saveFloatAppLocation(getContext(), positionX, positionY);
        }
    }

    public FloatCustomizaionWindow(Context context) {
        this(context, null);
    }

    public FloatCustomizaionWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatCustomizaionWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWindowLayoutParams();

        mTouchInfo = new TouchInfo();
        Resources r = context.getResources();
        DisplayMetrics m = r.getDisplayMetrics();
        displayWidth = m.widthPixels;
        // Height excludes 25 density-independent pixels: 1920 pixels at density 2 gives 1920 - 50
        // = 1870.
        displayHeight = (int) (m.heightPixels - 25 * m.density);
        mClickThreshold = getContext().getResources().getDimensionPixelOffset(R.dimen.click_threshold);
    }

    public void setFloatWindowService(FloatCustomizationService floatWindow) {
        mCustomWindowService = floatWindow;
    }

    @Override
    protected void onFinishInflate() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttachWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttachWindow = false;
    }

    private void initWindowLayoutParams() {
        wmParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the windows behind it;
        // LEFT|TOP gravity makes x and y offsets from the top-left corner.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.token = getWindowToken();
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public WindowManager.LayoutParams getFloatWindowParams() {
        return wmParams;
    }

    public void setFloatWindowParams(WindowManager.LayoutParams floatWindowParams) {
        this.wmParams = floatWindowParams;
        // Requires the parent to be the view registered with the WindowManager.
        wm.updateViewLayout((View) getParent(), wmParams);
    }

    public void setPipView(View pipView) {
        removeAllViews();
        addView(pipView);
    }

    /**
     * Saves the stored params rather than the arguments, so an ignored move leaves the saved
     * location unchanged.
     */
    public void updateViewPosition(int positionX, int positionY, boolean isSave) {
        updateViewPosition(positionX, positionY);

        if (isSave) {
            Utils.saveFloatAppLocation(getContext(), wmParams.x, wmParams.y);
        }
    }

    private void updateViewPosition(int positionX, int positionY) {
        // Moves happen only while attached and while the service is set and not destroyed;
        // otherwise the call is ignored.
        if (mIsAttachWindow
                && (mCustomWindowService != null)
                && !mCustomWindowService.getIsDestroy()) {
            wmParams.x = positionX;
            wmParams.y = positionY;
            wm.updateViewLayout((View) getParent(), wmParams);
        }
    }

    public void updateView() {
        wmParams.height = LayoutParams.WRAP_CONTENT;
        wmParams.width = LayoutParams.WRAP_CONTENT;
        wm.updateViewLayout((View) getParent(), wmParams);
    }

    @Override
    public void onViewDestory() {
        // Cascades teardown to ViewDestroy children, then clears the attach flag and service so
        // later position updates are ignored.
        mIsAttachWindow = false;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ViewDestroy) {
                ((ViewDestroy) getChildAt(i)).onViewDestory();
            }
        }
        mCustomWindowService = null;
        removeAllViews();
    }
}
