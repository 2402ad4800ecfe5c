/*
 * Hosts the content of a floating picture-in-picture window inside a parent view that is
 * registered with the WindowManager. Every change to size, position, focus or state is made by
 * editing the shared wmParams and then calling updateViewLayout on that parent. Dragging the
 * corner image adds a separate overlay window that previews the new bounds; on release, resize
 * clamps the size, applies it and saves it. The first touch down while the window is unfocusable
 * makes it focusable and reports which title button was hit, and the title bar moves the window
 * through updateViewPosition. setStatus switches between the full window and a strip holding only
 * the title bar, and onViewDestory tears everything down.
 */
package com.galdador.android.pip.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class FloatWindow extends RelativeLayout implements ViewDestroy {

    /**
     * FloatWindowContainer also reads and changes this object. Edits take effect only when
     * updateViewLayout is called with it.
     */
    public FloatWindowLayoutParams wmParams = new FloatWindowLayoutParams();

    private WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    FloatWindowInfoCallback mFloatWindowInfoCallback = null;
    private TitleBarClickCallback mTitleBarClickCallback = null;

    private ViewGroup mPipContainer = null;
	private ImageView mCorner = null;
   
    private View mCloseButton ;
    private View mSwitchButton;
    private FloatWindowTitleBar mFloatWindowTitleBar;
    public int mBackupWindowHeight = -1;
    private boolean isSupportResizeFeature = false;
    
    /**
     * Working size during a corner drag. It is seeded from wmParams on down, grows by each
     * accepted move delta and is committed by resize on up.
     */
    private int mFloatAppWidth = 0;
    private int mFloatAppHeight = 0;
    /**
     * Layout for the resize preview overlay, filled in by initResizeWindowParams. The overlay is
     * added on each corner press and removed on release.
     */
    private WindowManager.LayoutParams mResizeWindowParams = new WindowManager.LayoutParams();
    ResizeWindow mResizeWindow;
    public TouchInfo touchInfo;
    /**
     * Usable display bounds for the corner-drag limits. They are refreshed on every corner press
     * so the current display metrics are used.
     */
    int displayWidth;
    int displayHeight;
    /**
     * Tracked so that updateViewPosition can skip WindowManager updates while this view is not
     * attached.
     */
    private boolean mIsAttachWindow = false;
    private WindowFocusChanged mWindowFoucsChangedListener = null;
    private boolean mIsFocus = true;
    private DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    /**
     * Reused scratch buffer for getLocationOnScreen during hit tests.
     */
    private final int[] mCoordinatesTemp = new int[2];
    /**
     * Hit-test list for findDropTarget. Index 0 is the switch button and index 1 the close button,
     * in the order onFinishInflate adds them; the index found is passed to the focus listener.
     */
    private ArrayList<View> mButtonList = new ArrayList<View>();
    private Rect mRectTemp = new Rect();
    private WindowSizeChangedCallBack mWindowSizeChangedCallBack = null;
    private FloatAppStatus mFloatWindowStatus = FloatAppStatus.NORMAL;

    public FloatWindow(Context context) {
        this(context, null);
        
    }

    public FloatWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initWindowLayoutParams();

        touchInfo = new TouchInfo();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        displayWidth = dm.widthPixels;
        // Height is reduced by 25 dp. For example, a display 1920 px tall at density 2.0 gives
        // 1920 - 50 = 1870.
        displayHeight = (int) (dm.heightPixels - 25 * dm.density);
        // The overlay params must be filled in before the first corner press adds mResizeWindow
        // with them.
        initResizeWindowParams();
        mResizeWindow = new ResizeWindow(getContext());

      }

    public void setFloatWindowService(FloatWindowInfoCallback floatWindowInfoCallback) {
        mFloatWindowInfoCallback = floatWindowInfoCallback;
    }

    @Override
    protected void onFinishInflate() {

        // These lookups need the inflated layout, so the fields stay null until inflation
        // finishes; setStatus checks mPipContainer for that reason.
        mPipContainer = (ViewGroup) findViewById(R.id.pip_container);
        mCorner = (ImageView) findViewById(R.id.corner);
        mCloseButton = findViewById(R.id.close_button);
        mSwitchButton =  findViewById(R.id.title_switch_button);
        mButtonList.add(mSwitchButton);
        mButtonList.add(mCloseButton);
        mFloatWindowTitleBar = (FloatWindowTitleBar) findViewById(R.id.title_bar);
		
        // Touches on the corner image drive the resize preview. Because onTouchHandleResize always
        // returns true, the whole gesture stays with the corner.
        mCorner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return onTouchHandleResize(v, event);
            }
        });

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

    /**
     * Down adds the preview overlay at the current bounds, each move grows the pending size by the
     * finger's delta on each axis, and up or cancel commits the size through resize and removes
     * the overlay. The removal relies on an earlier down having added the overlay.
     */
    boolean onTouchHandleResize(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                displayWidth = dm.widthPixels;
                displayHeight = (int) (dm.heightPixels - 25 * dm.density);

                // mLastX and mLastY are the anchor each move delta is measured from; each advances
                // only when its axis is accepted.
                touchInfo.mLastX = (int) event.getRawX();
                touchInfo.mLastY = (int) event.getRawY();

                touchInfo.mFirstX = touchInfo.mLastX;
                touchInfo.mFirstY = touchInfo.mLastY;
                mFloatAppWidth = wmParams.width;
                mFloatAppHeight = wmParams.height;
                wm.addView(mResizeWindow, mResizeWindowParams);
                mResizeWindow.updateLocation(wmParams.x, wmParams.y);
                mResizeWindow.updateSize(wmParams.width, wmParams.height);

                mCorner.setImageResource(R.drawable.img_map_frame_p);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	
                mCorner.setImageResource(R.drawable.img_map_frame_n);
                // Commits the last accepted preview size, which resize clamps again to min/max.
                resize(mFloatAppWidth, mFloatAppHeight);

                wm.removeView(mResizeWindow);
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) event.getRawX() - touchInfo.mLastX;
                int dy = (int) event.getRawY() - touchInfo.mLastY;

                mFloatAppWidth = mFloatAppWidth + dx;
                mFloatAppHeight = mFloatAppHeight + dy;

                // A width change is kept only if it stays within min/max and keeps the right edge
                // left of displayWidth. Otherwise the delta is undone and mLastX does not advance,
                // so the rejected distance is counted again in the next delta. Example with
                // default limits: x 100 and width 400 on a 1080 display; dx +50 gives 450 and is
                // accepted, but a width of 980 puts the edge at 1080 and is rejected.
                if (mFloatAppWidth >= wmParams.minWidth && mFloatAppWidth <= wmParams.maxWidth && mFloatAppWidth + wmParams.x < displayWidth) {
                    touchInfo.mLastX = (int) event.getRawX();
                } else {
                    mFloatAppWidth = mFloatAppWidth - dx;
                }

                // The same rule applies vertically, against minHeight, maxHeight and
                // displayHeight, using wmParams.y.
                if (mFloatAppHeight >= wmParams.minHeight && mFloatAppHeight <= wmParams.maxHeight && mFloatAppHeight + wmParams.y < displayHeight) {
                    touchInfo.mLastY = (int) event.getRawY();
                } else {
                    mFloatAppHeight = mFloatAppHeight - dy;
                }
                // The location is reapplied on every move because only the size changes while the
                // corner is dragged.
                mResizeWindow.updateLocation(wmParams.x, wmParams.y);
                mResizeWindow.updateSize(mFloatAppWidth, mFloatAppHeight);
                break;

            default:
                break;
        }

        return true;
    }

    private void initWindowLayoutParams() {
        // Floatwindow parameter
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        // Watching outside touches lets FloatWindowContainer receive ACTION_OUTSIDE and drop
        // focus. Not-touch-modal passes touches outside the window on to the windows below.
        wmParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;

        int floatAppHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.float_window_height);
        int floatAppWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.float_window_width);

        Display display = wm.getDefaultDisplay();

        // Centers the window horizontally: a 1080 px display and a 600 px window give x = 240. y
        // keeps its default.
        wmParams.x = (display.getWidth() - floatAppWidth) / 2;
        wmParams.width = floatAppWidth;
        wmParams.height = floatAppHeight;

        wmParams.setTitle("AcerFloatApp");
        wmParams.token = getWindowToken();
    }

    public FloatWindowLayoutParams getFloatWindowParams() {
        return wmParams;
    }

    public void setFloatWindowParams(FloatWindowLayoutParams params) {
        // Replaces the shared params object outright. Anyone still holding the old object, such as
        // an earlier getFloatWindowParams result, no longer affects the window.
        wmParams = params;
        wm.updateViewLayout(((View) (getParent())), wmParams);
    }

    /**
     * Clamps the requested size into min/max before applying it, then saves the clamped size
     * through Utils.saveFloatAppSize. For example, minWidth 200 and a request of 150 give width
     * 200. The size callback receives -1 and the requested x and y exactly as passed in.
     */
    public void resize(int x, int y) {
        wmParams.width = x;
        wmParams.height = y;

        wmParams.width = Math.min(Math.max(wmParams.width, wmParams.minWidth), wmParams.maxWidth);
        wmParams.height = Math.min(Math.max(wmParams.height, wmParams.minHeight), wmParams.maxHeight);

        wm.updateViewLayout(((View) (getParent())), wmParams);
        Utils.saveFloatAppSize(getContext(), wmParams.width, wmParams.height);
     
        if(mWindowSizeChangedCallBack!=null){
        	mWindowSizeChangedCallBack.onWindowSizeChange(-1,x, y);
        	
        }
    }

    /**
     * Removes whatever the container held first, so only one content view is shown at a time.
     */
    public void setPipView(View view) {
        ViewGroup container = (ViewGroup) findViewById(R.id.pip_container);
        container.removeAllViews();
        container.addView(view);
    }
    
    public void setContainerFrameLineVisible(boolean isShow){
        ViewGroup container = (ViewGroup) findViewById(R.id.pip_container);
        if(isShow){
            container.setBackgroundResource(R.drawable.img_pip_frame_line);	
        }else{
            // Resource id 0 clears the background.
            container.setBackgroundResource(0);
        }
    }

    /**
     * Does nothing when the view is detached, when no info callback is set, or when the callback
     * reports the owner destroyed. Otherwise it moves the window's top-left corner to the given
     * point.
     */
    public void updateViewPosition(int x, int y) {
        if (!mIsAttachWindow) {
            return;
        }
        if (mFloatWindowInfoCallback != null) {
            if(mFloatWindowInfoCallback.getIsDestroy()){
                return;
            }
            wmParams.x = x;
            wmParams.y = y;
            wm.updateViewLayout(((View) (getParent())), wmParams);
        }
    }

    public void setTitleBarCallBack(TitleBarClickCallback titleBarCallback) {
        mTitleBarClickCallback = titleBarCallback;
    }

    public TitleBarClickCallback getTitleBarClickCallback() {
        return mTitleBarClickCallback;
    }

    /**
     * Toggles between NORMAL and MIN through setStatus, which also drops focus when minimizing.
     */
    public void clickTitleSwitchButton() {
        if (mFloatWindowStatus == FloatAppStatus.MIN) {
            setStatus(FloatAppStatus.NORMAL);
        } else if (mFloatWindowStatus == FloatAppStatus.NORMAL) {
            setStatus(FloatAppStatus.MIN);
        }
    }

    private void initResizeWindowParams() {
        // Floatwindow parameter
        mResizeWindowParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        mResizeWindowParams.format = PixelFormat.RGBA_8888;
        // The overlay is only a visual preview. It never takes focus or touches, so the drag keeps
        // arriving at the corner view.
        mResizeWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mResizeWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
        mResizeWindowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;

        mResizeWindowParams.width = LayoutParams.MATCH_PARENT;
        mResizeWindowParams.height = LayoutParams.MATCH_PARENT;
    }

    /**
     * Stores the flag so setStatus can show the corner again when returning to NORMAL; MIN hides
     * it regardless of the flag.
     */
    public void enableResizeFeature(boolean enable) {
		
    	if(enable){
    		mCorner.setVisibility(View.VISIBLE);
    	}else{
    		mCorner.setVisibility(View.GONE);
    	}
    	 isSupportResizeFeature = enable;
    }

    public enum FloatAppStatus{
        NORMAL,MIN
    }

    public void setStatus(FloatAppStatus status) {

        setStatus(status,true);
    }

    public FloatAppStatus getStatus() {
        return getFloatAppStatus();
    }

    
    
    /**
     * Acts only once inflation has set mPipContainer and the switch button exists; otherwise
     * neither the views nor mFloatWindowStatus change. NORMAL needs mFloatWindowInfoCallback to
     * supply the size to restore.
     */
    public void setStatus(FloatAppStatus status,boolean changeFocus) {
        ImageView iconButton = (ImageView) findViewById(R.id.title_switch_button);
        View customView = findViewById(R.id.app_custom_view);
        if (mPipContainer != null && iconButton != null) {

            if (status == FloatAppStatus.NORMAL) {
                customView.setVisibility(View.VISIBLE);
                mPipContainer.setVisibility(View.VISIBLE);
                mFloatWindowTitleBar.setVisibility(View.VISIBLE);
                if (isSupportResizeFeature) {
                    mCorner.setVisibility(View.VISIBLE);
                }
                // The earlier full size comes from the owner rather than from wmParams, because
                // MIN overwrote the width and height in wmParams.
                int[] lastSize = mFloatWindowInfoCallback.getFloatAppSize();
                int lastWidth = lastSize[0];
                int lastHeight = lastSize[1];
                wmParams.height = lastHeight;
                wmParams.width = lastWidth;
                wm.updateViewLayout(((View) (getParent())), wmParams);
                iconButton.setImageResource(R.drawable.min_button);
            } else if (status == FloatAppStatus.MIN) {
                customView.setVisibility(View.GONE);
                mPipContainer.setVisibility(View.GONE);
                mCorner.setVisibility(View.GONE);
                // Shrinks the window to a strip the size of the title bar, using dimension
                // resources.
                wmParams.height = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
                wmParams.width = getResources().getDimensionPixelSize(R.dimen.title_bar_min_width);
                wm.updateViewLayout(((View) (getParent())), wmParams);
                iconButton.setImageResource(R.drawable.expanded_button);
                // An unfocusable window gets no key input once minimized. Callers pass false to
                // keep the current focus.
                if (changeFocus) {
                    setFocusMask(false);
                }
            }
            mFloatWindowStatus = status;
        }

    }

    public FloatAppStatus getFloatAppStatus() {
        return mFloatWindowStatus;
    }

    public void setAppIcon(int resId) {
        ImageView iconButton = (ImageView) findViewById(R.id.ap_icon);
        iconButton.setImageResource(resId);
    }

    public void setAppIconDrawable(Drawable drawable) {
        ImageView iconButton = (ImageView) findViewById(R.id.ap_icon);
        iconButton.setImageDrawable(drawable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the first down while the window is unfocusable does anything. It makes the window
        // focusable, reports the index of the button hit to the focus listener, and takes the
        // gesture unless it began on the title bar, so that tap only focuses the window. Title-bar
        // touches pass through, so dragging and the buttons work on the first touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if ((wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
                // XOR clears the flag here because the check above proved it was set.
                wmParams.flags ^= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                wm.updateViewLayout(((View) (getParent())), wmParams);
                int[] xy = mCoordinatesTemp;
                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();
                int index = findDropTarget(x, y, xy);
                mWindowFoucsChangedListener.onFocusChanged(true,index);
                if(!checkIfTouchOnTitleBar(x, y ,xy)){
                    return true;
                }
            }
        }
        return false;
    }

    private static int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        } else if (val >= max) {
            return max - 1;
        } else {
            return val;
        }
    }

    /**
     * Inspects the drop location and returns the index of the button underneath it, or -1.
     */
    private int findDropTarget(int x, int y, int[] dropCoordinates) {
        final Rect r = mRectTemp;

        final ArrayList<View> list = mButtonList;
        final int count = list.size();

        // Walks from the last button to the first and returns the first hit. getHitRect gives
        // parent coordinates, so offsetting by the screen location minus left/top converts it to
        // raw screen coordinates that match the touch point. Example: left 10 and screen x 310
        // turn a hit rect of 10..60 into 310..360.
        for (int i = count-1; i >= 0; i--) {
            final View target = list.get(i);
            target.getHitRect(r);
            target.getLocationOnScreen(dropCoordinates);
            r.offset(dropCoordinates[0] - target.getLeft(), dropCoordinates[1] - target.getTop());
            if (r.contains(x, y)) {
                return i;
            }
        }

        return -1;
    }
    
    /**
     * Runs the same screen-space hit test as findDropTarget on the title bar. It overwrites
     * mRectTemp and dropCoordinates.
     */
    private boolean checkIfTouchOnTitleBar(int x, int y, int[] dropCoordinates){
        final Rect r = mRectTemp;
        final FloatWindowTitleBar target = mFloatWindowTitleBar;
        target.getHitRect(r);
        target.getLocationOnScreen(dropCoordinates);
        r.offset(dropCoordinates[0] - target.getLeft(), dropCoordinates[1] - target.getTop());
        if (r.contains(x, y)) {
            return true;
        }
        return false;
    }

    @Override
    public void onViewDestory() {

        // Cleared first so updateViewPosition ignores moves during teardown. Children that
        // implement ViewDestroy, such as the title bar, clean up before the views are removed.
        mIsAttachWindow = false;
        for(int i = 0; i < getChildCount(); i++){
            if(getChildAt(i) instanceof ViewDestroy){
                ((ViewDestroy)getChildAt(i)).onViewDestory();
            }
        }

        mFloatWindowInfoCallback = null;
        mWindowFoucsChangedListener = null;

        // The content container is emptied explicitly before this layout removes its own children.
        mPipContainer.removeAllViews();
        this.removeAllViews();
    }

    public void setOnFocusChangedListener(WindowFocusChanged focusChangeListener) {
        mWindowFoucsChangedListener = focusChangeListener;
    }

    public WindowFocusChanged getOnFocusChangedListener() {
        return mWindowFoucsChangedListener;
    }

    public void setTitleBarCustomView(View view) {
        if(mFloatWindowTitleBar != null){
            mFloatWindowTitleBar.addCustomView(view);
        }
    }

    /**
     * When focused, sets the focus background and clears NOT_FOCUSABLE; when unfocused, sets the
     * flag and uses the plain background. The layout is pushed only when the flag actually
     * changes.
     */
    public void setFocusMask(boolean isFocus) {

 
        mIsFocus = isFocus;

        if (mIsFocus) {
            Utils.setViewBackgroundWithoutResettingPadding(this, R.drawable.img_pip_bg_focus);
            if ((wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
                wmParams.flags ^= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                wm.updateViewLayout(((View) (getParent())), wmParams);
            }

        } else {
            if ((wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                wm.updateViewLayout(((View) (getParent())), wmParams);
            }
            Utils.setViewBackgroundWithoutResettingPadding(this, R.drawable.img_pip_bg);

        }
    }

    /**
     * Window params with the size limits used by resize and the corner drag. The class is
     * non-static, so each instance belongs to a FloatWindow.
     */
    public class FloatWindowLayoutParams extends WindowManager.LayoutParams{
        public int minWidth = 0;
        public int minHeight = 0;

        public int maxWidth = Integer.MAX_VALUE;
        public int maxHeight = Integer.MAX_VALUE;

        public boolean mIsMinSize = false;

        /**
         * A value of -1 leaves that limit unchanged, so callers can set only some limits. For
         * example, (300, -1, -1, -1) changes minWidth only.
         */
        public void setFloatWindowMaxMinSize(int minwidth, int minheight, int maxwidth, int maxheight) {

            if (minwidth != -1){
                minWidth = minwidth ;
            }

            if (minheight != -1){
                minHeight = minheight ;
            }


            if (maxwidth != -1){
                maxWidth = maxwidth ;
            }

            if (maxheight != -1){
                maxHeight = maxheight;
            }
        }
    }

    public void setSizeChangeCallBack(WindowSizeChangedCallBack callBack){
    	mWindowSizeChangedCallBack = callBack;
    }
}
