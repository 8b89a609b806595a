/*
 * Builds text messages from two sources: the network's flattened msg attributes and the JSON kept
 * in the database. It also writes them back to that JSON. createFromNET fills the common fields
 * through setFromNET, then the font style, and hands the result to the router. creatFromDB reads
 * the style back from the JSON that createJson wrote, so both must use the same keys.
 * createByJSONString and clone both go through creatFromDB, so a copy is a round trip through
 * JSON.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatsession.MessageRouter;

import java.util.Map;

import org.json.JSONObject;

/**
 * 文本消息对象
 */
public class ChatTextMsg extends BaseMessage {
	public int fontsize;//字体大小
	public String color;//字体颜色
	public boolean italic;//斜体
	public boolean bold;//粗体
	public boolean underline;//下划线

	public ChatTextMsg() {
		// msgtype 1 is the type attribute of a text msg element, as in the example on
		// createFromNET.
		msgtype = 1;
		fontsize = 0;
		color = null;
		italic = false;
		bold = false;
		underline = false;
	}

	@Override
	public String toJSONString(BaseMessage msg) {
		return ((ChatTextMsg) msg).createJson();
	}

	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		// msgtime is passed as 0 here, while clone passes the message's own msgtime.
		return creatFromDB(getMsgInfoFromJson(jsonstr, "msgid"), getMsgInfoFromJson(jsonstr, "uid"),
				getMsgInfoFromJson(jsonstr, "settingid"), getMsgInfoFromJson(jsonstr, "sessionid"), jsonstr, 0);
	}

	@Override
	public BaseMessage clone(BaseMessage msg) {
		// Only what createJson writes survives the copy, plus the ids and msgtime passed beside
		// the JSON.
		return creatFromDB(msg.msgid, msg.uid, msg.settingid, msg.sessionid, toJSONString(msg), msg.msgtime);
	}

	/**
	 * <msg type="1" msgid="1370437896392" fontsize="14" color="0x000000" italic="false"
	 * bold="false" underline="false">文字</msg>. The message goes to router.receiveMessage here,
	 * as ChatSession does not pass text on itself.
	 */
	public static ChatTextMsg createFromNET(String uid, JSONObject userinfojson, long msgtime, Map<String, String> paramsmap,
			MessageRouter router, boolean isHistoryMsg) {
		try {
			ChatTextMsg textmsg = new ChatTextMsg();
			if (!textmsg.setFromNET(uid, userinfojson, msgtime, paramsmap))
				return null;
			// A missing fontsize keeps 0. A non-numeric one throws NumberFormatException, which is
			// caught below, and the whole message is returned as null.
			if (paramsmap.get("fontsize") != null)
				textmsg.fontsize = Integer.parseInt(paramsmap.get("fontsize"));
			textmsg.color = paramsmap.get("color");
			// Boolean.parseBoolean gives false for a missing value or any text other than "true"
			// (case ignored), so absent style flags read as off.
			textmsg.italic = Boolean.parseBoolean(paramsmap.get("italic"));
			textmsg.bold = Boolean.parseBoolean(paramsmap.get("bold"));
			textmsg.underline = Boolean.parseBoolean(paramsmap.get("underline"));
			textmsg.isHistoryMsg = isHistoryMsg;
			// Only a history message can arrive already read, and only when its sendstatus is "1".
			// Live messages always start unread.
			textmsg.isHasRead = isHistoryMsg && "1".equals(paramsmap.get("sendstatus"));
			// With a null router the message is built and returned but neither stored nor shown.
			if (router != null)
				router.receiveMessage(textmsg);
			return textmsg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 从数据库中的json创建消息对象，参见ChatVoiceMsg.creatFromDB
	 */
	public static ChatTextMsg creatFromDB(String msgid, String uid, String settingid, String sessionid, String msgjson, long msgtime) {
		ChatTextMsg msg = new ChatTextMsg();
		JSONObject json = msg.setFromDB(msgid, uid, settingid, sessionid, msgjson, msgtime);
		// optInt falls back to the constructor's 0 when fontsize is absent or not a number.
		msg.fontsize = json.optInt("fontsize", msg.fontsize);
		msg.color = json.optString("color", null);
		msg.italic = json.optBoolean("italic");
		msg.bold = json.optBoolean("bold");
		msg.underline = json.optBoolean("underline");
		return msg;
	}

	/**
	 * 消息体json字符串，存入数据库，不是发往网络的格式
	 */
	public String createJson() {
		try {
			JSONObject json = createBaseJson();
			json.put("fontsize", fontsize);
			json.put("color", color);
			json.put("italic", italic);
			json.put("bold", bold);
			json.put("underline", underline);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
