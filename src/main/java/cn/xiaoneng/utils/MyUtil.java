/*
 * Supplies ids that must stay the same across runs of the app, and names message tables.
 * makeClientid and makeMachineId prefer the caller's id, then a device value, and last fall back
 * to makeStoredId. makeStoredId creates a random id once and returns the stored one on every later
 * call.
 */
package cn.xiaoneng.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Ids kept for the app's install in the "xnidinfo" preferences, and table names.
 */
public class MyUtil {

	/**
	 * The given clientid when not blank; else the one made at the first call for this model, kept
	 * in preferences. It starts with "sdk" in model 0 and "app" in model 1.
	 */
	public static String makeClientid(Context context, String clientid, int model) {
		if (clientid != null && clientid.trim().length() != 0)
			return clientid;
		// The key carries the model, "clientid0" or "clientid1", so each model keeps its own
		// client id.
		return makeStoredId(context, "clientid" + model, (model == 1 ? "app" : "sdk"));
	}

	/**
	 * The given machineid when not blank; else the device's ANDROID_ID, or an id made once and
	 * kept in preferences when the device has none.
	 */
	public static String makeMachineId(Context context, String machineid) {
		if (machineid != null && machineid.trim().length() != 0)
			return machineid;
		try {
			String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Only a purely alphanumeric ANDROID_ID is used. Anything else falls through to the
			// stored id.
			if (androidid != null && androidid.matches("[a-zA-Z0-9]+"))
				return androidid;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty prefix, so the stored machine id is only the 32 hex characters of the UUID.
		return makeStoredId(context, "machineid", "");
	}

	private static String makeStoredId(Context context, String key, String prefix) {
		XNSPHelper sp = new XNSPHelper(context, "xnidinfo");
		String id = sp.getValue(key);
		if (id == null || id.trim().length() == 0) {
			// A UUID without its dashes is 32 hex characters, so "sdk" plus the UUID gives 35
			// characters.
			id = prefix + UUID.randomUUID().toString().replace("-", "");
			sp.putValue(key, id);
		}
		return id;
	}

	/**
	 * The message table of one visitor in model 1: "guest_" and the visitor id, with every
	 * character that SQL does not take in a name made "_".
	 */
	public static String makeGuestTableName(String visitorid) {
		// Different visitor ids can map to one name: "a.b" and "a-b" both give "guest_a_b".
		return "guest_" + visitorid.replaceAll("[^a-zA-Z0-9_]", "_");
	}
}
