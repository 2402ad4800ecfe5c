/*
 * Runs a floating picture-in-picture overlay from a bound, sticky service and shares it with
 * remote clients over a binder. Binder calls never touch views: each one posts a message to a
 * main-thread handler, which calls enablePipWindow, showPip, hidePip, focus changes or the
 * shortcut list refresh. The overlay is one container added to the WindowManager once, holding a
 * FloatWindow that refreshUI re-inflates on first show and after configuration or locale changes.
 * mFloatWindow, mWindowContanier, mIsFocusWindow and mShoudReCreateUI are shared by these paths,
 * and callers must treat mFloatWindow as null until the first show. Registered callbacks hear
 * about close clicks and window attachment.
 */
package com.galdador.android.pip.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.galdador.android.pip.floatapplist.AppShortCutContainer;

public class FloatAppService extends Service implements TitleBarClickCallback, WindowFocusChanged, FloatWindowInfoCallback, AttachedtoWindowCallBack {
    private static final String LOG_TAG = "PipClientService";
    /**
     * Remote listeners; beginBroadcast and finishBroadcast must always be paired around iteration,
     * and kill in onDestroy drops all of them.
     */
    final RemoteCallbackList<IFloatAppCallBack> mCallbacks = new RemoteCallbackList<IFloatAppCallBack>();
    private static final int OPEN_PIP = 1;
    private static final int CLOSE_PIP = 2;
    private static final int CHANGE_FOCUS = 3;
    protected static final int SHOW_PIP = 4;
    protected static final int HIDE_PIP = 5;
    protected static final int REFRESH_FLOATLIST = 6;
    int mValue = 0;
    boolean mLaunchPadEnable = false;
    public FloatWindow mFloatWindow = null;
    /**
     * Set when a configuration or locale change arrives while the window is missing or hidden, so
     * the next showPipWindow rebuilds instead of just showing.
     */
    boolean mShoudReCreateUI = false;
    /**
     * Set in onDestroy; the handler drops any pending message once it is true, and windows query
     * it through getIsDestroy.
     */
    boolean mIsDestroy = false;
    /**
     * Focus state kept across rebuilds: destoryView reads it back from the window flags and
     * refreshUI applies it to the new window.
     */
    boolean mIsFocusWindow = true;
    AppShortCutContainer mAppShortCutContainer;
    FloatWindowContainer mWindowContanier = null;

    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "onCreate");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Both actions route to handleConfigurationChange; the receiver is unregistered in
        // onDestroy.
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Hides the whole container, unlike hidePipWindow, which hides only the inner FloatWindow.
     */
    protected void hidePip() {
        if (mWindowContanier != null) {
            mWindowContanier.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before the first refreshUI; otherwise moves the existing window to the saved or
     * default location, resets it to NORMAL status and makes the container visible.
     */
    protected void showPip() {
        if (mFloatWindow == null) {
            return;
        }
        int[] floatAppLocation = getFloatAppLocation();
        mFloatWindow.wmParams.x = floatAppLocation[0];
        mFloatWindow.wmParams.y = floatAppLocation[1];

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(mWindowContanier, mFloatWindow.getFloatWindowParams());

        mFloatWindow.setStatus(FloatWindow.FloatAppStatus.NORMAL);
        mWindowContanier.setToggerOnAttachWindowCallBack(true);
        mWindowContanier.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates a fresh FloatWindow and lays it out from saved or default size and location; must
     * run on the main thread and is the only place that builds the window.
     */
    protected void refreshUI() {
        mFloatWindow = (FloatWindow) View.inflate(getApplicationContext(), R.layout.pip_window, null);
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        setPipView();

        int[] floatAppSize = getFloatAppSize();
        int[] floatAppLocation = getFloatAppLocation();
        mFloatWindow.wmParams.x = floatAppLocation[0];
        mFloatWindow.wmParams.y = floatAppLocation[1];

        mFloatWindow.wmParams.width = floatAppSize[0];
        mFloatWindow.wmParams.height = floatAppSize[1];

        if (mIsFocusWindow) {
            // XOR flips the not-focusable bit of whatever flags the freshly inflated window
            // carries.
            mFloatWindow.wmParams.flags = mFloatWindow.wmParams.flags ^WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            mFloatWindow.wmParams.flags = mFloatWindow.wmParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        // The container is added to the WindowManager only on first build; later rebuilds just
        // swap its child, so the overlay window itself survives re-inflation.
        if (mWindowContanier == null) {
            mWindowContanier = new FloatWindowContainer(this);
            mWindowContanier.removeAllViews();
            mWindowContanier.addView(mFloatWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            wm.addView(mWindowContanier, mFloatWindow.getFloatWindowParams());
        } else {
            mWindowContanier.removeAllViews();
            mWindowContanier.addView(mFloatWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        wm.updateViewLayout(mWindowContanier, mFloatWindow.getFloatWindowParams());

        mFloatWindow.setFocusMask(mIsFocusWindow);
        mFloatWindow.setFloatWindowService(this);
        mFloatWindow.setTitleBarCallBack(this);
        mFloatWindow.setOnFocusChangedListener(this);
        mFloatWindow.setTitleBarCustomView(getTiltleBarCustomView());
        mFloatWindow.setContainerFrameLineVisible(isShowContainerFrameLine());
        setFloatWindowMaxMinSize(-1, -1, -1, -1);
        mFloatWindow.enableResizeFeature(isSupportResizeFeature());

        // The shortcut list is looked up from the new window on each rebuild, so REFRESH_FLOATLIST
        // messages always reach the current instance.
        mAppShortCutContainer = (AppShortCutContainer) mFloatWindow.findViewById(R.id.shortcut_container);
    }

    public boolean isShowContainerFrameLine() {
        return true;
    }

    public void setWindowFlag(int flag) {
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Flags are only ever added here; the new params are pushed to the container, which is the
        // view registered with the WindowManager.
        mFloatWindow.wmParams.flags = mFloatWindow.wmParams.flags | flag;

        wm.updateViewLayout(mWindowContanier, mFloatWindow.wmParams);
    }

    public View getTiltleBarCustomView() {
        return new View(this);
    }

    /**
     * Releases the inner window but keeps the container attached; the focus bit is saved first
     * because the window and its params are discarded.
     */
    protected void destoryView() {
        if (mFloatWindow != null) {
            mFloatWindow.onViewDestory();
            mIsFocusWindow = (mFloatWindow.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
            mWindowContanier.removeAllViews();
            mFloatWindow = null;
        }
    }

    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy");
        // Callbacks are killed and mIsDestroy is set before the container is removed, so queued
        // handler messages and window position updates stop.
        mCallbacks.kill();
        mIsDestroy = true;
        if (mWindowContanier != null) {
            WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mWindowContanier);
            mWindowContanier.removeAllViews();
            mWindowContanier = null;
        }
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(LOG_TAG, "onStartCommand");
        enablePipWindow(true);
        // START_STICKY asks the system to restart the service after it is killed, and each start
        // shows the window again.
        return Service.START_STICKY;
    }

    /**
     * Binder methods run on binder threads, so each only queues a handler message; removeMessages
     * first collapses repeated requests of one kind into a single pending one.
     */
    private final IFloatAppService.Stub mBinder = new IFloatAppService.Stub() {

        @Override
        public void registerCallback(IFloatAppCallBack cb) {
            if (cb != null) mCallbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IFloatAppCallBack cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }

        @Override
        public boolean getLaunchPadVisibility() {
            // Reads view visibility from the binder thread without going through the handler.
            return mFloatWindow != null && mFloatWindow.getVisibility() == View.VISIBLE;
        }

        @Override
        public void openPipWindow() {
            Log.v(LOG_TAG, "openPipWindow");
            mHandler.removeMessages(OPEN_PIP);
            mHandler.sendEmptyMessage(OPEN_PIP);
        }

        @Override
        public void closePipWindow() {
            mHandler.removeMessages(CLOSE_PIP);
            mHandler.sendEmptyMessage(CLOSE_PIP);

        }

        @Override
        public void showPipWindow() {
            Log.v(LOG_TAG, "showPipWindow");
            mHandler.removeMessages(SHOW_PIP);
            mHandler.sendEmptyMessage(SHOW_PIP);
        }

        @Override
        public void hidePipWindow() {
            Log.v(LOG_TAG, "hidePipWindow");
            mHandler.removeMessages(HIDE_PIP);
            mHandler.sendEmptyMessage(HIDE_PIP);
        }

        // The flag travels as arg1, 1 for focused and 0 otherwise, and is decoded in the
        // CHANGE_FOCUS case.
        @Override
        public void changeFocus(boolean focus) {
            Message m = mHandler.obtainMessage();
            if (focus) {
                m.arg1 = 1;
            } else {
                m.arg1 = 0;
            }
            m.what = CHANGE_FOCUS;
            mHandler.removeMessages(CHANGE_FOCUS);
            mHandler.sendMessage(m);
        }

        // Both names arrive as single strings, bundled under fixed keys read back by the
        // REFRESH_FLOATLIST case; a newer request replaces any pending one.
        @Override
        public void refreshAppList(String componentPackageName, String componentClassName) {
            Message msg = mHandler.obtainMessage();
            msg.what = REFRESH_FLOATLIST;
            Bundle bundle = new Bundle();
            bundle.putString("packageName", componentPackageName);
            bundle.putString("className", componentClassName);
            Log.v("test", "refreshAppList packageName=" + componentPackageName);
            msg.setData(bundle);
            mHandler.removeMessages(REFRESH_FLOATLIST);
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Created when the service is constructed on the main thread, so every message runs where
     * views may be changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (mIsDestroy) return;
            switch (msg.what) {
                case OPEN_PIP:
                    enablePipWindow(true);
                    break;
                case CLOSE_PIP:
                    enablePipWindow(false);
                    break;
                case CHANGE_FOCUS:
                    boolean focus = msg.arg1 == 1;
                    onFocusChanged(focus, -1);
                    break;
                case SHOW_PIP:
                    showPip();
                    break;
                case HIDE_PIP:
                    hidePip();
                    break;
                case REFRESH_FLOATLIST:
                    String packageName = msg.getData().getString("packageName");
                    String className = msg.getData().getString("className");

                    // The strings are parsed as a list text form: "[a, b]" loses its brackets to
                    // become "a, b", then splits on ", " into {"a", "b"}; package and class arrays
                    // are matched by index.
                    packageName = packageName.replace("[", "").replace("]", "");
                    className = className.replace("[", "").replace("]", "");

                    String[] arrayPackageNames = packageName.split(", ");
                    String[] arrayClassName = className.split(", ");

                    if ((mAppShortCutContainer != null) && (arrayPackageNames.length > 0)) {
                        mAppShortCutContainer.refreshFloatAppList(arrayPackageNames, arrayClassName);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Called directly from onStartCommand and through OPEN_PIP and CLOSE_PIP; closing only hides
     * the inner window and keeps the overlay in place.
     */
    public void enablePipWindow(boolean isEnable) {
        Log.v(LOG_TAG, "enablePipWindow:" + isEnable);
        if (isEnable) {
            showPipWindow();
        } else {
            hidePipWindow();
        }
    }

    /**
     * True only when the window exists and the inner FloatWindow, not the container, is visible.
     */
    public boolean isFloatWindowEnable() {
        return mFloatWindow != null && mFloatWindow.getVisibility() == View.VISIBLE;
    }

    public void hidePipWindow() {
        if (mFloatWindow != null) {
            mFloatWindow.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the window on first use, or rebuilds it if a configuration change arrived while it
     * was hidden. Otherwise it shows the existing window and its container.
     */
    void showPipWindow() {
        // On the rebuild paths the pop-up animation runs on the new window; the plain show path
        // makes both the window and the container visible, because hidePip and hidePipWindow hide
        // them separately.
        Log.v(LOG_TAG, "showPipWindow");
        if (mFloatWindow == null) {
            refreshUI();
            popupAnimation(mFloatWindow);
        } else {
            if (mShoudReCreateUI) {
                destoryView();
                refreshUI();
                popupAnimation(mFloatWindow);
                mShoudReCreateUI = false;
            } else {
                mFloatWindow.setVisibility(View.VISIBLE);
                mWindowContanier.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Subclass hook point: getPipView and getAppIcon supply the content and icon; the defaults
     * here give null and 0.
     */
    public void setPipView() {
        if (mFloatWindow != null) {
            mFloatWindow.setPipView(getPipView());
            mFloatWindow.setAppIcon(getAppIcon());
        }
    }

    public int getAppIcon() {
        return 0;
    }

    public View getPipView() {
        return null;
    }

    @Override
    public void onCloseButtonClick() {
        broadcastOnCloseClick();
    }

    /**
     * A callback that throws RemoteException is skipped so the rest still receive closeFloatApp.
     */
    private void broadcastOnCloseClick() {
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).closeFloatApp();
            } catch (RemoteException e) {

            }
        }
        mCallbacks.finishBroadcast();
    }

    @Override
    public void onApButtonClick() {
        hidePipWindow();
    }

    @Override
    public void onSwitchButtonClick() {
        if (mFloatWindow != null) mFloatWindow.clickTitleSwitchButton();
    }

    /**
     * Saved size from Utils, where a -1 component is replaced by the dimension resource default;
     * width and height fall back independently.
     */
    @Override
    public int[] getFloatAppSize() {
        int[] result = Utils.getFloatAppSize(this);

        if (result[0] == -1) {
            result[0] = getDefaultWidth();
        }
        if (result[1] == -1) {
            result[1] = getDefaultHeight();
        }
        return result;
    }

    /**
     * Same fallback as getFloatAppSize; the default X depends on the resolved size, so a saved
     * width still centres correctly.
     */
    public int[] getFloatAppLocation() {
        int[] result = Utils.getFloatAppLocation(this);

        if (result[0] == -1) {
            result[0] = getDefaultLocationX();
        }
        if (result[1] == -1) {
            result[1] = getDefaultLocationY();
        }
        return result;
    }

    public int getDefaultWidth() {
        return this.getResources().getDimensionPixelSize(R.dimen.float_window_width);
    }

    public int getDefaultHeight() {
        return this.getResources().getDimensionPixelSize(R.dimen.float_window_height);
    }

    /**
     * Centres horizontally: a 1080-pixel display with a 600-pixel window gives (1080 - 600) / 2 =
     * 240.
     */
    public int getDefaultLocationX() {
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        int width = getFloatAppSize()[0];
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        return (display.getWidth() - width) / 2;
    }

    public int getDefaultLocationY() {
        return 0;
    }

    public void setFloatWindowMaxMinSize(int minwidth, int minheight, int maxwidth, int maxheight) {
        mFloatWindow.wmParams.setFloatWindowMaxMinSize(minwidth, minheight, maxwidth, maxheight);
    }

    public boolean isSupportResizeFeature() {
        return true;
    }

    /**
     * A visible window is rebuilt at once and keeps its FloatAppStatus, passed with false to
     * setStatus; a missing or hidden one is only marked for rebuild on the next showPipWindow.
     */
    public void handleConfigurationChange(Intent newConfig) {
        if ((mFloatWindow != null) && isFloatWindowEnable()) {
            FloatWindow.FloatAppStatus status = mFloatWindow.getFloatAppStatus();
            destoryView();
            refreshUI();
            mFloatWindow.setStatus(status, false);
        } else {
            mShoudReCreateUI = true;
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                handleConfigurationChange(intent);
            } else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                handleConfigurationChange(intent);
            }
        }
    };

    public void setFloatWindowStatus(FloatWindow.FloatAppStatus floatWindowStatus) {
        mFloatWindow.setStatus(floatWindowStatus);
    }

    public FloatWindow.FloatAppStatus getFloatWindowStatus() {
        return mFloatWindow.getStatus();
    }

    /**
     * Only ACTION_UP of BACK is handled; it drops focus by adding FLAG_NOT_FOCUSABLE and reporting
     * the loss, and returns true even when the window was already unfocusable.
     */
    public boolean handleKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if ((mFloatWindow.wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                        WindowManager wm = (WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                        mFloatWindow.wmParams.flags = mFloatWindow.wmParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        wm.updateViewLayout(mWindowContanier, mFloatWindow.wmParams);
                        onFocusChanged(false, -1);
                    }
                    return true;
            }
        }
        return false;
    }

    public String getFloatAppPackageName() {
        return null;
    }

    public String getFloatAppClassName() {
        return null;
    }

    /**
     * Pop-up grows from 60% to 106% of full size about the view centre.
     */
    private static final class Scale {
        private static final float FROM_X = 0.6f;
        private static final float FROM_Y = 0.6f;
        private static final float TO_X = 1.06f;
        private static final float TO_Y = 1.06f;
        private static final long DURATION = 350;
    }

    private static final class Alpha {
        private static final float FROM_A = 0.0f;
        private static final float TO_A = 1.0f;
        private static final long DURATION = 380;
    }

    public void popupAnimation(View v) {
        ScaleAnimation sAnim = new ScaleAnimation(Scale.FROM_X, Scale.TO_X, Scale.FROM_Y, Scale.TO_Y,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sAnim.setDuration(Scale.DURATION);
        sAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        AlphaAnimation aAnim = new AlphaAnimation(Alpha.FROM_A, Alpha.TO_A);
        aAnim.setDuration(Alpha.DURATION);

        // false lets each child animation keep its own timing and interpolator, so only the scale
        // is eased.
        AnimationSet amSet = new AnimationSet(false);
        amSet.addAnimation(sAnim);
        amSet.addAnimation(aAnim);

        v.setAnimation(amSet);
        amSet.startNow();
        amSet.reset();

        amSet.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                onLaunchAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onLaunchAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void onLaunchAnimationStart() {

    }

    public void onLaunchAnimationEnd() {

    }

    private void closeFloatApp() {
        Intent i = new Intent("com.galdador.android.launchpad.closefloatapp");
        i.putExtra("packagename", getFloatAppPackageName());
        i.putExtra("classname", getFloatAppClassName());
        getApplicationContext().startService(i);
    }

    /**
     * Called with -1 as the second argument by CHANGE_FOCUS and handleKeyEvent; it expects
     * mFloatWindow to exist.
     */
    @Override
    public void onFocusChanged(boolean hasFocus, int whichAppFloatAppReceiveFocus) {
        Log.v(LOG_TAG, this.toString() + " , focus=" + hasFocus);
        mIsFocusWindow = hasFocus;
        mFloatWindow.setFocusMask(hasFocus);
    }

    public void addCustomWindowFlag(int flag) {
        mFloatWindow.wmParams.flags = mFloatWindow.wmParams.flags | flag;
    }

    @Override
    public boolean getIsDestroy() {
        return mIsDestroy;
    }

    @Override
    public void onSettingButtonClick(View titleBarView) {
    }

    /**
     * Notifies every registered callback with two empty strings; failing callbacks are skipped as
     * in broadcastOnCloseClick.
     */
    @Override
    public void onAttachedtoWindow() {
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).onAttachWindow("", "");
            } catch (RemoteException e) {

            }
        }
        mCallbacks.finishBroadcast();
    }
}
