/*
 * Shows plugin services as a single row of icons separated by dividers, and launches the plugin
 * whose icon is clicked. refreshFloatAppList finds the services that handle ACTION_PICK_PIPPLUGIN,
 * reorders them to match the given package and class lists, and adds one FloatAppAndShortCutIcon
 * for each. onLayout splits the width evenly among the icons and stores mChildSize and
 * mChildPadding. getCoorFromIndex and dispatchDraw read those two fields, so divider positions
 * depend on the last layout pass.
 */
package com.galdador.android.pip.floatapplist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdador.android.pip.common.R;

import java.util.List;

public class AppShortCutContainer extends ViewGroup implements View.OnClickListener {

	private static final String ACTION_PICK_PIPPLUGIN = "com.galdador.android.tablet.pip2.PICK_PIPPLUGIN";
	/**
	 * Loaded on the first draw that has at least two children. Its bounds are computed once, from
	 * the height at that moment.
	 */
	private NinePatchDrawable mDivDrawable = null;
	/**
	 * Gap left at the top and bottom of each divider; the constructor replaces the value 10 with a
	 * dimension resource.
	 */
	private int mFloatMenuBarPadding = 10;

	public AppShortCutContainer(Context context) {
		this(context, null);
	}

	public AppShortCutContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AppShortCutContainer(Context context, AttributeSet attrs, int dStyle) {
		super(context, attrs, dStyle);
		
		mFloatMenuBarPadding = getResources().getDimensionPixelSize(R.dimen.divider_padding);
		setPadding(0, 0, 0, 0);
	}
	
	int mColCount = 4;
	/**
	 * Field initializers run after the super constructor, so getResources already works here.
	 * mChildSize is recomputed by onLayout whenever there are children.
	 */
	int mLineGap = getResources().getDimensionPixelSize(R.dimen.app_shortcut_gap); //default margins between Icons
	int mChildSize = getResources().getDimensionPixelSize(R.dimen.app_shortcut_width); //default width of a icon
	int mChildPadding;
	int mIconPadding = getResources().getDimensionPixelSize(R.dimen.app_shortcut_padding); //default icon padding
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		mChildPadding = mLineGap;
		int childCount = getChildCount();
		
		if (childCount > 0){
	        
	        // Example: width 400, 4 children and a gap of 8 give (400 - 24) / 4 = 94, so cells
	        // start at 0, 102, 204 and 306. Any remainder from the integer division is left empty
	        // at the right.
	        mChildSize = ((r-l)-(childCount-1)*mLineGap)/childCount;
	        
	        Log.v("test", "mChildSize=" + mChildSize);
	        
	        for (int i = 0; i < getChildCount(); i++) {
	        	FloatAppAndShortCutIcon shortcut = (FloatAppAndShortCutIcon) getChildAt(i);
	        	Point xy = getCoorFromIndex(i);
	        	// Every child gets the full height; its top comes from getPaddingTop, which the
	        	// constructor set to 0.
	        	shortcut.layout(xy.x, xy.y, xy.x + mChildSize, xy.y + (b - t));
	            
	            // Only the first and last children get an icon location here. With a single child,
	            // the first test matches, so that child gets LEFT.
	            if (i==0) {
	            	shortcut.setIconLocation(FloatAppAndShortCutIcon.IconLocation.LEFT);
	            } else if(i==getChildCount()-1) {
	            	shortcut.setIconLocation(FloatAppAndShortCutIcon.IconLocation.RIGHT);
	            }
	        }
	    }
	    
	}

	protected Point getCoorFromIndex(int index) {
		// Stride is cell width plus gap, so index 1 gives exactly one cell step; dispatchDraw
		// relies on that.
		return new Point((mChildSize + mChildPadding) * index, getPaddingTop());
	}

	/**
	 * Compares by reference and returns -1 if the view is not a child.
	 */
	public int getIndexOf(View child) {
		for (int i = 0; i < this.getChildCount(); i++)
			if (this.getChildAt(i) == child) {
				return i;
			}

		return -1;
	}

	@Override
	public void onClick(View view) {
		// Cast relies on children being icons; refreshFloatAppList is the place that adds them and
		// sets this listener.
		final FloatAppAndShortCutIcon icon = (FloatAppAndShortCutIcon) view;
		icon.launch();
	}

	protected boolean isPointInView(float x, float y, View child) {
		// Converts to the child's coordinates, taking scroll into account; right and bottom edges
		// are exclusive.
		float localX = getScrollX() + x - child.getLeft();
		float localY = getScrollY() + y - child.getTop();

		return localX >= 0.0F
				&& localX < child.getRight() - child.getLeft()
				&& localY >= 0.0F
				&& localY < child.getBottom() - child.getTop();
	}
	
	/**
	 * 排序 String[] packageNameList, String[] classNameList 的順序
	 */
	public void refreshFloatAppList( String[] packageNameList
    		, String[] classNameList ) {
    	// Clears the previous icons so that each refresh rebuilds the whole row.
    	removeAllViews();
    	
    	PackageManager pm = this.getContext().getPackageManager();
    	
    	final Intent baseIntent = new Intent(ACTION_PICK_PIPPLUGIN);
		// FLAG_DEBUG_LOG_RESOLUTION logs how the intent is resolved to logcat.
		baseIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        List<ResolveInfo> infoList = pm.queryIntentServices(baseIntent, PackageManager.GET_SIGNATURES);
    	
        // Counts entries already moved to the front in the requested order. Example: query [A, B,
        // C] with requested [C, A] becomes [C, A, B]. Unmatched names are skipped. A repeated pair
        // finds nothing because the search starts after placed entries. classNameList must be at
        // least as long as packageNameList.
        int placed = 0;
        for(int j = 0; j < packageNameList.length; j++) {
        	
        	String cmpPackageName = packageNameList[j];
            String cmpClassName = classNameList[j];
            
        	// The search starts after the entries already placed.
        	for (int i = placed; i < infoList.size(); i++) {
        		ResolveInfo riCmp = infoList.get(i);
                ServiceInfo siCmp = riCmp.serviceInfo;
        		
                if ( cmpPackageName.equals(siCmp.packageName) && cmpClassName.equals(siCmp.name) ) {
                	
                	// Since i >= placed, removing and reinserting shifts the entries in between
                	// one step right and keeps their relative order.
                	infoList.remove(i);
                	infoList.add(placed++, riCmp);
                	
                	break;
                }
        	}
        }
        
        for (int i = 0; i < infoList.size(); i++) {
        	ResolveInfo ri = infoList.get(i);
            ServiceInfo si = ri.serviceInfo;
            
            FloatAppAndShortCutIcon icon = new FloatAppAndShortCutIcon(getContext());
            icon.setServiceName(si.name);
            icon.setPackageName(si.packageName);
            
            //For our own plugin, use the launch bar icon from this package's resources.
            if (si.packageName.equals(this.getContext().getPackageName())) {
                // getAppLaunchBarIcon can return null, in which case the icon shows no image.
                icon.setImageDrawable(getAppLaunchBarIcon(si.packageName));
            } else {
                icon.setImageDrawable(si.loadIcon(pm));
            }
            
            icon.setScaleType(ImageView.ScaleType.CENTER);
            
            // onLayout sets each child's bounds directly, whatever size is requested here.
            addView(icon, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            icon.setOnClickListener(this);
        }
	}
	
	/**
	 * Looks up ic_tab_enable by name in the package's resources. Returns null if the package is
	 * not found or getIdentifier returns 0.
	 */
	private Drawable getAppLaunchBarIcon(String pkgName) {
	    Resources res = null;
	    try {
	        res = getContext().getPackageManager()
	                .getResourcesForApplication(pkgName);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    if (res != null) {
	        int resid = res.getIdentifier("ic_tab_enable", "drawable", pkgName);
	        if (resid != 0) {
	            return res.getDrawable(resid);
	        }
	    }
	    return null;
    }
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the dividers appear on top of them.
        super.dispatchDraw(canvas);
        // The restore undoes the translations that build up in the loop below.
        canvas.save();
        // Runs once per gap, childCount - 1 times, so nothing is drawn with 0 or 1 child.
        for(int s=1; s < getChildCount(); s++) {
        	if (mDivDrawable == null) {
        		mDivDrawable = (NinePatchDrawable)getContext().getResources().getDrawable(R.drawable.div_float);
              Rect npdBounds = new Rect(0, mFloatMenuBarPadding, 
                      mDivDrawable.getIntrinsicWidth(), getHeight() - mFloatMenuBarPadding);
        		mDivDrawable.setBounds(npdBounds);
        	}
        	// Every pass uses index 1, so the translations add up: each divider moves one more
        	// cell to the right and is drawn just left of the next cell's start.
        	Point point = getCoorFromIndex(1);
        	// Example: cells 94 wide, gap 8, divider 4 wide. The first pass draws at 98 to 102 and
        	// leaves an offset of 102. The second pass then draws at 200 to 204, just before the
        	// cell at 204.
        	canvas.translate(point.x - mDivDrawable.getIntrinsicWidth(), 0);
        	mDivDrawable.draw(canvas);
        	canvas.translate(mDivDrawable.getIntrinsicWidth(), 0);
        }
        canvas.restore();
    }
}
