/*
 * Single-method callback that receives an integer closeType through onWidgetClose.
 */
package com.galdador.android.pip.common;

public interface WidgetCloseCallBack {
	public void onWidgetClose(int closeType);
}
