package com.galdador.android.pip.common;

import com.galdador.android.pip.common.IFloatAppCallBack;

interface IFloatAppService {
	void registerCallback(IFloatAppCallBack cb);
	void unregisterCallback(IFloatAppCallBack cb);
	boolean getLaunchPadVisibility();
	void openPipWindow();
	void closePipWindow();
	void showPipWindow();
	void hidePipWindow();
	void changeFocus(boolean focus);
	void refreshAppList(String packageName, String className);
}
