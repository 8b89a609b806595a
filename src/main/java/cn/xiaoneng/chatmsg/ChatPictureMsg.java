/*
 * A picture message, msgtype 2, carrying thumbnail and source URLs, name, extension, size and an
 * emotion flag. From the server these come from url, sourceurl, oldfile, extension, size and
 * emotion. In the database they are kept under picturethumb, picturesource, picturename,
 * picturetype, filesize and isemotion. clone and createByJSONString rebuild through creatFromDB,
 * so copies are marked as history.
 */
package cn.xiaoneng.chatmsg;

import java.util.Map;

import org.json.JSONObject;

/**
 * 图片消息对象: <msg type="2" msgid="..." url="thumb" emotion="0" oldfile="a.jpg" size="1024"
 * extension="jpg" sourceurl="source">图片消息</msg>
 */
public class ChatPictureMsg extends BaseMessage {
	public String picturename;//图片名称
	public String picturetype;//扩展名
	public String picturethumb;//缩略图地址
	public String picturesource;//原图地址
	public String filesize;//图片大小
	public int isemotion;//是否是表情

	public ChatPictureMsg() {
		msgtype = 2;
		picturename = null;
		picturetype = null;
		picturethumb = null;
		picturesource = null;
		filesize = null;
		isemotion = 0;
	}

	@Override
	public String toJSONString(BaseMessage msg) {
		// msg must be a ChatPictureMsg, or the cast throws.
		return ((ChatPictureMsg) msg).createJson();
	}

	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		// Rebuilt with msgtime 0, since the JSON holds no time.
		return creatFromDB(getMsgInfoFromJson(jsonstr, "msgid"), getMsgInfoFromJson(jsonstr, "uid"),
				getMsgInfoFromJson(jsonstr, "settingid"), getMsgInfoFromJson(jsonstr, "sessionid"), jsonstr, 0);
	}

	@Override
	public BaseMessage clone(BaseMessage msg) {
		return creatFromDB(msg.msgid, msg.uid, msg.settingid, msg.sessionid, toJSONString(msg), msg.msgtime);
	}

	public static ChatPictureMsg createFromNET(String uid, JSONObject userinfojson, long msgtime, Map<String, String> paramsmap) {
		try {
			ChatPictureMsg picturemsg = new ChatPictureMsg();
			if (!picturemsg.setFromNET(uid, userinfojson, msgtime, paramsmap))
				return null;
			picturemsg.picturethumb = paramsmap.get("url");
			picturemsg.picturesource = paramsmap.get("sourceurl");
			picturemsg.picturename = paramsmap.get("oldfile");
			picturemsg.picturetype = paramsmap.get("extension");
			picturemsg.filesize = paramsmap.get("size");
			// emotion is optional and keeps 0 when absent. A non-numeric value throws, and the
			// catch makes the whole result null.
			if (paramsmap.get("emotion") != null)
				picturemsg.isemotion = Integer.parseInt(paramsmap.get("emotion"));
			return picturemsg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static ChatPictureMsg creatFromDB(String msgid, String uid, String settingid, String sessionid, String msgjson, long msgtime) {
		ChatPictureMsg msg = new ChatPictureMsg();
		JSONObject json = msg.setFromDB(msgid, uid, settingid, sessionid, msgjson, msgtime);
		msg.picturename = json.optString("picturename", null);
		msg.picturetype = json.optString("picturetype", null);
		msg.picturethumb = json.optString("picturethumb", null);
		msg.picturesource = json.optString("picturesource", null);
		msg.filesize = json.optString("filesize", null);
		// A missing isemotion reads as 0.
		msg.isemotion = json.optInt("isemotion");
		return msg;
	}

	public String createJson() {
		try {
			JSONObject json = createBaseJson();
			json.put("picturename", picturename);
			json.put("picturetype", picturetype);
			json.put("picturethumb", picturethumb);
			json.put("picturesource", picturesource);
			json.put("filesize", filesize);
			json.put("isemotion", isemotion);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
