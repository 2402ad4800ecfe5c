package com.galdador.android.pip.common;

interface IFloatAppCallBack {
	void closeFloatApp();
	void onAttachWindow(String packageName, String className);
}
