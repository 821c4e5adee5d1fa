// Robolectric host glue (registered in src/test/resources/robolectric.properties): ActivityThread asks
// SdkSandboxActivityAuthority, with a null context, whether each activity that LocalActivityManager starts is an
// SDK sandbox activity. None of the app's activities is one.
package com.belratra.host;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
