/*
 * Holds the scene of one chat login and merges scene JSON from the server into it, reporting
 * whether anything changed.
 */
package cn.xiaoneng.chatsession;

import org.json.JSONObject;

/**
 * The chat's scene: the TChat client id and session id of the login, and what the server tells
 * of the agent's side (source, devicetype, productinfo).
 */
public class ChatScene {
	public String clientid = null;
	public String sessionid = null;
	public String source = null;
	public int devicetype = 0;
	public JSONObject productinfo = new JSONObject();

	/**
	 * Takes source, devicetype and productinfo from the scene JSON where present. Returns whether
	 * any of them changed; false for bad JSON.
	 */
	public boolean update(String scenejson) {
		try {
			JSONObject scene = new JSONObject(scenejson);
			// Missing keys keep the current value, so a partial scene changes only what it names.
			String newsource = scene.optString("source", source);
			int newdevicetype = scene.optInt("devicetype", devicetype);
			// productinfo arrives as a string holding JSON, hence getString and then a new parse.
			// An unparsable one throws and leaves every field untouched.
			JSONObject newproductinfo = scene.has("productinfo") ? new JSONObject(scene.getString("productinfo")) : productinfo;
			boolean changed = newdevicetype != devicetype || (newsource != null && !newsource.equals(source))
					|| !newproductinfo.toString().equals(productinfo.toString());
			source = newsource;
			devicetype = newdevicetype;
			productinfo = newproductinfo;
			return changed;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
