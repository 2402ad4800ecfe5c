/*
 * A LinearLayout used as the root of the floating window, giving the owning
 * FloatCustomizationService first chance at each key event before normal dispatch.
 */
package com.galdador.android.pip.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class FloatCustomizationWindowContainer extends LinearLayout {

    public FloatCustomizationWindowContainer(Context context) {
        this(context, null);
    }

    public FloatCustomizationWindowContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public FloatCustomizationWindowContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,  defStyle);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The cast needs this view to be built with the service as its Context, as refreshUI does.
        final FloatCustomizationService owner = (FloatCustomizationService) getContext();
        if (owner.handleKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
