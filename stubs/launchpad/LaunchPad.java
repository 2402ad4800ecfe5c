/*
 * Stand-in for the tablet's launch pad, a separate program that can't be had here. It takes the
 * startfloatapp and closefloatapp service intents that the float apps sent (Robolectric's record
 * of started services) and does the launch pad's part with them: it creates, starts and binds
 * the named float app service, registers its IFloatAppCallBack, opens the window and hands every
 * open float app the list of open float apps; closeFloatApp or a closefloatapp intent destroys
 * that service.
 */
package launchpad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.galdador.android.pip.common.IFloatAppCallBack;
import com.galdador.android.pip.common.IFloatAppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LaunchPad {
	public static final String START_ACTION = "com.galdador.android.launchpad.startfloatapp";
	public static final String CLOSE_ACTION = "com.galdador.android.launchpad.closefloatapp";

	/** The open float apps by class name, in the order they were opened. */
	private final Map<String, FloatApp> mOpen = new LinkedHashMap<String, FloatApp>();
	private int mStartId = 0;

	private class FloatApp extends IFloatAppCallBack.Stub {
		final String packageName;
		final String className;
		ServiceController<? extends Service> controller;
		IFloatAppService binder;

		FloatApp(String packageName, String className) {
			this.packageName = packageName;
			this.className = className;
		}

		@Override
		public void closeFloatApp() {
			// The launch pad answers in its own process, after the app's call has returned.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					close(className);
				}
			});
		}

		@Override
		public void onAttachWindow(String packageName, String className) {
			// The window is drawn; the launch pad has nothing more to do for it.
		}
	}

	/** Handles every service intent the float apps have sent since the last call. */
	public void handleStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String className = intent.getStringExtra("classname");
			if (START_ACTION.equals(intent.getAction())) {
				start(intent.getStringExtra("packagename"), className, intent);
			} else if (CLOSE_ACTION.equals(intent.getAction())) {
				close(className);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void start(String packageName, String className, Intent intent) throws Exception {
		FloatApp app = mOpen.get(className);
		if (app == null) {
			app = new FloatApp(packageName, className);
			app.controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create();
			app.binder = IFloatAppService.Stub.asInterface(app.controller.get().onBind(intent));
			app.binder.registerCallback(app);
			mOpen.put(className, app);
		}
		app.controller.withIntent(intent).startCommand(0, ++mStartId);
		app.binder.openPipWindow();
		refreshAppLists();
	}

	private void close(String className) {
		FloatApp app = mOpen.remove(className);
		if (app != null) {
			app.controller.destroy();
		}
	}

	private void refreshAppLists() throws RemoteException {
		List<String> packageNames = new ArrayList<String>();
		List<String> classNames = new ArrayList<String>();
		for (FloatApp app : mOpen.values()) {
			packageNames.add(app.packageName);
			classNames.add(app.className);
		}
		for (FloatApp app : mOpen.values()) {
			app.binder.refreshAppList(packageNames.toString(), classNames.toString());
		}
	}

	/** The service of an open float app, or null when it is not open. */
	public Service getService(String className) {
		FloatApp app = mOpen.get(className);
		return app == null ? null : app.controller.get();
	}

	public IFloatAppService getBinder(String className) {
		FloatApp app = mOpen.get(className);
		return app == null ? null : app.binder;
	}
}
