/*
 * Each write commits at once; nothing here reads the right back.
 */
package cn.xiaoneng.xpush.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * STAND-IN for the push module's user right (whether a visitor who chatted may get pushes), not
 * rebuilt: the right and when it was last refreshed are kept in the "xpush" preferences.
 */
public class XPushRight {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("xpush", Context.MODE_PRIVATE);
	}

	public static void changeUserRight(Context context, boolean right) {
		prefs(context).edit().putBoolean("right", right).commit();
	}

	public static void refreshUserRightExpirationTime(Context context) {
		prefs(context).edit().putLong("right_refreshtime", System.currentTimeMillis()).commit();
	}
}
