/*
 * A system message, msgtype 5, whose msgsubtype is 50 plus the numeric <msgtype> of its XML.
 * createFromNET fills the page, greeting, product and ERP fields from the flattened map.
 * creatFromDB also reads the evaluation fields (score, result text, solve status, proposal) and
 * itemProductURL, which createFromNET leaves at their defaults. createJson writes every field, so
 * clone keeps all of them.
 */
package cn.xiaoneng.chatmsg;

import java.util.Map;

import org.json.JSONObject;

/**
 * 系统消息对象, msgtype 5. msgsubtype is 50 plus the XML's <msgtype>: 52 start page (58 when
 * sent), 53 evaluation, 55 product, 57 ERP, 59 product info of the session scene.
 */
public class ChatSystemMsg extends BaseMessage {
	public int score;//评价分数
	public String scoreresult;//分数的文字描述
	public int solvestatus;//是否解决问题
	public String solvestatustext;//解决状态的文字描述
	public String proposal;//建议
	public String parentpagetitle;//发起页标题
	public String parentpageurl;//发起页URL
	public String sences;//接待语
	public String itemProductURL;//发送的商品URL
	public String productInfoURL;//收到的商品URL
	public String erp;//ERP参数

	public ChatSystemMsg() {
		msgtype = 5;
	}

	@Override
	public String toJSONString(BaseMessage msg) {
		// msg must be a ChatSystemMsg, or the cast throws.
		return ((ChatSystemMsg) msg).createJson();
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

	/**
	 * <msg type="5" msgid="..."><msgtype>5</msgtype><productInfoURL>url</productInfoURL></msg>.
	 * Null without a numeric <msgtype>.
	 */
	public static ChatSystemMsg createFromNET(String uid, JSONObject userinfojson, long msgtime, Map<String, String> paramsmap) {
		try {
			ChatSystemMsg systemmsg = new ChatSystemMsg();
			if (!systemmsg.setFromNET(uid, userinfojson, msgtime, paramsmap))
				return null;
			// Surrounding spaces are trimmed, so " 3 " gives 53. A missing or non-numeric
			// <msgtype> throws, and the catch below returns null.
			systemmsg.msgsubtype = 50 + Integer.parseInt(paramsmap.get("msgtype").trim());
			systemmsg.parentpagetitle = paramsmap.get("parentpagetitle");
			systemmsg.parentpageurl = paramsmap.get("parentpageurl");
			systemmsg.sences = paramsmap.get("sences");
			systemmsg.productInfoURL = paramsmap.get("productInfoURL");
			// The ERP value arrives under the key param but is kept as erp in the JSON.
			systemmsg.erp = paramsmap.get("param");
			return systemmsg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static ChatSystemMsg creatFromDB(String msgid, String uid, String settingid, String sessionid, String msgjson, long msgtime) {
		ChatSystemMsg msg = new ChatSystemMsg();
		JSONObject json = msg.setFromDB(msgid, uid, settingid, sessionid, msgjson, msgtime);
		// The missing numbers read as 0 and the missing strings as null.
		msg.score = json.optInt("score");
		msg.scoreresult = json.optString("scoreresult", null);
		msg.solvestatus = json.optInt("solvestatus");
		msg.solvestatustext = json.optString("solvestatustext", null);
		msg.proposal = json.optString("proposal", null);
		msg.parentpagetitle = json.optString("parentpagetitle", null);
		msg.parentpageurl = json.optString("parentpageurl", null);
		msg.sences = json.optString("sences", null);
		msg.itemProductURL = json.optString("itemProductURL", null);
		msg.productInfoURL = json.optString("productInfoURL", null);
		msg.erp = json.optString("erp", null);
		return msg;
	}

	public String createJson() {
		try {
			JSONObject json = createBaseJson();
			json.put("score", score);
			json.put("scoreresult", scoreresult);
			json.put("solvestatus", solvestatus);
			json.put("solvestatustext", solvestatustext);
			json.put("proposal", proposal);
			json.put("parentpagetitle", parentpagetitle);
			json.put("parentpageurl", parentpageurl);
			json.put("sences", sences);
			json.put("itemProductURL", itemProductURL);
			json.put("productInfoURL", productInfoURL);
			json.put("erp", erp);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
