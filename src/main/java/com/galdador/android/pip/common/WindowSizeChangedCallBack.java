/*
 * Callback passing a new width, new height and integer operationCase to implementers.
 */
package com.galdador.android.pip.common;

public interface WindowSizeChangedCallBack {
	public void onWindowSizeChange(int newWidth, int newHeight, int operationCase);
}
