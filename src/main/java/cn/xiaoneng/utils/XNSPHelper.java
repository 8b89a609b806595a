/*
 * Thin wrapper around one named preferences file.
 */
package cn.xiaoneng.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences file of the given name. A missing string reads as null, or as the default
 * given; a missing boolean as false.
 */
public class XNSPHelper {
	private SharedPreferences _sp = null;

	public XNSPHelper(Context context, String spname) {
		_sp = context.getSharedPreferences(spname, Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		return _sp.getString(key, null);
	}

	public String getValue(String key, String defvalue) {
		return _sp.getString(key, defvalue);
	}

	public void putValue(String key, String value) {
		// commit writes synchronously, so the value is on disk when this returns, and the caller's
		// thread waits for it.
		_sp.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key) {
		return _sp.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		_sp.edit().putBoolean(key, value).commit();
	}
}
