/*
 * Models a voice chat message (msgtype 6) and moves it between three forms: the attribute map of
 * an incoming network message, the JSON body stored in the database, and an in-memory copy.
 * createFromNET fills a message from parsed attributes and SDK config paths, and createJson writes
 * the body JSON that creatFromDB reads back. creatFromDB takes msgid, uid, settingid, sessionid
 * and msgtime from its caller instead of from that JSON. Every builder catches its own exceptions,
 * prints the stack trace and returns null, so callers must handle a null result.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.NtLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * 语音消息对象
 */
public class ChatVoiceMsg extends BaseMessage {
	public String voicename;//语音名称
	public String voicetype; //文件类型，mp3还是amr
	public String voiceurl;//服务器端的amr地址
	public String voicemp3;//服务器端的mp3地址
	public String voicelocal;//本地的amr文件的路径。
	public int voicelength;//语音长度，单位：秒
	public String filesize;//语音大小
	public boolean morelength;//语音是否已达到最大时长	
	/**
	 * Type 6 is the voice code that createFromNET checks for and that getMsgXml uses to pick the
	 * voice XML builder; the other fields start empty, and voicelength 0 means no length is known.
	 */
	public ChatVoiceMsg(){
		msgtype=6;
		voicename=null;
		voicetype=null;
		voiceurl=null;
		voicemp3=null;
		voicelocal=null;
		voicelength=0;
		filesize=null;
		morelength=false;
	}
	
	@Override
	public String toJSONString(BaseMessage msg) {
		return null;
	}

	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		return null;
	}

	@Override
	public BaseMessage clone(BaseMessage msg) {
		// A null source gives null. A source that is not a ChatVoiceMsg fails the cast below, and
		// the catch turns that into null as well.
		try {
			if (msg == null)
				return null;
			ChatVoiceMsg voicemsg = new ChatVoiceMsg();
			// Only these base fields and the voice fields are copied; any other base field, such
			// as msgid or msgtime, is left at the value a new ChatVoiceMsg starts with.
			voicemsg.uid = msg.uid;
			voicemsg.uname=msg.uname;
			voicemsg.usignature=msg.usignature;
			voicemsg.sessionid=msg.sessionid;
			
			voicemsg.voicename = ((ChatVoiceMsg) msg).voicename;
			voicemsg.voicetype = ((ChatVoiceMsg) msg).voicetype;
			voicemsg.voiceurl = ((ChatVoiceMsg) msg).voiceurl;
			voicemsg.voicemp3 = ((ChatVoiceMsg) msg).voicemp3;
			voicemsg.voicelocal = ((ChatVoiceMsg) msg).voicelocal;
			voicemsg.voicelength = ((ChatVoiceMsg) msg).voicelength;
			voicemsg.filesize = ((ChatVoiceMsg) msg).filesize;
			voicemsg.morelength = ((ChatVoiceMsg) msg).morelength;
			return voicemsg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 注：
	 * @param uid 消息归属
	 * @param userinfojson 用户资料，包括头像名字等
	 * @param msgtime 消息时间
	 * @param paramsmap 语音各种属性，参见协议，<msg type="6" url="http://media.example/script/outfile/0_xn.amr" 
	 * 					size="0" length="3" sourceurl="http://media.example/script/outfile/0_xn.mp3" 
	 * 					msgid="1370437896392" > 您收到了一条语音消息</msg>
	 * @return
	 */
	public static ChatVoiceMsg createFromNET(String uid,JSONObject userinfojson,long msgtime,Map<String,String> paramsmap) {
		try {
			// The message is built before the map is checked, so a null or empty map returns null
			// without anything else being read.
			ChatVoiceMsg voicemsg=new ChatVoiceMsg();
			
			if(paramsmap==null || paramsmap.size()<=0)
				return null;
			// A missing or non-numeric type throws here, and the outer catch returns null. A
			// parsed type other than 6 also returns null, so only voice attributes get past this
			// point.
			int type = Integer.valueOf(paramsmap.get("type"));
			if(type!=6)
				return null;
			
			voicemsg.uid = uid;
			voicemsg.msgtime=msgtime;
			voicemsg.msgtype = type;			
			voicemsg.msgid=paramsmap.get("msgid");
			
			// settingid is set only when the key is present. The other lookups assign whatever get
			// returns, which may be null.
			if(paramsmap.containsKey("settingid"))
				voicemsg.settingid=paramsmap.get("settingid");
			voicemsg.settingname=paramsmap.get("settingname");
			voicemsg.sessionid=paramsmap.get("sessionid");
			// A blank or all-space msg attribute leaves textmsg unset rather than storing
			// whitespace.
			if(paramsmap.get("msg")!=null && paramsmap.get("msg").trim().length()!=0)//有附加消息
				voicemsg.textmsg=paramsmap.get("msg");
						
			// A missing or unparsable length becomes 0 instead of failing the message: "3" gives
			// 3, while "abc" or "" gives 0.
			String lengthstr=paramsmap.get("length");
			if(lengthstr==null)
				voicemsg.voicelength=0;
			else{
				try {
					voicemsg.voicelength=Integer.parseInt(lengthstr);
				} catch (Exception e) {
					voicemsg.voicelength=0;
				}
			}
			// The sourceurl attribute goes into voiceurl and url into voicemp3, the same pairing
			// getMsgXml reverses when sending. The &amp; entity is turned back into &, so
			// x=1&amp;y=2 becomes x=1&y=2. A missing url or sourceurl throws here and the whole
			// message becomes null.
			voicemsg.voiceurl=paramsmap.get("sourceurl").replace("&amp;", "&");
			voicemsg.voicemp3=paramsmap.get("url").replace("&amp;", "&");
			voicemsg.voicetype=paramsmap.get("extension");
			voicemsg.filesize=paramsmap.get("size");
			// The local file path is the configured audio directory plus the msgid plus ".amr", so
			// msgid 1370437896392 maps to that directory's 1370437896392.amr.
			voicemsg.voicelocal=GlobalParam.getInstance().getXNSDKconfigs().get("xn_audio_dir")+voicemsg.msgid//用msgid当做文件名
							+".amr";//后缀为amr
						
			if(userinfojson!=null){
				// The display name falls back in order: externalname, then nickname if that is
				// still blank, then username if both are blank.
				if(userinfojson.has("externalname"))
					voicemsg.uname=userinfojson.getString("externalname");
				if((voicemsg.uname==null || voicemsg.uname.trim().length()==0) && userinfojson.has("nickname"))
					voicemsg.uname=userinfojson.getString("nickname");
				if((voicemsg.uname==null || voicemsg.uname.trim().length()==0) && userinfojson.has("username"))
					voicemsg.uname=userinfojson.getString("username");
				if(userinfojson.has("signature"))
					voicemsg.usignature=userinfojson.getString("signature");
				if(userinfojson.has("usericon"))
					voicemsg.uicon=userinfojson.getString("usericon");
			}
						
			String uiconlocalname=null;
			// With no icon URL, a timestamped name such as 1370437896392_kf_icon is used.
			// Otherwise the name is the text after the last slash, so a URL ending in /a/head.png
			// gives head.png.
			if(voicemsg.uicon==null||voicemsg.uicon.trim().length()==0)//如果没头像，用默认头像功能。这里存一个带时间戳的新图片名
				uiconlocalname=System.currentTimeMillis()+"_kf_icon";
			else//正常保存头像
				uiconlocalname=voicemsg.uicon.substring(voicemsg.uicon.lastIndexOf("/")+1);
			voicemsg.uiconlocal=GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir")+uiconlocalname;
			
			return voicemsg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 从json数据创建出java对象，这个json格式是之前从java对象封装进数据库的。
	 * @param msgid 消息id
	 * @param uid 全局向量
	 * @param settingid 当前会话配置id
	 * @param sessionid 当前会话id
	 * @param msgjson 消息体，json格式
	 */
	public static ChatVoiceMsg creatFromDB(String msgid,String uid,String settingid,String sessionid,String msgjson,long msgtime){
		try {
			// Every message built here is flagged isHistoryMsg and given type 6, whatever the
			// stored JSON says.
			ChatVoiceMsg msg=new ChatVoiceMsg();
			msg.msgid=msgid;
			msg.msgtype=6;
			msg.uid=uid;
			msg.settingid=settingid;
			msg.sessionid=sessionid;
			msg.msgtime=msgtime;
			msg.isHistoryMsg=true;
			
			// This inner catch keeps a malformed or partly read body from discarding the message.
			// The keys read before the failure stay set, and the message is still returned with
			// its caller-supplied ids.
			try {
				JSONObject voicemsgjson=new JSONObject(msgjson);
				/** msgid是数据库字段，已经导进去了*/
				if(voicemsgjson.has("sendstatus"))
					msg.sendstatus=voicemsgjson.getInt("sendstatus");
				if(voicemsgjson.has("settingname"))
					msg.settingname=voicemsgjson.getString("settingname");
				if(voicemsgjson.has("settingicon"))
					msg.settingicon=voicemsgjson.getString("settingicon");
				if(voicemsgjson.has("textmsg"))
					msg.textmsg=voicemsgjson.getString("textmsg");				
				if(voicemsgjson.has("voicename"))
					msg.voicename=voicemsgjson.getString("voicename");
				if(voicemsgjson.has("voicetype"))
					msg.voicetype=voicemsgjson.getString("voicetype");
				if(voicemsgjson.has("voicelocal"))
					msg.voicelocal=voicemsgjson.getString("voicelocal");
				if(voicemsgjson.has("voiceurl"))
					msg.voiceurl=voicemsgjson.getString("voiceurl");
				if(voicemsgjson.has("voicemp3"))
					msg.voicemp3=voicemsgjson.getString("voicemp3");
				if(voicemsgjson.has("filesize"))
					msg.filesize=voicemsgjson.getString("filesize");				
				if(voicemsgjson.has("voicelength"))
					msg.voicelength=voicemsgjson.getInt("voicelength");
				if(voicemsgjson.has("uname"))
					msg.uname=voicemsgjson.getString("uname");
				if(voicemsgjson.has("uicon"))
					msg.uicon=voicemsgjson.getString("uicon");
				if(voicemsgjson.has("uiconlocal"))
					msg.uiconlocal=voicemsgjson.getString("uiconlocal");
				if(voicemsgjson.has("usignature"))
					msg.usignature=voicemsgjson.getString("usignature");
				// optBoolean returns false for a value it cannot read as a boolean, where getInt
				// and getString in the lines above would throw into the inner catch.
				if(voicemsgjson.has("morelength"))
					msg.morelength=voicemsgjson.optBoolean("morelength");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return msg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 依次把各个属性包装进jsonobject,然后转换成String返回 
	 * @return 返回消息体json字符串，不是聊天发往网络的那种消息格式
	 */
	public String createJson(){
		// Writes the keys creatFromDB reads back, plus msgid, msgtype, uid, sessionid and
		// settingid, which creatFromDB takes from its parameters instead. org.json drops a key
		// when put is given null, so null fields are left out and keep their defaults when read
		// back.
		try {
			JSONObject voicemsgjson=new JSONObject();
			voicemsgjson.put("msgid", msgid);
			voicemsgjson.put("sendstatus", sendstatus);
			voicemsgjson.put("msgtype", msgtype);
			voicemsgjson.put("uid", uid);
			voicemsgjson.put("uname", uname);
			voicemsgjson.put("uicon", uicon);
			voicemsgjson.put("uiconlocal", uiconlocal);
			voicemsgjson.put("usignature", usignature);
			voicemsgjson.put("textmsg", textmsg);
			voicemsgjson.put("sessionid", sessionid);
			voicemsgjson.put("settingid", settingid);
			voicemsgjson.put("settingname", settingname);
			voicemsgjson.put("settingicon", settingicon);
			voicemsgjson.put("voicename", voicename);
			voicemsgjson.put("voicetype", voicetype);
			voicemsgjson.put("voiceurl", voiceurl);
			voicemsgjson.put("voicemp3", voicemp3);
			voicemsgjson.put("voicelocal", voicelocal);
			voicemsgjson.put("voicelength", voicelength);
			voicemsgjson.put("filesize", filesize);
			voicemsgjson.put("morelength", morelength);
			// The full body, including local paths and URLs, is written to the logic log before it
			// is returned.
			NtLog.i_logic("语音消息   msg = "+voicemsgjson.toString());
			return voicemsgjson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
