/*
 * Title bar button callbacks; only onSettingButtonClick receives the clicked View.
 */
package com.galdador.android.pip.common;

import android.view.View;

interface TitleBarClickCallback {
	public void onSettingButtonClick(View v);
	public void onSwitchButtonClick();
	public void onApButtonClick();
	public void onCloseButtonClick();
}
