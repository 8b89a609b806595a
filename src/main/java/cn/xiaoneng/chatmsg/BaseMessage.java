/*
 * The base of every chat message kind, holding the fields they share and the two ways a message is
 * built. setFromNET fills it from a server message already flattened into a map; setFromDB fills
 * it from a database row whose msgjson was written by createBaseJson plus the subclass's own
 * fields. Each subclass sets msgtype in its constructor, calls these and then adds its own fields.
 * Subclass clones round-trip through that JSON, so any field left out of createJson is lost in a
 * copy. The static helpers read one value from such JSON without throwing.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;

import java.util.Map;

import org.json.JSONObject;

/**
 * 消息基类. msgtype: 1 text, 2 picture, 4 file, 5 system (msgsubtype 50 plus the XML's
 * msgtype), 6 voice, 7 rich text, 8 video. sendstatus: 0 sending, 1 sent, 2 failed.
 */
public abstract class BaseMessage {
	public String msgid = null;			///<消息id
	public int msgtype = 0;				///<消息类型
	public int msgsubtype = 0;			///<系统消息子类型
	public long msgtime = 0;			///<消息时间
	public int sendstatus = 0;			///<发送状态
	public String uid = null;			///<发送者id
	public String uname = null;
	public String uicon = null;
	public String uiconlocal = null;
	public String usignature = null;
	public String textmsg = null;		///<文字内容
	public String sessionid = null;
	public String settingid = null;
	public String settingname = null;
	public String settingicon = null;
	public boolean isHistoryMsg = false;	///<历史消息
	public boolean isHasRead = false;		///<已读
	public boolean isSelfMsg = false;		///<自己发的
	public boolean isGreet = false;			///<欢迎语

	public abstract String toJSONString(BaseMessage msg);

	public abstract BaseMessage createByJSONString(String jsonstr);

	public abstract BaseMessage clone(BaseMessage msg);

	/**
	 * msgtype of a stored message JSON; -1 when it has none.
	 */
	public static int getMsgTypeFromJson(String msgjson) {
		return getMsgInfoFromJson2(msgjson, "msgtype");
	}

	/**
	 * A string of the message JSON; null when missing or the JSON is bad.
	 */
	public static String getMsgInfoFromJson(String msgjson, String key) {
		try {
			// A null or malformed msgjson makes the JSONObject constructor throw; that is caught
			// and null is returned.
			return new JSONObject(msgjson).optString(key, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An int of the message JSON; -1 when missing or the JSON is bad.
	 */
	public static int getMsgInfoFromJson2(String msgjson, String key) {
		try {
			// A missing key gives the -1 fallback of optInt, and a malformed or null JSON gives -1
			// through the catch below.
			return new JSONObject(msgjson).optInt(key, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Fills what every kind takes from a server message: paramsmap is its XML flattened, with
	 * settingid and settingname added. The sender's name is externalname, then nickname, then
	 * username. False when paramsmap is empty or of another type.
	 */
	protected boolean setFromNET(String uid, JSONObject userinfojson, long msgtime, Map<String, String> paramsmap) {
		try {
			// The type attribute must equal this object's msgtype. For example, type "2" given to
			// a ChatFileMsg (4) returns false, and a missing type makes parseInt throw, which the
			// catch also turns into false.
			if (paramsmap == null || paramsmap.size() <= 0 || Integer.parseInt(paramsmap.get("type")) != msgtype)
				return false;
			this.uid = uid;
			this.msgtime = msgtime;
			msgid = paramsmap.get("msgid");
			settingid = paramsmap.get("settingid");
			settingname = paramsmap.get("settingname");
			sessionid = paramsmap.get("sessionid");
			textmsg = paramsmap.get("msg");
			if (userinfojson != null) {
				// A null, empty or blank externalname falls through to nickname, and then to
				// username.
				uname = userinfojson.optString("externalname", null);
				if (uname == null || uname.trim().length() == 0)
					uname = userinfojson.optString("nickname", null);
				if (uname == null || uname.trim().length() == 0)
					uname = userinfojson.optString("username", null);
				usignature = userinfojson.optString("signature", null);
				uicon = userinfojson.optString("usericon", null);
			}
			// as ChatVoiceMsg: without an icon a new name stands for the default one
			String uiconlocalname = (uicon == null || uicon.trim().length() == 0) ? System.currentTimeMillis() + "_kf_icon"
					: uicon.substring(uicon.lastIndexOf("/") + 1);
			// For a uicon of "a/b/icon.png" the local name is "icon.png". The name is appended
			// straight to the xn_pic_dir setting, so that value has to end with its own separator.
			uiconlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + uiconlocalname;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The fields every kind keeps in the database's msgjson.
	 */
	protected JSONObject createBaseJson() throws Exception {
		JSONObject json = new JSONObject();
		// msgtime and the flags such as isHistoryMsg are not written, so on reading, the time
		// comes from the row and the flags take the values setFromDB sets.
		json.put("msgid", msgid);
		json.put("sendstatus", sendstatus);
		json.put("msgtype", msgtype);
		json.put("msgsubtype", msgsubtype);
		json.put("uid", uid);
		json.put("uname", uname);
		json.put("uicon", uicon);
		json.put("uiconlocal", uiconlocal);
		json.put("usignature", usignature);
		json.put("textmsg", textmsg);
		json.put("sessionid", sessionid);
		json.put("settingid", settingid);
		json.put("settingname", settingname);
		json.put("settingicon", settingicon);
		return json;
	}

	/**
	 * Fills the fields of createBaseJson from a database row and returns its msgjson parsed, or
	 * an empty object when that is bad.
	 */
	protected JSONObject setFromDB(String msgid, String uid, String settingid, String sessionid, String msgjson, long msgtime) {
		this.msgid = msgid;
		this.uid = uid;
		this.settingid = settingid;
		this.sessionid = sessionid;
		this.msgtime = msgtime;
		// Every message loaded from the database is marked as history.
		isHistoryMsg = true;
		// Starts from an empty object so that a bad or null msgjson still yields a message, with
		// null strings and the default numbers.
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(msgjson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// sendstatus and msgsubtype keep their current values when the key is absent, while the
		// string fields become null.
		sendstatus = json.optInt("sendstatus", sendstatus);
		msgsubtype = json.optInt("msgsubtype", msgsubtype);
		uname = json.optString("uname", null);
		uicon = json.optString("uicon", null);
		uiconlocal = json.optString("uiconlocal", null);
		usignature = json.optString("usignature", null);
		textmsg = json.optString("textmsg", null);
		settingname = json.optString("settingname", null);
		settingicon = json.optString("settingicon", null);
		return json;
	}
}
