/*
 * Title strip of the floating window that moves the window when dragged and sends taps on its
 * close, switch and icon buttons to the parent FloatWindow's TitleBarClickCallback. Interception
 * takes a gesture once it moves past the click threshold, so short taps still reach the buttons.
 * Each move turns the raw touch point into a clamped window position for
 * FloatWindow.updateViewPosition, and the final position is saved on release.
 */
package com.galdador.android.pip.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

public class FloatWindowTitleBar extends RelativeLayout implements View.OnClickListener,ViewDestroy  {

    private float x;//for move
    private float y;//for move.
    private float mTouchStartX;//for move.
    private float mTouchStartY;//for move.
    /**
     * Found by reflection. It stays 0 if the lookup fails, in which case y is not shifted.
     */
    private float mStatusBarHeight = 0;
    private float mClickThreshold = 10;

    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Number of pixels of the window that must stay on screen at each clamped edge.
     */
    private int mLayoutLimitSize = 50;
    private RelativeLayout mTitleCustomView;

    public FloatWindowTitleBar(Context context) {
        this(context, null);
    }

    public FloatWindowTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatWindowTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStatusBarHeight = getStatusBarHeight();
        mClickThreshold = getContext().getResources().getDimensionPixelOffset(R.dimen.click_threshold);
        mLayoutLimitSize = getContext().getResources().getDimensionPixelSize(R.dimen.limit_size);
        int[] displaySize = Utils.getDisplaySize(this.getContext());
        mScreenWidth = displaySize[0];
        // The vertical move range excludes the status bar, matching the y shift in onTouchEvent.
        mScreenHeight = displaySize[1] - (int) mStatusBarHeight;
    }

    @Override
    protected void onFinishInflate() {
        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        View titleSwitchButton = findViewById(R.id.title_switch_button);
        titleSwitchButton.setOnClickListener(this);

        View apIcon = findViewById(R.id.ap_icon);
        apIcon.setOnClickListener(this);

        mTitleCustomView = (RelativeLayout) findViewById(R.id.app_custom_view);

        super.onFinishInflate();
    }

    /**
     * Reads the internal status_bar_height dimension id by reflection. Any failure is logged and
     * gives 0.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int id = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(id);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The offset must be recorded here because once a child button takes the down,
                // this view's onTouchEvent never sees it. After interception, moves use this
                // offset.
                mTouchStartX = ev.getX();
                mTouchStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Beyond the click threshold on either axis the gesture becomes a drag and later
                // events go to onTouchEvent; within it, the children keep it as a tap.
                if(Math.abs(mTouchStartX - ev.getX()) > mClickThreshold || Math.abs(mTouchStartY - ev.getY()) > mClickThreshold){
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchStartY = 0;
                mTouchStartX = 0;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen point, with y shifted up by the status bar height.
        x = event.getRawX();
        y = event.getRawY() - mStatusBarHeight;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updateViewPosition(false);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                updateViewPosition(true);
                mTouchStartY = 0;
                mTouchStartX = 0;
                break;
        }
        return true;
    }

    /**
     * The window's left is the raw x minus the touch offset inside the bar minus the bar's left
     * within the FloatWindow. Example: raw (500, 300), offset (20, 10), bar at (0, 0) and a 50 px
     * status bar give (480, 240).
     */
    public void updateViewPosition(boolean isSave) {

        FloatWindow floatWindow = (FloatWindow) getParent();
        int viewWidth = floatWindow.getWidth();
        int viewHeight = floatWindow.getHeight();

        int posx = (int) (x - mTouchStartX - getLeft());
        int posy = (int) (y - mTouchStartY - getTop());

        // Clamping keeps mLayoutLimitSize pixels visible. With width 400 and limit 50, posx stays
        // between -350 and screen width - 50, and posy between 0 and usable height - 50.
        if (posx < -(viewWidth - mLayoutLimitSize)) {
            posx = -(viewWidth - mLayoutLimitSize);
        }

        if (posy < 0) {
            posy = 0;
        }

        if (posx > mScreenWidth - mLayoutLimitSize) {
            posx = mScreenWidth - mLayoutLimitSize;
        }

        if (posy > mScreenHeight - mLayoutLimitSize) {
            posy = mScreenHeight - mLayoutLimitSize;
        }

        floatWindow.updateViewPosition(posx, posy);
        // Only the final position on up or cancel is saved, not each move.
        if (isSave) {
            Utils.saveFloatAppLocation(getContext(), posx, posy);
        }
    }

    @Override
    public void onClick(View v) {

        // The parent FloatWindow must have a title bar callback set before any tap.
        FloatWindow floatWindow = (FloatWindow) getParent();
        TitleBarClickCallback titleBarClickCallback = floatWindow.getTitleBarClickCallback();
        int id = v.getId();
        if (id == R.id.close_button) {
            titleBarClickCallback.onCloseButtonClick();
        } else if (id == R.id.title_switch_button) {
            titleBarClickCallback.onSwitchButtonClick();
        } else if (id == R.id.ap_icon) {
            titleBarClickCallback.onApButtonClick();
        }
    }

    public void addCustomView(View view) {
        mTitleCustomView.addView(view);
    }

    @Override
    public void onViewDestory() {
        // Called from FloatWindow.onViewDestory before the parent removes its own children.
        removeAllViews();
    }
}
