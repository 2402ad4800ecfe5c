/*
 * Single-method callback interface; implementers supply onViewDestory, which takes no arguments.
 */
package com.galdador.android.pip.common;

public interface ViewDestroy {
	public void onViewDestory();
}
