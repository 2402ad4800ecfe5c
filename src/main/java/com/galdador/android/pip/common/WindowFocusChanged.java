/*
 * Callback reporting a boolean focus state together with an integer widget id.
 */
package com.galdador.android.pip.common;

public interface WindowFocusChanged {
	public void onFocusChanged(boolean hasWindowFocus, int widgetId);
}
