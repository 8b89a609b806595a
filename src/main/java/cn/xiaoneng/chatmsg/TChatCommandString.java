/*
 * Builds the JSON command strings for the TChat connection, each shaped {"method": name, "params":
 * [...]} with a positional parameter array. The order of the put calls is the wire order of the
 * parameters, so reordering or dropping a put shifts every later argument. getMsgXml turns an
 * outgoing message into the XML body by choosing the Msg2Xml builder from msgtype and, for type 5,
 * from msgsubtype. The connection and global state come from the GlobalParam singleton.
 */
package cn.xiaoneng.chatmsg;

import android.content.Context;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.NtLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TChat命令String
 *
 */
public class TChatCommandString {

	// login request tchat
	public static String command_roomConnect(String myuid, String token,
			String sessionid, String kfid, String machineId, int devicetype,
			int chattype, int chatvalue,
			String myname, int mylevel, String settingid
			) {
		// The object is created inside the try before any put, so a JSONException leaves it
		// non-null but possibly missing keys, and toString below still runs.
		JSONObject loginTChat = null;
		try {
			loginTChat = new JSONObject();
			loginTChat.put("method", "roomConnect");
			// The extra user info is read from the GlobalParam singleton at call time, not from
			// the arguments, and is logged before it is sent.
			JSONObject userinfo=new JSONObject();
			//userrank: 会员等级  usertag: 标签 
			userinfo.put("userrank", GlobalParam.getInstance().userrank);
			userinfo.put("usertag", GlobalParam.getInstance().tags);
			NtLog.i_ui("userinfo.toString()==tchat======"+userinfo.toString());
			// roomConnect sends 15 positional params: uid, token, session, kf id, machine id,
			// device type, chat type and value, name, level, settingid, then the fixed slots
			// below, and last the userinfo object.
			JSONArray jarr = new JSONArray();
			jarr.put(myuid);
			jarr.put(token);
			jarr.put(sessionid);
			jarr.put(kfid);
			jarr.put(machineId);
			jarr.put(devicetype);
			jarr.put(chattype);
			jarr.put(chatvalue);
			jarr.put(myname);
			jarr.put(mylevel);
			jarr.put(settingid);
            // Positions 11 to 13 are always 0, 0 and an empty string.
            jarr.put(0);
            jarr.put(0);
            jarr.put("");
			jarr.put(userinfo);
			loginTChat.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return loginTChat.toString();
	}

	// keep alive
	public static String command_remoteKeepAlive(String clientid, String uid) {
		// Keep-alive and remoteEndConnection share the same two-element params, clientid followed
		// by uid, and differ only in method name.
		JSONObject keeptchat = null;
		try {
			keeptchat = new JSONObject();
			keeptchat.put("method", "remoteKeepAlive");
			JSONArray arr = new JSONArray();
			arr.put(clientid);
			arr.put(uid);
			keeptchat.put("params", arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return keeptchat.toString();
	}

	public static String command_remoteEndConnection(String clientid, String uid) {
		JSONObject endTChat = null;
		try {
			endTChat = new JSONObject();
			endTChat.put("method", "remoteEndConnection");
			JSONArray jarr = new JSONArray();
			jarr.put(clientid);
			jarr.put(uid);
			endTChat.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return endTChat.toString();
	}

	// send msg command,返回json格式
	public static String command_remoteSendMessage(String myuid, String clientid,
			String sessionid, String msg, long flashuid){
		// The message is added as a single string element, so any XML it holds is JSON-escaped
		// inside the array. flashuid is serialized as a JSON number.
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteSendMessage");
			JSONArray jarr = new JSONArray();
			jarr.put(myuid);
			jarr.put(clientid);
			jarr.put(sessionid);
			jarr.put(msg);
			jarr.put(flashuid);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	// send predict message command
	public static String command_remoteSendPredictMessage(String myuid,
			String sessionid, String msg) {
		// The method name here is onPredictMessage, and unlike remoteSendMessage the params carry
		// no clientid.
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "onPredictMessage");
			JSONArray jarr = new JSONArray();
			jarr.put(myuid);
			jarr.put(sessionid);
			jarr.put(msg);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	// remoteRequestEvaluteMessage
	public static String command_remoteRequestEvaluteMessage(String clientid,
			String sessionid, String myuid, String myuname) {
		// The method name sent is remoteRequestEvalute, as written, with params clientid,
		// sessionid, uid and uname.
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteRequestEvalute");
			JSONArray jarr = new JSONArray();
			jarr.put(clientid);
			jarr.put(sessionid);
			jarr.put(myuid);
			jarr.put(myuname);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();

	}

	/**
	 * 转接咨询
	 * @param type 转接类型
	 * @param thisUsrId 产生转接的客户ID
	 * @param clientId  转接消息执行者ID
	 * @param action    转接动作
	 * @param sessionid
	 * @param toUserId  转接的目标用户Id（客服）
	 * @param reason    转接的文字信息
	 * @param params    备用
	 * @return
	 */
	public static String command_notifyTransferAction(int type, String thisUsrId, String clientId, int action, String sessionid, String toUserId, String reason, String params) {
		// All eight arguments are sent in signature order, including params, even when it is null.
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteTransferAction");
			JSONArray jarr = new JSONArray();
			jarr.put(type);
			jarr.put(thisUsrId);
			jarr.put(clientId);
			jarr.put(action);
			jarr.put(sessionid);
			jarr.put(toUserId);
			jarr.put(reason);
			jarr.put(params);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	/**
	 * params are clientid, sessionid and uid, in that order.
	 */
	public static String command_remoteNotifyUserInputing(String clientid,
			String sessionid, String myuid) {
		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteNotifyUserInputing");
			JSONArray jarr = new JSONArray();
			jarr.put(clientid);
			jarr.put(sessionid);
			jarr.put(myuid);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	public static String command_remoteRequestUserManager(String userid,
			String clientid, int action, String visitorid) {

		JSONObject sendMsg = null;
		try {
			sendMsg = new JSONObject();
			sendMsg.put("method", "remoteRequestUserManager");
			JSONArray jarr = new JSONArray();
			jarr.put(userid);
			jarr.put(clientid);
			jarr.put(action);
			// The fourth param is always 0, placed between action and visitorid.
			jarr.put(0);
			jarr.put(visitorid);
			sendMsg.put("params", jarr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendMsg.toString();
	}

	
	// 发送消息转换为xml格式消息
	public static String getMsgXml(Context context,BaseMessage chatMessage) {

		// Each branch casts to the subclass that matches the type code, so a message whose msgtype
		// disagrees with its class throws ClassCastException here.
		if (chatMessage.msgtype == 1) {
			return Msg2Xml.getInstance().setTextMsg(chatMessage.msgid,
					((ChatTextMsg) chatMessage).textmsg,((ChatTextMsg) chatMessage).fontsize,
					((ChatTextMsg) chatMessage).color,((ChatTextMsg) chatMessage).italic,
					((ChatTextMsg) chatMessage).bold,((ChatTextMsg) chatMessage).underline);
		} else if (chatMessage.msgtype == 2) {	
				return Msg2Xml.getInstance().setImageMsg(chatMessage.msgid,
						((ChatPictureMsg) chatMessage).picturethumb,
						((ChatPictureMsg) chatMessage).picturesource,
						((ChatPictureMsg) chatMessage).isemotion,
						((ChatPictureMsg) chatMessage).picturename,
						((ChatPictureMsg) chatMessage).filesize,
						((ChatPictureMsg) chatMessage).picturetype);
		} else if (chatMessage.msgtype == 6) { 
			// voicemp3 goes to the url attribute and voiceurl to sourceurl, the reverse of
			// createFromNET, so each URL ends up back in the field it was read into.
			return Msg2Xml.getInstance().setVoiceMsg(chatMessage.msgid,
					((ChatVoiceMsg) chatMessage).voicemp3,
					((ChatVoiceMsg) chatMessage).voiceurl,
					((ChatVoiceMsg) chatMessage).filesize,
					((ChatVoiceMsg) chatMessage).voicelength);
		} else if (chatMessage.msgtype == 8) {
			return Msg2Xml.getInstance().setVideoMsg(chatMessage.msgid,
					((ChatVideoMsg) chatMessage).videourl,
					((ChatVideoMsg) chatMessage).pictureurl,
					((ChatVideoMsg) chatMessage).videoname,
					((ChatVideoMsg) chatMessage).filesize,
					((ChatVideoMsg) chatMessage).videolength,
					((ChatVideoMsg) chatMessage).videotype);
		} else if (chatMessage.msgtype == 4) { 
			return Msg2Xml.getInstance().setFileMsg(chatMessage.msgid,
					((ChatFileMsg) chatMessage).fileurl,
					((ChatFileMsg) chatMessage).filename,
					((ChatFileMsg) chatMessage).filesize,
					((ChatFileMsg) chatMessage).filetype);
		}else if (chatMessage.msgtype==5) {
			// Type 5 supports only subtypes 53 evaluation, 58 start page, 55 product URL and 57
			// ERP. For subtype 58 the user level comes from GlobalParam rather than from the
			// message.
			if (chatMessage.msgsubtype==53) {
				//Evaluatemsg
				return Msg2Xml.getInstance().setEvaluate(chatMessage.msgid, ((ChatSystemMsg) chatMessage).score, ((ChatSystemMsg) chatMessage).solvestatus, ((ChatSystemMsg) chatMessage).proposal, 
						((ChatSystemMsg) chatMessage).scoreresult, ((ChatSystemMsg) chatMessage).solvestatustext);
			}else if (chatMessage.msgsubtype==58) {
				//chatwithuser
				return Msg2Xml.getInstance().setConsultOrLeaveMsgStartPage(chatMessage.msgid, ((ChatSystemMsg) chatMessage).parentpagetitle, 
						((ChatSystemMsg) chatMessage).parentpageurl, GlobalParam.getInstance()._userlevel,
						((ChatSystemMsg) chatMessage).sences);
			}else if (chatMessage.msgsubtype==55) {
				//productInfoURL
				return Msg2Xml.getInstance().setProductMsg(chatMessage.msgid, ((ChatSystemMsg) chatMessage).itemProductURL);
			}else if (chatMessage.msgsubtype==57) {
				//erp
				return Msg2Xml.getInstance().setERPMsg(chatMessage.msgid, ((ChatSystemMsg) chatMessage).erp);
			}
			
		}
		// Any msgtype or type 5 subtype not handled above produces no XML and returns null.
		return null;
	}
}
