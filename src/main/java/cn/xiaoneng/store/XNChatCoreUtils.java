/*
 * Reads the SDK settings as a string map, seeding the preferences from the bundled properties only
 * once. After that the preferences are the lasting copy: once anything is stored, the properties
 * file is never read again, so later edits to it do not reach an installed app.
 */
package cn.xiaoneng.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The SDK settings live in the "xnsdkconfig" preferences, filled at the first start from the
 * xnsdkconfig.properties file shipped beside this class.
 */
public class XNChatCoreUtils {
	private static final String CONFIG_SPNAME = "xnsdkconfig";

	public static Map<String, String> getXNSDKconfigsFromSP(Context context) {
		Map<String, String> configs = new HashMap<String, String>();
		try {
			SharedPreferences sp = context.getSharedPreferences(CONFIG_SPNAME, Context.MODE_PRIVATE);
			// Empty preferences mean a first start. A missing properties file makes load throw;
			// that is caught below and an empty map is returned.
			if (sp.getAll().isEmpty()) {
				Properties props = new Properties();
				InputStream in = XNChatCoreUtils.class.getResourceAsStream("xnsdkconfig.properties");
				props.load(in);
				in.close();
				SharedPreferences.Editor editor = sp.edit();
				for (String key : props.stringPropertyNames()) {
					editor.putString(key, props.getProperty(key));
				}
				editor.commit();
			}
			for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
				// String.valueOf turns non-string values, such as booleans, into text.
				configs.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configs;
	}
}
