/*
 * A file message, msgtype 4. From the server it reads the url, oldfile, extension and size
 * attributes of the flattened <msg>. In the database it keeps them as fileurl, filename, filetype
 * and filesize alongside the base fields. clone and createByJSONString both go through
 * creatFromDB, so every copy is marked as history.
 */
package cn.xiaoneng.chatmsg;

import java.util.Map;

import org.json.JSONObject;

/**
 * 文件消息对象: <msg type="4" msgid="..." url="file" oldfile="a.txt" size="1024"
 * extension="txt">a.txt</msg>
 */
public class ChatFileMsg extends BaseMessage {
	public String filename;//文件名称
	public String filetype;//扩展名
	public String fileurl;//文件地址
	public String filesize;//文件大小

	public ChatFileMsg() {
		msgtype = 4;
		filename = null;
		filetype = null;
		fileurl = null;
		filesize = null;
	}

	@Override
	public String toJSONString(BaseMessage msg) {
		// msg must be a ChatFileMsg, or the cast throws; this object's own fields are not used.
		return ((ChatFileMsg) msg).createJson();
	}

	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		// The JSON holds no time, so a message rebuilt from it has msgtime 0.
		return creatFromDB(getMsgInfoFromJson(jsonstr, "msgid"), getMsgInfoFromJson(jsonstr, "uid"),
				getMsgInfoFromJson(jsonstr, "settingid"), getMsgInfoFromJson(jsonstr, "sessionid"), jsonstr, 0);
	}

	@Override
	public BaseMessage clone(BaseMessage msg) {
		return creatFromDB(msg.msgid, msg.uid, msg.settingid, msg.sessionid, toJSONString(msg), msg.msgtime);
	}

	public static ChatFileMsg createFromNET(String uid, JSONObject userinfojson, long msgtime, Map<String, String> paramsmap) {
		ChatFileMsg filemsg = new ChatFileMsg();
		// A map that is empty or of another type gives null rather than a half-filled message.
		if (!filemsg.setFromNET(uid, userinfojson, msgtime, paramsmap))
			return null;
		filemsg.fileurl = paramsmap.get("url");
		filemsg.filename = paramsmap.get("oldfile");
		filemsg.filetype = paramsmap.get("extension");
		filemsg.filesize = paramsmap.get("size");
		return filemsg;
	}

	public static ChatFileMsg creatFromDB(String msgid, String uid, String settingid, String sessionid, String msgjson, long msgtime) {
		ChatFileMsg msg = new ChatFileMsg();
		JSONObject json = msg.setFromDB(msgid, uid, settingid, sessionid, msgjson, msgtime);
		// Keys absent from the JSON leave the fields null.
		msg.filename = json.optString("filename", null);
		msg.filetype = json.optString("filetype", null);
		msg.fileurl = json.optString("fileurl", null);
		msg.filesize = json.optString("filesize", null);
		return msg;
	}

	public String createJson() {
		try {
			JSONObject json = createBaseJson();
			json.put("filename", filename);
			json.put("filetype", filetype);
			json.put("fileurl", fileurl);
			json.put("filesize", filesize);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
