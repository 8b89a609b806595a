package cn.xiaoneng.xnserver;

import android.content.Context;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNSPHelper;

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
			XNSPHelper sp = new XNSPHelper(context, GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"));
			for (Map.Entry<String, String> server : serversmap.entrySet()) {
				sp.putValue(server.getKey(), server.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
