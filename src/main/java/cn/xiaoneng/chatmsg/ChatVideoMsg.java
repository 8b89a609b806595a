/*
 * Builds video messages from a network msg element's attribute map or from stored JSON, and writes
 * them to JSON for storage. The network attributes url, oldfile, extension, size and length are
 * stored under videourl, videoname, videotype, filesize and videolength. createJson and
 * creatFromDB must therefore keep the same stored keys. Unlike the text message, createFromNET
 * hands nothing to a router: the caller decides where the result goes.
 */
package cn.xiaoneng.chatmsg;

import java.util.Map;

import org.json.JSONObject;

/**
 * 视频消息对象: <msg type="8" msgid="..." url="video" pictureurl="first frame" oldfile="a.mp4"
 * size="1024" length="12" extension="mp4" from="1">视频消息</msg>
 */
public class ChatVideoMsg extends BaseMessage {
	public String videoname;//视频名称
	public String videotype;//扩展名
	public String videourl;//视频地址
	public String pictureurl;//视频截图地址
	public String filesize;//视频大小
	public int videolength;//视频长度，单位：秒

	public ChatVideoMsg() {
		// msgtype 8 is the type attribute of a video msg element, as in the class example.
		msgtype = 8;
		videoname = null;
		videotype = null;
		videourl = null;
		pictureurl = null;
		filesize = null;
		videolength = 0;
	}

	@Override
	public String toJSONString(BaseMessage msg) {
		return ((ChatVideoMsg) msg).createJson();
	}

	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		return creatFromDB(getMsgInfoFromJson(jsonstr, "msgid"), getMsgInfoFromJson(jsonstr, "uid"),
				getMsgInfoFromJson(jsonstr, "settingid"), getMsgInfoFromJson(jsonstr, "sessionid"), jsonstr, 0);
	}

	@Override
	public BaseMessage clone(BaseMessage msg) {
		return creatFromDB(msg.msgid, msg.uid, msg.settingid, msg.sessionid, toJSONString(msg), msg.msgtime);
	}

	public static ChatVideoMsg createFromNET(String uid, JSONObject userinfojson, long msgtime, Map<String, String> paramsmap) {
		try {
			ChatVideoMsg videomsg = new ChatVideoMsg();
			if (!videomsg.setFromNET(uid, userinfojson, msgtime, paramsmap))
				return null;
			videomsg.videourl = paramsmap.get("url");
			videomsg.pictureurl = paramsmap.get("pictureurl");
			videomsg.videoname = paramsmap.get("oldfile");
			videomsg.videotype = paramsmap.get("extension");
			// size stays the raw string from the server, while length is parsed. A non-numeric
			// length throws, is caught below, and the whole message becomes null.
			videomsg.filesize = paramsmap.get("size");
			if (paramsmap.get("length") != null)
				videomsg.videolength = Integer.parseInt(paramsmap.get("length"));
			return videomsg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static ChatVideoMsg creatFromDB(String msgid, String uid, String settingid, String sessionid, String msgjson, long msgtime) {
		ChatVideoMsg msg = new ChatVideoMsg();
		JSONObject json = msg.setFromDB(msgid, uid, settingid, sessionid, msgjson, msgtime);
		// optString with a null default keeps a missing key as null rather than an empty string.
		msg.videoname = json.optString("videoname", null);
		msg.videotype = json.optString("videotype", null);
		msg.videourl = json.optString("videourl", null);
		msg.pictureurl = json.optString("pictureurl", null);
		msg.filesize = json.optString("filesize", null);
		// optInt gives 0 when videolength is missing.
		msg.videolength = json.optInt("videolength");
		return msg;
	}

	public String createJson() {
		try {
			JSONObject json = createBaseJson();
			json.put("videoname", videoname);
			json.put("videotype", videotype);
			json.put("videourl", videourl);
			json.put("pictureurl", pictureurl);
			json.put("filesize", filesize);
			json.put("videolength", videolength);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
