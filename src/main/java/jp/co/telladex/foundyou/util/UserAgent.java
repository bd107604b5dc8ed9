/*
 * Builds a user-agent string from a fixed label, the app's version name and the device's Android
 * release, and caches it in a static field; getApplicationUAString returns null until initialize
 * has completed once.
 */
package jp.co.telladex.foundyou.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/*
 * アプリ起動時にAndroid.app.Activityからbaseのメソッド取得 
 * 
 */
public class UserAgent {
	private static final String LABEL = "FoundYou";

	private static String userAgentString;

	public static void initialize(Activity activity) {
		try {
			final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			final String packageVersionName = packageInfo.versionName;
			final String deviceOSVersionName = android.os.Build.VERSION.RELEASE;
			// For example, version 1.2 on Android 4.4 gives "FoundYou/1.2 (Android; Android 4.4)".
			userAgentString = String.format("%1$s/%2$s (Android; Android %3$s)", LABEL, packageVersionName, deviceOSVersionName);
		} catch (PackageManager.NameNotFoundException e) {
			// DO NOTHING
		}
	}

	public static String getApplicationUAString() {
		return userAgentString;
	}
}
