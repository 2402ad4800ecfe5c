/*
 * Stand-in for Android's own check of service intents: Android lets an app that targets an SDK
 * below 21 (LOLLIPOP) start a service with an implicit intent, as the float apps do to reach the
 * launch pad, while Robolectric refuses every implicit service intent. This shadow keeps the
 * check only for apps that target 21 or more. Registered in robolectric.properties.
 */
package shadows;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowTargetSdkContextImpl extends ShadowContextImpl {

	@Override
	@Implementation
	protected void validateServiceIntent(Intent service) {
		// Below 21 this skips the check without a word, where Android logs a warning for an
		// implicit intent.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
