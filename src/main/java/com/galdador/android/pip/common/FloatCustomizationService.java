/*
 * A background service that shows a floating picture-in-picture window through WindowManager.
 * Clients call an AIDL binder, and those calls are posted to a Handler on the main thread, which
 * opens, closes, shows or hides the window; once mIsDestroy is set, the handler drops every
 * message. refreshUI inflates the window view and wraps it in a container that is added to the
 * window manager only once. The window is rebuilt at once on configuration or locale changes if it
 * is visible; otherwise mShoudReCreateUI marks it for a rebuild on the next show. A one-pixel
 * helper overlay decides whether the status bar is shown, and from that the static screen size is
 * computed; subclasses supply content, window type, flags, default position and animation hooks.
 */
package com.galdador.android.pip.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class FloatCustomizationService extends Service {

    /**
     * Filled and emptied through the binder; onDestroy kills it so that registered clients are
     * released.
     */
    final RemoteCallbackList<IFloatAppCallBack> mCallbacks = new RemoteCallbackList<IFloatAppCallBack>();
    private static final String LOG_TAG = "PipClientService";

    int mValue = 0;
    /**
     * Handler message codes; CHANGE_FOCUS messages carry the focus in arg1 but are consumed with
     * no effect.
     */
    private static final int OPEN_PIP = 1;
    private static final int CLOSE_PIP = 2;
    private static final int CHANGE_FOCUS = 3;
    protected static final int SHOW_PIP = 4;
    protected static final int HIDE_PIP = 5;
    boolean mLaunchPadEnable = false;
    protected FloatCustomizaionWindow mFloatWindow = null;
    View mHelperWnd;
    // init full screen value
    protected static int sScreenW;
    /**
     * Static values shared by every instance; sScreenH leaves out the status bar height unless the
     * screen is full screen.
     */
    protected static int sScreenH;
    protected static boolean sIsFullScreen;
    protected static int sStatusBarHeight;

	/**
	 * Set when a configuration change arrives while the window is not visible; showPipWindow then
	 * rebuilds the view and clears it.
	 */
	boolean mShoudReCreateUI = false;
    boolean mIsDestroy = false;

    /**
     * The view that is actually added to WindowManager; mFloatWindow is its child and is swapped
     * on each refresh.
     */
    FloatCustomizationWindowContainer mWindowContanier = null;

    /**
     * Binder calls arrive on binder threads. This Handler is bound to the looper of the thread
     * that builds the service, so all view work runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After onDestroy the windows are removed, so messages still queued must not touch
            // them.
            if (mIsDestroy) {
                return;
            }
            switch (msg.what) {
                case OPEN_PIP:
                    enablePipWindow(true);
                    break;
                case CLOSE_PIP:
                    enablePipWindow(false);
                    break;
                case CHANGE_FOCUS:
                    break;
                case SHOW_PIP:
                    showPip();
                    break;
                case HIDE_PIP:
                    hidePip();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    };

    /**
     * Hides the whole container, while hidePipWindow hides only the float window; showPipWindow's
     * plain branch makes both visible again.
     */
    protected void hidePip() {
        if (mWindowContanier != null)
            mWindowContanier.setVisibility(View.GONE);
    }

    protected void showPip() {
        if (mWindowContanier != null)
            mWindowContanier.setVisibility(View.VISIBLE);
    }

    /**
     * Example: with a 1080x1920 screen, a 63 px status bar and no full screen, it stores and
     * returns {1080, 1857}.
     */
    public int[] checkAndSetFullScreenValue() {
        sScreenW = Utils.getScreenSize(this)[0];
        if (sIsFullScreen) {
            sScreenH = Utils.getScreenSize(this)[1];
        } else if (!sIsFullScreen) {
            sScreenH = Utils.getScreenSize(this)[1] - sStatusBarHeight;
        }
        Log.i("LogManager", "screen h = " + sScreenH + " , screen w = " + sScreenW + " , Is full screen = "
                + sIsFullScreen);
        return new int[] {
                sScreenW, sScreenH
        };
    }

    /**
     * The status bar height is read first because checkAndSetFullScreenValue, run from the
     * listener, subtracts it.
     */
    private void observeWindowState(Context ctx) {
        // init statusbar height
        sStatusBarHeight = Utils.getStatusBarHeight(this);
        // Captured once here; every later layout pass compares the helper's height to this value.
        final int heightS = Utils.getScreenSize(ctx)[1];
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = 1;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSPARENT;
        params.setTitle("helperWnd");

        // A 1px-wide full-height window whose height reveals whether the status bar is shown
        mHelperWnd = new View(ctx);
        wm.addView(mHelperWnd, params);
        ViewTreeObserver vto = mHelperWnd.getViewTreeObserver();
        // Runs on every layout pass of the helper, so the statics follow the status bar as it
        // shows or hides; a helper height equal to the full screen height means full screen.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (heightS == mHelperWnd.getHeight()) {
                    sIsFullScreen = true;
                } else {
                    sIsFullScreen = false;
                }
                checkAndSetFullScreenValue();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        registerReceiver(mBroadcastReceiver, filter);
        observeWindowState(this);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED) || action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                handleConfigChanged();
            }
        };
    };

    /**
     * If the window is visible it is rebuilt now; otherwise only the flag is set, and no view work
     * is done while it is hidden.
     */
    public void handleConfigChanged() {
        if (mFloatWindow != null && isFloatWindowEnable()) {
            // The old view must get onViewDestory and leave the container before refreshUI adds
            // the new one.
            destoryView();
            refreshUI();
            mFloatWindow.updateView();
        } else {
            mShoudReCreateUI = true;
        }
    }

    /**
     * Order matters: setPipView needs the freshly inflated mFloatWindow, and the position is
     * written into its params before first use. The container is added to WindowManager only the
     * first time; later calls swap only the child and do not call updateViewLayout.
     */
    protected void refreshUI() {
        mFloatWindow = (FloatCustomizaionWindow) View.inflate(this.getApplicationContext(), R.layout.pip_custom_window,
                null);
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        setPipView();
        // Coordinates that were never saved come back as defaults; see getFloatAppLocation.
        int[] location = getFloatAppLocation();
        mFloatWindow.wmParams.x = location[0];
        mFloatWindow.wmParams.y = location[1];

        if (mWindowContanier == null) {
            mWindowContanier = new FloatCustomizationWindowContainer(this);
            mWindowContanier.removeAllViews();
            mWindowContanier.addView(mFloatWindow, mFloatWindow.getFloatWindowParams());
            wm.addView(mWindowContanier, mFloatWindow.getFloatWindowParams());
        } else {
            mWindowContanier.removeAllViews();
            mWindowContanier.addView(mFloatWindow, mFloatWindow.getFloatWindowParams());
        }
        // The window gets the service reference only after it is placed in the container.
        mFloatWindow.setFloatWindowService(this);

    }

    /**
     * Needs refreshUI to have run, since both mFloatWindow and the container must exist. Example:
     * flags 0b0101 with flag 0b0010 become 0b0111 and are pushed to the live window.
     */
    public void setWindowFlag(int flag) {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mFloatWindow.wmParams.flags |= flag;
        wm.updateViewLayout(mWindowContanier, mFloatWindow.wmParams);
    }

    /**
     * The reverse of setWindowFlag: flags 0b0111 with flag 0b0010 become 0b0101.
     */
    public void removeWindowFlag(int flag) {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mFloatWindow.wmParams.flags &= ~flag;
        wm.updateViewLayout(mWindowContanier, mFloatWindow.wmParams);
    }

    /**
     * The container stays attached to WindowManager; only its child is removed. The container
     * exists whenever mFloatWindow does, because refreshUI creates both.
     */
    protected void destoryView() {
        if (mFloatWindow != null) {
            mFloatWindow.onViewDestory();
            mWindowContanier.removeAllViews();
            mFloatWindow = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy");
        // Unregister all callbacks.

        mCallbacks.kill();
        // Set before the views are removed, so that any handler message still queued is ignored.
        mIsDestroy = true;

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (mWindowContanier != null) {
            // The container is removed from the window manager before its children are cleared.
            wm.removeView(mWindowContanier);
            mWindowContanier.removeAllViews();
            mWindowContanier = null;
        }
        if (mHelperWnd != null) {
            wm.removeView(mHelperWnd);
        }
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    } // End of onDestroy()

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    } // End of onBind()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(LOG_TAG, "onStartCommand");
        // START_STICKY lets the system restart the service, and each start request shows the
        // window directly on the main thread.
        enablePipWindow(true);
        return START_STICKY;
    }

    /**
     * The IFloatAppService is defined through IDL
     */
    private final IFloatAppService.Stub mBinder = new IFloatAppService.Stub() {

        public void refreshAppList(String packageName, String className) {

        } // End of refreshAppList

        // Null callbacks are ignored; RemoteCallbackList also drops clients whose process has
        // died.
        public void registerCallback(IFloatAppCallBack cb) {
            if (cb != null)
                mCallbacks.register(cb);
        }

        public void unregisterCallback(IFloatAppCallBack cb) {
            if (cb != null)
                mCallbacks.unregister(cb);
        }

        public boolean getLaunchPadVisibility() {
            // Reads view state directly on the binder thread, using the same test as
            // isFloatWindowEnable.
            return mFloatWindow != null && mFloatWindow.getVisibility() == View.VISIBLE;
        }

        public void openPipWindow() {
            Log.v(LOG_TAG, "openPipWindow");
            // Removing before sending coalesces requests: three quick calls leave a single pending
            // OPEN_PIP.
            mHandler.removeMessages(OPEN_PIP);
            mHandler.sendEmptyMessage(OPEN_PIP);
        }

        public void closePipWindow() {
            mHandler.removeMessages(CLOSE_PIP);
            mHandler.sendEmptyMessage(CLOSE_PIP);
        }

        @Override
        public void changeFocus(boolean focus) {
            Message message = mHandler.obtainMessage();
            // 1 means focus gained and 0 means lost; earlier pending CHANGE_FOCUS messages are
            // dropped first.
            message.arg1 = focus ? 1 : 0;
            message.what = CHANGE_FOCUS;
            mHandler.removeMessages(CHANGE_FOCUS);
            mHandler.sendMessage(message);
        }

        @Override
        public void showPipWindow() {
            mHandler.removeMessages(SHOW_PIP);
            mHandler.sendEmptyMessage(SHOW_PIP);
        }

        @Override
        public void hidePipWindow() {
            mHandler.removeMessages(HIDE_PIP);
            mHandler.sendEmptyMessage(HIDE_PIP);
        }

    }; // End of mBinder

    public void enablePipWindow(boolean enable) {
        Log.v(LOG_TAG, "enablePipWindow:" + enable);
        if (enable) {
            showPipWindow();
        } else {
            hidePipWindow();
        }
    } // End of enablePipWindow()

    /**
     * The window type applied in setPipView; subclasses may override it.
     */
    public int initWindowManagerPatamsType() {
        return WindowManager.LayoutParams.TYPE_PHONE;
    }

    public boolean isFloatWindowEnable() {
        return mFloatWindow != null && mFloatWindow.getVisibility() == View.VISIBLE;
    }

    /**
     * Only the child is hidden, so the container window stays in WindowManager.
     */
    public void hidePipWindow() {
        if (mFloatWindow != null) {
            mFloatWindow.setVisibility(View.GONE);
        }
    }

    /**
     * Three cases. On the first show the view is built and animated. If a rebuild is pending after
     * a configuration change, the view is rebuilt, animated and the flag cleared. Otherwise both
     * window and container are made visible, undoing hidePip or hidePipWindow.
     */
    void showPipWindow() {
        Log.v(LOG_TAG, "showPipWindow");
        if (mFloatWindow == null) {
            refreshUI();
            popupAnimation(mFloatWindow);
        } else if (mShoudReCreateUI) {
            destoryView();
            refreshUI();
            popupAnimation(mFloatWindow);
            mShoudReCreateUI = false;
        } else {
            mFloatWindow.setVisibility(View.VISIBLE);
            mWindowContanier.setVisibility(View.VISIBLE);
        }
    }

    private void setPipView() {
        if (mFloatWindow != null) {
            // getPipView supplies the content, null by default. The flags are ORed in, so the
            // flags already in the inflated params are kept.
            mFloatWindow.setPipView(getPipView());
            mFloatWindow.wmParams.type = initWindowManagerPatamsType();
            mFloatWindow.wmParams.flags |= initCustomWindowFlag();
        }
    }

    protected int initCustomWindowFlag() {
        return 0;
    }

    public View getPipView() {
        return null;
    }

    @SuppressWarnings("unused")
    private void broadcastOnCloseClick() {
        // Tell all clients that the float app is being closed.
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).closeFloatApp();
            } catch (RemoteException e) {
            } // End of try
        } // End of for
        mCallbacks.finishBroadcast();
    } // End of broadcastOnCloseClick()

    /**
     * Utils reports -1 for an axis with no saved value, and each axis is replaced on its own.
     * Example: saved {-1, 200} becomes {0, 200} with the default getters.
     */
    public int[] getFloatAppLocation() {
        int[] location = Utils.getFloatAppLocation(this);
        if (location[0] == -1) {
            location[0] = getDefaultLocationX();
        }
        if (location[1] == -1) {
            location[1] = getDefaultLocationY();
        }
        return location;
    }

    public int getDefaultLocationX() {
        return 0;
    }

    public int getDefaultLocationY() {
        return 0;
    }

    public void onLaunchAnimationStart() {
    }

    public void onLaunchAnimationEnd() {
    }

    /**
     * The scale grows from 60% to 106% around the view centre, overshooting slightly before the
     * animation ends.
     */
    private static final class Scale {

        private static final long DURATION = 350;
        private static final float FROM_X = 0.6f;
        private static final float FROM_Y = 0.6f;
        private static final float TO_X = 1.06f;
        private static final float TO_Y = 1.06f;
    }
    
    private static final class Alpha {

        /**
         * The fade-in runs 30 ms longer than the scale.
         */
        private static final long DURATION = 380;
        private static final float FROM_A = 0;
        private static final float TO_A = 1;
    }
    
    /**
     * AnimationSet(false) lets each child keep its own interpolator, so only the scale uses
     * accelerate-decelerate. The listener forwards start and end to the overridable launch hooks.
     */
    public void popupAnimation(View view) {

        ScaleAnimation sAnim = new ScaleAnimation(Scale.FROM_X, Scale.TO_X, Scale.FROM_Y, Scale.TO_Y,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sAnim.setDuration(Scale.DURATION);
        sAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        AlphaAnimation aAnim = new AlphaAnimation(Alpha.FROM_A, Alpha.TO_A);
        aAnim.setDuration(Alpha.DURATION);

        AnimationSet amSet = new AnimationSet(false);
        amSet.addAnimation(sAnim);
        amSet.addAnimation(aAnim);

        view.setAnimation(amSet);
        amSet.startNow();
        amSet.reset();

        amSet.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                onLaunchAnimationStart();
            } // End of onAnimationStart

            @Override
            public void onAnimationEnd(Animation animation) {
                onLaunchAnimationEnd();
            } // End of onAnimationEnd

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            } // End of onAnimationRepeat
        });
    } // End of popupAnimation()

    public boolean handleMotionEvent(MotionEvent ev) {
        return false;
    }

    public void handleDownEvent(MotionEvent ev) {
    }

    /**
     * Needs mFloatWindow to be non-null, that is, refreshUI must have run.
     */
    protected void updateWindowPosition(int posX, int posY, boolean isNeedSavePosition) {

        mFloatWindow.updateViewPosition(posX, posY, isNeedSavePosition);
    }

    /**
     * Called from the container's dispatchKeyEvent. A back key release is always consumed, but the
     * app closes only while the window is focusable (FLAG_NOT_FOCUSABLE clear). Key presses and
     * other keys return false and go on to normal dispatch.
     */
    protected boolean handleKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_UP)
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    if ((mFloatWindow.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                        closeFloatApp();
                    }
                    return true;
                }
                default:
                    break;
            }

        return false;
    }

    public String getFloatAppPackageName() {
        return null;
    }

    public String getFloatAppClassName() {
        return null;
    }

    private void closeFloatApp() {
        // Asks a service, addressed by this action, to close the app; the package and class names
        // come from the overridable getters and are null by default.
        Intent closeIntent = new Intent("com.galdador.android.launchpad.closefloatapp");
        closeIntent.putExtra("packagename", getFloatAppPackageName());
        closeIntent.putExtra("classname", getFloatAppClassName());
        getApplicationContext().startService(closeIntent);
    }

    public boolean getIsDestroy() {
        return mIsDestroy;
    }
    public boolean isShouldDrag(final int x, final int y) {
        return false;
    }
}
