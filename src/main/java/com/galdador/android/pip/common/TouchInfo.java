/*
 * Public mutable fields recording a touch's first point, last point and moving flag.
 */
package com.galdador.android.pip.common;

public class TouchInfo {
	public int mFirstX, mFirstY, mLastX, mLastY;
	public boolean moving;
}
