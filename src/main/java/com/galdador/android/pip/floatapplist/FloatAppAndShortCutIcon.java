/*
 * An ImageView that shows one app or shortcut icon in a launch bar and carries its package and
 * class names, a type code, an index, stored coordinates and a widget id for the code that
 * arranges it. Its background depends on the pressed state, on its IconLocation, and on whether
 * its package is the host app's own. A positive hint count draws a number badge over the icon.
 * Clearing and repositioning requests go through a private Handler, so they run later on the
 * thread that created the view, and a repeated request replaces one still pending. startFloatApp
 * passes the package and class names to a service through an action intent.
 */
package com.galdador.android.pip.floatapplist;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galdador.android.pip.common.R;

public class FloatAppAndShortCutIcon extends ImageView {
    private static final String TAG = "FloatAppAndShortCutIcon";

    /**
     * startFloatApp uses the LAUNCHFLOATAPP action, with the package and class names under
     * INTENT_KEY_PACKAGENAME and INTENT_KEY_CLASSNAME.
     */
    public static final String LAUNCHPAD_CONTROL_ACTION = "com.galdador.android.launchpad.control";
    public static final String LAUNCHPAD_LAUNCHFLOATAPP_ACTION = "com.galdador.android.launchpad.startfloatapp";
    public static final String LAUNCHPAD_CLOSEFLOATAPP_ACTION = "com.galdador.android.launchpad.closefloatapp";
    public static final String LAUNCHPAD_PASSTOUCHEVETN_ACTION = "com.galdador.android.laucnhpad.passtouchevent";

    public static final String INTENT_KEY_PACKAGENAME = "packagename";
    public static final String INTENT_KEY_CLASSNAME = "classname";

    /**
     * Type codes kept by setIconType; isFloatApp tests only for FLOATAPP, and any other value,
     * including the initial -1, reads as not a float app.
     */
    public static final int FLOATAPP = 0;
    public static final int FLOATWIDGET = 1;
    public static final int APPLICATION = 2;
    public static final int EDIT_BUTTON = 3;

    /**
     * Used as Message.what values for mHandler, one code per kind of deferred request.
     */
    private static int CLEAR_SHORTCUT = 0;
    private static int RELAYOUT = 1;

    private String mPackageName = "";
    private String mClassName = "";
    private int mID = -1;
    private int mIndex = -1;
    private boolean mIsDownLoadApp = false;
    private boolean mMovable = true;
    /**
     * Plain stored coordinates, -1 until set; nothing here lays the view out from them, and moves
     * go through sendReSetLayoutHandler instead.
     */
    private int mX = -1;
    private int mY = -1;
    ValueAnimator mDropAnim = null;
    ValueAnimator mRotationAnim = null;
    private int mWidgetId = -1;

    private int mIconType = -1;
    public enum IconLocation { LEFT, MID, RIGHT }
    private int mBubbleNotifyCount = -1;
    private IconLocation mIconLocation = IconLocation.MID;

    public FloatAppAndShortCutIcon(Context context) {
        this(context, null);
    }

    public FloatAppAndShortCutIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Field initializers, including mBubbleNotifyPaint declared further down, run before this
     * body, so the paint already exists here.
     */
    public FloatAppAndShortCutIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBubbleNotifyPaint.setColor(Color.WHITE);
        mBubbleNotifyPaint.setTypeface(Typeface.DEFAULT_BOLD);
        int fontSize = getResources().getDimensionPixelSize(R.dimen.bubble_notify_font_size);
        mBubbleNotifyPaint.setTextSize(fontSize);
    }

    public void lockDrawableState() {}
    public void resetDrawableState() {
        post(new Runnable() {
            public void run() {
                refreshDrawableState();
            }
        });
    }

    @Override
    protected void drawableStateChanged() {
        // Pressed icons get the pressed tab background for their location. Unpressed ones get the
        // enabled tab only when mPackageName is the host app's own package, so a fresh icon with
        // an empty name has no background.
        if (isPressed()) {
            switch (mIconLocation) {
                case LEFT: setBackgroundResource(R.drawable.tab_left_p);  break;
                case MID: setBackgroundResource(R.drawable.tab_mid_p);  break;
                case RIGHT: setBackgroundResource(R.drawable.tab_right_p);  break;
                default: setBackgroundResource(R.drawable.tab_mid_p);  break;
            }
        } else {
            if (getContext().getPackageName().equals(mPackageName)) {
                switch (mIconLocation) {
                    case LEFT: setBackgroundResource(R.drawable.tab_left_enable);  break;
                    case MID: setBackgroundResource(R.drawable.tab_mid_enable);  break;
                    case RIGHT: setBackgroundResource(R.drawable.tab_right_enable);  break;
                    default: setBackgroundResource(R.drawable.tab_mid_enable);  break;
                }
            } else {
                // A resource id of 0 removes any background left from an earlier pressed or
                // enabled state.
                setBackgroundResource(0);
            }
        }
        // The base call runs after the background is chosen, so the new background drawable also
        // gets the current state.
        super.drawableStateChanged();
    }

    public interface PressedCallback {
        public void iconPressed(FloatAppAndShortCutIcon v);
    }

    public void setServiceName(String servicename) {
        mClassName = servicename;
    }

    public void setPackageName(String packageName){
        mPackageName = packageName;
        // Reset first so the flag can never carry over from a package set earlier.
        mIsDownLoadApp = false;
        PackageManager packageManager = getContext().getPackageManager();
        try {
            // The flag stays false when the lookup fails or the package is a system app.
            int flags = packageManager.getApplicationInfo(mPackageName, 0).flags;
            // bit:0,1 system app, 0 download app
            if ( (flags & ApplicationInfo.FLAG_SYSTEM) == 0 ) {
                mIsDownLoadApp = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "PackageManager.getApplicationInfo failed for " + packageName);
        }
    }

    public boolean getIsDownLoadApp() {
        return mIsDownLoadApp;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getClassName() {
        return mClassName;
    }

    public Intent getStartServiceIntent() {
        Intent intent = new Intent();
        intent.setClassName(mPackageName, mClassName);
        return intent;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIconType(int iconType) {
        mIconType = iconType;
    }

    public int getIconType() {
        return mIconType;
    }

    /**
     * A type of FLOATAPP gives true; the default -1 and every other code give false.
     */
    public boolean isFloatApp() {
        return (mIconType == FLOATAPP);
    }

    public void launch() {
        startFloatApp();
    }

    // start float service
    public void startFloatApp() {
        // An action intent carries the target through extras, unlike getStartServiceIntent, which
        // names the class directly.
        Intent floatIntent = new Intent(LAUNCHPAD_LAUNCHFLOATAPP_ACTION);
        floatIntent.putExtra(INTENT_KEY_PACKAGENAME, mPackageName);
        floatIntent.putExtra(INTENT_KEY_CLASSNAME, mClassName);
        getContext().startService(floatIntent);
    }

    public Bitmap getViewBitmap(View fv) {
        // Focus and pressed state are cleared so the snapshot shows the idle look; unlike alpha,
        // cache flag and background color, these are not restored afterwards.
        fv.clearFocus();
        fv.setPressed(false);
        boolean willNotCache = fv.willNotCacheDrawing();
        fv.setWillNotCacheDrawing(false);
        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = fv.getDrawingCacheBackgroundColor();
        fv.setDrawingCacheBackgroundColor(0);
        float alpha = fv.getAlpha();
        fv.setAlpha(1.0f);
        // A cache built earlier on a nonzero background is thrown away, so buildDrawingCache
        // renders again on the transparent background.
        if (color != 0) {
            fv.destroyDrawingCache();
        }
        fv.buildDrawingCache();
        Bitmap cacheBitmap = fv.getDrawingCache();
        // On a null cache the view gets its alpha, cache flag and background color back too.
        if (cacheBitmap == null) {
            fv.setAlpha(alpha);
            fv.setWillNotCacheDrawing(willNotCache);
            fv.setDrawingCacheBackgroundColor(color);
            return null;
        }
        // Copy the cache so it can be released and the view state restored
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        fv.destroyDrawingCache();
        fv.setAlpha(alpha);
        fv.setWillNotCacheDrawing(willNotCache);
        fv.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * view, and each message runs there after the current work finishes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CLEAR_SHORTCUT) {
                clearShortcut();
            }
            if (msg.what == RELAYOUT) {
                animationTo(msg.arg1, msg.arg2);
            }
        }
    };

    public void sendClearShortcutHandler() {
        // Removing a pending CLEAR_SHORTCUT first means several calls in a row clear only once.
        mHandler.removeMessages(CLEAR_SHORTCUT);
        Message msg = mHandler.obtainMessage(CLEAR_SHORTCUT);
        mHandler.sendMessage(msg);
    }

    public void clearShortcut() {
        mPackageName = "";
        mClassName = "";
        setImageDrawable(null);
        // Clearing also makes the view visible again, even when it was hidden before.
        setVisibility(View.VISIBLE);
    }

    public boolean isHasShortCut() {
        // True only when both names are non-empty, so it is false again after clearShortcut.
        return (!mPackageName.equals("")&&!mClassName.equals(""));
    }
    public void setMovable(boolean v) {
        mMovable=v;
    }

    public boolean getMovable() {
        return mMovable;
    }

    public void sendReSetLayoutHandler(int left, int top) {
        // Only the newest position survives; an older move still queued is dropped before this one
        // is sent.
        mHandler.removeMessages(RELAYOUT);
        Message msg = mHandler.obtainMessage(RELAYOUT);
        msg.arg1 = left;
        msg.arg2 = top;
        mHandler.sendMessage(msg);
    }

    private void animationTo(int x, int y) {
        // The size stays the same and only the position changes. With x=100, y=40 on an 80x60
        // view, the bounds become 100,40 to 180,100.
        layout(x,y, x+getWidth(), y+getHeight());
        invalidate();
    }

    public int getLocationX(){
        return mX;
    }

    public int getLocationY(){
        return mY;
    }

    public void setLocationX(int x){
        mX=x;
    }

    public void setLocationY(int y){
        mY=y;
    }

    public void setWidgetId(int id) {
        mWidgetId=id;
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // The value is also kept locally, and getId returns it, so getId gives -1 until setId is
        // called here.
        mID = id;
    }

    @Override
    public int getId() {
        return mID;
    }

    public ComponentName getIconComponentName() {
        return new ComponentName(mPackageName, mClassName);
    }

    private Paint mBubbleNotifyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A count above 0 shows on a bubble at the icon's top right.
        if (mBubbleNotifyCount > 0) {
            Drawable bubble = getResources().getDrawable(R.drawable.ic_float_hint);
            int size = bubble.getIntrinsicWidth();
            // The bubble is square at its intrinsic width and sits flush with the top right
            // corner. On a 120-wide view with a 40-wide bubble it spans x 80 to 120 and y 0 to 40.
            bubble.setBounds(getWidth() - size, 0, getWidth(), size);
            bubble.draw(canvas);
            String count = String.valueOf(mBubbleNotifyCount);
            // The text is centered in the bubble. With width 120, size 40 and a text width of 10,
            // x = 120 - 25 = 95, so the text spans 95 to 105 around the bubble's center at 100.
            // With ascent -20 and descent 5, the baseline is (40+20-5)/2 = 27.5, which puts the
            // glyphs' middle at 20, half the bubble's height.
            canvas.drawText(count, getWidth() - (size + mBubbleNotifyPaint.measureText(count)) / 2,
                    (size - mBubbleNotifyPaint.ascent() - mBubbleNotifyPaint.descent()) / 2, mBubbleNotifyPaint);
        }
    }

    public void setHint(int count) {
        // Only the field changes and nothing calls invalidate, so the badge updates at the next
        // redraw; a count of 0 or less hides it.
        mBubbleNotifyCount = count;
    }
    public int getHint() { return mBubbleNotifyCount; }
    public ComponentName getComponentName() {
        return new ComponentName(mPackageName, mClassName);
    }

    public void setIconLocation(IconLocation loc) {
        mIconLocation = loc;
    }
}
