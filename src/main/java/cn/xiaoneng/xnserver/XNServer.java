/*
 * Writes the server list into the preferences file named by the xn_spname setting. Earlier values
 * under the same names are overwritten, and servers the new list does not name are kept.
 */
package cn.xiaoneng.xnserver;

import android.content.Context;
import android.content.SharedPreferences;

import cn.xiaoneng.chatcore.GlobalParam;

import java.util.Map;

/**
 * Keeps the last server list in the SDK's preferences (xn_spname), one key per server name, where
 * the SDK reads servers such as "manageserver" back.
 */
public class XNServer {

	public static void setServersMap(Context context, Map<String, String> serversmap) {
		try {
			if (context == null || serversmap == null)
				return;
			// one commit for the whole list, not one per server
			SharedPreferences.Editor editor = context.getSharedPreferences(
					GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"), Context.MODE_PRIVATE).edit();
			for (Map.Entry<String, String> server : serversmap.entrySet()) {
				editor.putString(server.getKey(), server.getValue());
			}
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
