/*
 * Callback interface with a single method, onAttachedtoWindow, which takes no arguments and
 * returns nothing.
 */
package com.galdador.android.pip.common;

public interface AttachedtoWindowCallBack {
	public void onAttachedtoWindow();
}
