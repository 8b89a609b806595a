/*
 * A rich-text message, msgtype 7, with no fields of its own: the HTML is carried in the base
 * textmsg. Only createFromNET lets the caller decide whether the message is history, while
 * creatFromDB always marks it so through setFromDB.
 */
package cn.xiaoneng.chatmsg;

import java.util.Map;

import org.json.JSONObject;

/**
 * 富文本消息对象: <msg type="7" msgid="...">HTML, escaped in the XML</msg>, kept in textmsg.
 */
public class ChatRichTextMsg extends BaseMessage {

	public ChatRichTextMsg() {
		msgtype = 7;
	}

	@Override
	public String toJSONString(BaseMessage msg) {
		return ((ChatRichTextMsg) msg).createJson();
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

	public static ChatRichTextMsg createFromNET(String uid, JSONObject userinfojson, long msgtime, Map<String, String> paramsmap,
			boolean isHistoryMsg) {
		ChatRichTextMsg richmsg = new ChatRichTextMsg();
		if (!richmsg.setFromNET(uid, userinfojson, msgtime, paramsmap))
			return null;
		// Set after setFromNET succeeds; a null result never gets the flag.
		richmsg.isHistoryMsg = isHistoryMsg;
		return richmsg;
	}

	public static ChatRichTextMsg creatFromDB(String msgid, String uid, String settingid, String sessionid, String msgjson, long msgtime) {
		ChatRichTextMsg msg = new ChatRichTextMsg();
		msg.setFromDB(msgid, uid, settingid, sessionid, msgjson, msgtime);
		return msg;
	}

	public String createJson() {
		try {
			// Only the base fields are written, which is all this kind needs to round-trip.
			return createBaseJson().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
