/*
 * Every write uses commit(), so it is stored before the call returns; roomDisconnect clears login
 * only when the site matches.
 */
package cn.xiaoneng.xpush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * STAND-IN for the push module (XPush) and its push server, which are not part of this SDK core
 * and are not rebuilt: it only keeps, in the "xpush" preferences, who is logged in to push, on
 * which site, and each setting's unread count, so that the SDK's calls run.
 */
public class XPush {
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("xpush", Context.MODE_PRIVATE);
	}

	/**
	 * The visitor gets pushed messages while no chat is open.
	 */
	public static void loginXPush(Context context, String siteid, String uid, String clientid) {
		prefs(context).edit().putBoolean("login", true).putString("siteid", siteid).putString("uid", uid)
				.putString("clientid", clientid).commit();
	}

	/**
	 * Leaves push for the site.
	 */
	public static void roomDisconnect(Context context, String siteid) {
		if (siteid != null && siteid.equals(prefs(context).getString("siteid", null)))
			prefs(context).edit().putBoolean("login", false).commit();
	}

	public static void clearSettingUnReadMsgCount(Context context, String settingid) {
		prefs(context).edit().putInt("unread_" + settingid, 0).commit();
	}
}
