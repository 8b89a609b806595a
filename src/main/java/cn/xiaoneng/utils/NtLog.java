/*
 * Thin wrappers over android.util.Log that fix the tag and join the parts.
 */
package cn.xiaoneng.utils;

import android.util.Log;

/**
 * SDK log: logic lines go under the tag "xn_logic", UI lines under "xn_ui". Several strings are
 * joined with a space.
 */
public class NtLog {
	private static final String TAG_LOGIC = "xn_logic";
	private static final String TAG_UI = "xn_ui";

	public static void i_logic(String... msgs) {
		Log.i(TAG_LOGIC, join(msgs));
	}

	public static void e_logic(String... msgs) {
		Log.e(TAG_LOGIC, join(msgs));
	}

	public static void i_ui(String... msgs) {
		Log.i(TAG_UI, join(msgs));
	}

	public static void e_ui(String... msgs) {
		Log.e(TAG_UI, join(msgs));
	}

	private static String join(String[] msgs) {
		StringBuilder sb = new StringBuilder();
		// An empty call logs an empty line.
		for (String msg : msgs) {
			if (sb.length() > 0)
				sb.append(' ');
			// A null part is appended as the text "null".
			sb.append(msg);
		}
		return sb.toString();
	}
}
