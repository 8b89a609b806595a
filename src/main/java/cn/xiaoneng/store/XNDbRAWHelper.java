/*
 * Stores and reads chat data in SQLite through the shared DatabaseManager, which the constructor
 * initializes with the given open helper and which the data methods then ask for a readable or
 * writable database. Messages are serialized to a JSON string per type and written as rows of
 * msgid, uid, settingid, sessionid, msgjson and msgtime into the table GlobalParam picks.
 * selectMsg turns those rows back into typed messages by the type read from the JSON, and
 * selectSettingList builds session summaries from them. The chatSessionsInfo table holds raw JSON
 * per settingid and basicInfo holds one JSON string. Inside the query and update methods,
 * exceptions are caught and printed, so callers see null, false, an empty list or no change.
 */
package cn.xiaoneng.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatRichTextMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatmsg.ChatVideoMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.db.DatabaseManager;
import cn.xiaoneng.db.DatabaseOpenHelper;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNSPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XNDbRAWHelper {

	public XNDbRAWHelper(DatabaseOpenHelper dbHelper){
		DatabaseManager.initializeInstance(dbHelper);
	}
	
	public void destoryDbConnection(){
		DatabaseManager.getInstance().closeDatabase();
	}

	private boolean _isxpushmsg = false;

	/**
	 * For push messages, replaces the full message JSON with a smaller object holding only
	 * textmsg, settingid, uname and uicon. The original string is kept when the flag is false,
	 * when the built string is empty, or when building the object throws.
	 */
	private String createXpushMsg(boolean isxpushmsg, String msgjsonstr, BaseMessage bmsg) {
		String msg =null;
		if(isxpushmsg){

			try {
				JSONObject textmsgjson = new JSONObject();
				textmsgjson.put("textmsg", bmsg.textmsg);
				textmsgjson.put("settingid", bmsg.settingid);
				textmsgjson.put("uname", bmsg.uname);
				textmsgjson.put("uicon", bmsg.uicon);
				msg =  textmsgjson.toString();
				if (TextUtils.isEmpty(msg)){
					msg = msgjsonstr;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg = msgjsonstr;
			}
			msgjsonstr = msg;
		}
		return msgjsonstr;
	}
	/**
	 * Serializes the message by type, then either inserts it as a new row or, when its msgid is
	 * already in the visitor's table, overwrites only the msgjson column. A null message, a type
	 * other than 1, 2, 4, 6, 7 or 8, or a blank JSON string writes nothing.
	 */
	public void addMsg(BaseMessage message, String visitorid, boolean isxpushmsg) {
		SQLiteDatabase writableDatabase = null;
		try {
			if (message == null) {
				return;
			}

			_isxpushmsg = isxpushmsg;
			String msgjsonstr = null;
			Object[] messageobj = null;
			//创建消息内容的json 字符串
			switch (message.msgtype) {
				case 1:
					msgjsonstr = ((ChatTextMsg) message).createJson();
					msgjsonstr = createXpushMsg(isxpushmsg, msgjsonstr,  message);
					NtLog.i_ui(new String[]{"未读消息，从数据库中读取到的消息=msgjsonstr===="+msgjsonstr+",message.uid="+message.uid});
					// The values follow the same order as the column list of the insert statements
					// below.
					messageobj = new Object[]{
							message.msgid,
							message.uid,
							message.settingid,
							message.sessionid,
							msgjsonstr,
							message.msgtime};
					break;
				case 2:
					msgjsonstr = ((ChatPictureMsg) message).createJson();
					msgjsonstr = createXpushMsg(isxpushmsg, msgjsonstr,  message);
					messageobj = new Object[]{
							message.msgid,
							message.uid,
							message.settingid,
							message.sessionid,
							msgjsonstr,
							message.msgtime};

					break;
				case 6:
					msgjsonstr = ((ChatVoiceMsg) message).createJson();
					msgjsonstr = createXpushMsg(isxpushmsg, msgjsonstr,  message);
					messageobj = new Object[]{
							message.msgid,
							message.uid,
							message.settingid,
							message.sessionid,
							msgjsonstr,
							message.msgtime};
					break;
				case 4:
					// File messages skip createXpushMsg, so their full JSON is stored even when
					// isxpushmsg is true.
					msgjsonstr = ((ChatFileMsg) message).createJson();
					messageobj = new Object[]{
							message.msgid,
							message.uid,
							message.settingid,
							message.sessionid,
							msgjsonstr,
							message.msgtime};
					break;
				case 7:
					msgjsonstr = ((ChatRichTextMsg) message).createJson();
					msgjsonstr = createXpushMsg(isxpushmsg, msgjsonstr,  message);
					messageobj = new Object[]{
							message.msgid,
							message.uid,
							message.settingid,
							message.sessionid,
							msgjsonstr,
							message.msgtime};
					break;
				case 8:
					msgjsonstr = ((ChatVideoMsg) message).createJson();
					msgjsonstr = createXpushMsg(isxpushmsg, msgjsonstr,  message);
					messageobj = new Object[]{
							message.msgid,
							message.uid,
							message.settingid,
							message.sessionid,
							msgjsonstr,
							message.msgtime};
					break;
			}
			if (messageobj == null || msgjsonstr == null ||
					msgjsonstr.trim().length() == 0) {
				return;
			}
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			String tablename = GlobalParam.getInstance().getTableName(visitorid);

			//保存此xpush 消息
			if (isxpushmsg && checkNewMsg(message.msgid, tablename)){
				NtLog.i_ui(new String[]{"存入数据的xpush消息的时间=="+message.msgtime+",内容="+msgjsonstr+",message.msgid="+message.msgid});
				writableDatabase.execSQL("insert into " + tablename
								+ "(msgid,uid,settingid,sessionid,msgjson,msgtime)values(?,?,?,?,?,?)",
						messageobj);
			}
			//写入消息记录到数据库
			if (checkNewMsg(message.msgid, tablename)) {
				writableDatabase.execSQL("insert into " + tablename
								+ "(msgid,uid,settingid,sessionid,msgjson,msgtime)values(?,?,?,?,?,?)",
						messageobj);
			} else {
				ContentValues values = new ContentValues();
				values.put("msgjson", msgjsonstr);
				writableDatabase.update(tablename, values, "msgid=?", new String[]{message.msgid});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored messages in ascending msgtime then msgid order, or null when there are
	 * none or anything throws. When the table is "listMsg", only rows of this settingid are read;
	 * any other table is read whole.
	 */
	public List<BaseMessage> selectMsg(String settingid) {
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try {
			List<BaseMessage> msglist = new ArrayList<BaseMessage>();
			readableDatabase = DatabaseManager.getInstance().readableDatabase();
			String tablename = GlobalParam.getInstance().getTableName(settingid);
			if (tablename.equals("listMsg")) {
				cursor = readableDatabase.rawQuery("select * from listMsg where settingid=? order by msgtime,msgid asc", new String[]{settingid});
			} else {
				cursor = readableDatabase.rawQuery("select * from " + tablename + " order by msgtime,msgid asc",null);
			}

			if (cursor == null || cursor.getCount() <= 0) {
				if(cursor!=null){
					cursor.close();
				}
				return null;
			}
			String _msgid;
			while (cursor.moveToNext()) {
				_msgid = cursor.getString(cursor.getColumnIndex("msgid"));
				// Rows without a msgid are skipped rather than turned into messages.
				if (TextUtils.isEmpty(_msgid)) {
					continue;
				}
				String _msgjson;
				String _uid = cursor.getString(cursor.getColumnIndex("uid"));
				String _settingid = cursor.getString(cursor.getColumnIndex("settingid"));
				String _sessionid = cursor.getString(cursor.getColumnIndex("sessionid"));
				_msgjson = cursor.getString(cursor.getColumnIndex("msgjson"));
				// msgtime is read as text and parsed; a value that is not a long throws, and the
				// whole call returns null instead of a partial list.
				long _msgtime = Long.parseLong(cursor.getString(cursor.getColumnIndex("msgtime")));

				// The type comes from the stored JSON, not from a column; types without a case
				// below are dropped.
				int _msgtype = BaseMessage.getMsgTypeFromJson(_msgjson);
				switch (_msgtype) {
					case 1:
						ChatTextMsg chatTextMsg = ChatTextMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
						msglist.add(chatTextMsg);
						break;
					case 2:
						ChatPictureMsg chatPictureMsg = ChatPictureMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
						msglist.add(chatPictureMsg);
						break;
					case 6:
						ChatVoiceMsg chatVoiceMsg = ChatVoiceMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
						msglist.add(chatVoiceMsg);
						break;
					case 4:
						ChatFileMsg chatFileMsg = ChatFileMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
						msglist.add(chatFileMsg);
						break;
					case 7:
						ChatRichTextMsg chatRichTextMsg = ChatRichTextMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
						msglist.add(chatRichTextMsg);
						break;
					case 8:
						ChatVideoMsg chatVideoMsg = ChatVideoMsg.creatFromDB(_msgid, _uid, _settingid, _sessionid, _msgjson, _msgtime);
						msglist.add(chatVideoMsg);
						break;
				}
			}
			cursor.close();

			return msglist;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Never returns null: the result is empty when there are no rows or on error. Each id comes
	 * once; from any table other than "listMsg" they come newest first.
	 */
	public List<String> selectSettinglist() {
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		List<String> settinglist = new ArrayList<String>();
		try {
			readableDatabase = DatabaseManager.getInstance().readableDatabase();
			String tablename = GlobalParam.getInstance().getTableName(null);

			if (tablename.equals("listMsg")) {
				cursor = readableDatabase.rawQuery("select distinct settingid from listMsg", null);
			} else {
				// Grouping yields one row per settingid, ranked by the latest msgtime within that
				// id.
				cursor = readableDatabase.rawQuery("select settingid from "+tablename+" group by settingid order by max(msgtime) desc",null);
			}

			if (cursor == null || cursor.getCount() <= 0) {
				if(cursor!=null){
					cursor.close();
				}
				return settinglist;
			}

			String settingid;
			while (cursor.moveToNext()) {
				settingid = cursor.getString(cursor.getColumnIndex("settingid"));
				settinglist.add(settingid);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return settinglist;
	}

	/**
	 * Builds one summary map per settingid from its latest message, holding settingid, isSelfMsg,
	 * textmsg, uname, uicon and msgtime, with the list sorted newest first. Returns an empty list
	 * when there are no ids. Returns null when any id has no rows or anything throws, discarding
	 * the entries already built.
	 */
	public List<Map<String, Object>> selectSettingList() {
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try {
			List<Map<String, Object>> settinginfolist = new ArrayList<Map<String, Object>>();
			Map<String, Object> mapitem = null;
			readableDatabase = DatabaseManager.getInstance().readableDatabase();
			String tablename = GlobalParam.getInstance().getTableName(null);

			List<String> settinglist = selectSettinglist();
			for (String settingid : settinglist) {
				mapitem = new HashMap<String, Object>();

				if (tablename.equals("listMsg")) {
					cursor = readableDatabase.rawQuery("select * from listMsg where settingid=? order by msgtime", new String[]{settingid});
				} else {
					cursor = readableDatabase.rawQuery("select * from "+ tablename +" where settingid=? order by msgtime,msgid asc", new String[]{settingid});
				}

				if (cursor != null && cursor.getCount() > 0) {
					// 只读取最后一条消息
					cursor.moveToLast();
					// moveToLast then moveToPrevious leaves the cursor one row before the last, so
					// the loop's moveToNext visits only the last row. With a single row the
					// position goes 0, then -1 (before first), then back to 0, and that row is
					// read.
					cursor.moveToPrevious();
					String _msgjson, _textmsg, _uname, _uicon;
					String _uid, _settingid;
					int msgtype;
					long _msgtime = 0;
					while (cursor.moveToNext()) {
						_msgjson = cursor.getString(cursor.getColumnIndex("msgjson"));
						_uid = cursor.getString(cursor.getColumnIndex("uid"));
						_settingid = cursor.getString(cursor.getColumnIndex("settingid"));
						_msgtime = Long.parseLong(cursor.getString(cursor.getColumnIndex("msgtime")));

						_textmsg = BaseMessage.getMsgInfoFromJson(_msgjson, "textmsg");
						_uname = BaseMessage.getMsgInfoFromJson(_msgjson, "uname");
						_uicon = BaseMessage.getMsgInfoFromJson(_msgjson, "uicon");
						msgtype = BaseMessage.getMsgInfoFromJson2(_msgjson, "msgtype");

						// Picture, voice and video messages get a fixed placeholder text instead
						// of their textmsg.
						if (msgtype == 2) {
							_textmsg = "[图片消息]";
						}
						if (msgtype == 6) {
							_textmsg = "[语音消息]";
						}
						if (msgtype == 8) {
							_textmsg = "[视频消息]";
						}
						mapitem.put("settingid", _settingid);
						boolean isSelfMsg = true;

						String request_kefuname = "";
						String request_kefuicon = "";
						// When no session exists for this settingid, the name and icon fallbacks
						// stay empty strings.
						if (XNChatSDK.getInstance().findChatSessionBySettingid(_settingid)!=null) {
							request_kefuname = XNChatSDK.getInstance().findChatSessionBySettingid(_settingid)._currentkfuname;
							request_kefuicon = XNChatSDK.getInstance().findChatSessionBySettingid(_settingid)._currentkficon;
						}

						NtLog.i_ui(new String[]{"未读消息，从数据库中读取到的消息===="+_textmsg+",_msgjson="+_msgjson+",_settingid="+_settingid+",settingid="+settingid+",_uid="+_uid+",_uicon="+_uicon+",_uname="+_uname});
						XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, _settingid);

						// A uid that isKFID rejects counts as the user's own message. In that
						// case, if the session's _currentkfuname and _currentkficon are both
						// non-empty, they are saved in the preferences named by this settingid
						// under "kfname" and "uicon".
						if (!XNCoreUtils.isKFID(_uid)) {
							isSelfMsg = true;
							if(!TextUtils.isEmpty(request_kefuname)&&!TextUtils.isEmpty(request_kefuicon)){
								_uname = request_kefuname;
								_uicon = request_kefuicon;

								sp.putValue("kfname", _uname);
								sp.putValue("uicon", _uicon);
							}

						}else{
							isSelfMsg = false;
							if(TextUtils.isEmpty(_uname)){
								_uname =request_kefuname;
							}

							if(TextUtils.isEmpty(_uicon )){
								_uicon = request_kefuicon;
							}
						}
						NtLog.i_ui(new String[]{"未读消息，从数据库中读取到的消息===uicon="+_uicon+",_uname="+_uname+",request_kefuname="+request_kefuname+",request_kefuicon="+request_kefuicon});
						mapitem.put("isSelfMsg", isSelfMsg);
						mapitem.put("textmsg", _textmsg);
						// uname and uicon are read from those preferences, with the session values
						// as defaults, so a name saved for an earlier message is reused when the
						// session has none.
						mapitem.put("uname", sp.getValue("kfname", request_kefuname));
						mapitem.put("msgtime", _msgtime);
						mapitem.put("uicon", sp.getValue("uicon", request_kefuicon));

					}
					// 按消息时间从新到旧插入
					boolean islast = true;
					// Keeps the list newest first: the entry goes before the first one with a
					// smaller msgtime, otherwise at the end. For example, times [300, 100] plus a
					// new 200 give [300, 200, 100], and a tie with 300 lands after the existing
					// 300.
					int size = settinginfolist.size();
					for (int i = 0; i < size; i++) {
						if ((long) settinginfolist.get(i).get("msgtime") < _msgtime) {
							islast = false;
							settinginfolist.add(i, mapitem);
							break;
						}
					}
					if (islast) {
						settinginfolist.add(mapitem);
					}
					cursor.close();
				} else {
					if(cursor!=null){
						cursor.close();
					}
					return null;
				}

			}
			return settinginfolist;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}


	/**
	 * Always deletes from "listMsg", whatever table getTableName would return.
	 */
	public void deleteSettingListItem(String settingid) {
		SQLiteDatabase writableDatabase = null;
		try {
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			writableDatabase.delete("listMsg", "settingid=?", new String[]{settingid});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when no row in the table has this msgid, and false when one exists or the query
	 * throws.
	 */
	public boolean checkNewMsg(String msgid, String tablename) {
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try {
			readableDatabase = DatabaseManager.getInstance().readableDatabase();
			cursor = readableDatabase.rawQuery("select * from "+tablename+" where msgid=?", new String[]{msgid});

			if (cursor == null || cursor.getCount() <= 0) {
				if(cursor!=null){
					cursor.close();
				}
				return true;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Updates the row of this settingid if one exists, otherwise inserts one. Blank info is
	 * ignored, and that check runs after the writable database has been obtained.
	 */
	public void addChatSessionInfo(String settingid, String chatSessionInfo) {
		SQLiteDatabase writableDatabase = null;
		try {
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			if (chatSessionInfo == null || chatSessionInfo.trim().length() == 0) {
				return;
			}

			if (checkChatSessionExist(settingid)) {
				ContentValues values = new ContentValues();
				values.put("chatinfojson", chatSessionInfo);
				writableDatabase.update("chatSessionsInfo", values, "settingid=?", new String[]{settingid});
			} else {
				writableDatabase.execSQL("insert into chatSessionsInfo(settingid,chatinfojson)values(?,?)",
						new Object[]{settingid,
								chatSessionInfo});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Returns false on an error as well as when no row matches.
	 */
	public boolean checkChatSessionExist(String settingid) {
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try {
			readableDatabase = DatabaseManager.getInstance().readableDatabase();
			cursor = readableDatabase.rawQuery("select * from chatSessionsInfo where settingid=?", new String[]{settingid});
			if (cursor == null || cursor.getCount() <= 0) {
				if(cursor!=null){
					cursor.close();
				}
				return false;
			}
			cursor.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * Maps each settingid to its stored JSON, or returns null rather than an empty map when the
	 * table is empty or the query throws. If a settingid appears in several rows, the last row
	 * read wins.
	 */
	public Map<String,String> selectChatSessionsInfo() {
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try {
			Map<String,String> chatsessions =new HashMap<String,String>();
			readableDatabase = DatabaseManager.getInstance().readableDatabase();
			cursor = readableDatabase.rawQuery("select * from chatSessionsInfo", null);

			if (cursor == null || cursor.getCount() <= 0) {
				if(cursor!=null){
					cursor.close();
				}
				return null;
			}

			String settingid,chatinfojson;
			while (cursor.moveToNext()) {
				settingid = cursor.getString(cursor.getColumnIndex("settingid"));
				chatinfojson = cursor.getString(cursor.getColumnIndex("chatinfojson"));
				chatsessions.put(settingid,chatinfojson);
			}
			cursor.close();

			return chatsessions;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Keeps basicInfo at one row as long as it is written only here: the update has no where
	 * clause, so it rewrites every row, and the insert runs only when the table is empty.
	 */
	public void addBasicInfo(String basicinfojson) {
		SQLiteDatabase writableDatabase = null;
		try {
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			if (basicinfojson == null || basicinfojson.trim().length() == 0) {

				return;
			}

			if (checkBasicInfoExist()) {
				ContentValues values = new ContentValues();
				values.put("basicinfojson", basicinfojson);
				writableDatabase.update("basicInfo", values, null, null);
			} else {
				writableDatabase.execSQL("insert into basicInfo(basicinfojson)values(?)",
						new Object[]{basicinfojson});
			}
			// Closes the database after a successful write; the return on blank input and the
			// exception path do not reach this call.
			DatabaseManager.getInstance().closeDatabase();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean checkBasicInfoExist() {
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try {
			readableDatabase = DatabaseManager.getInstance().readableDatabase();
			cursor = readableDatabase.rawQuery("select * from basicInfo", null);
			if (cursor == null || cursor.getCount() <= 0) {
				if(cursor!=null){
					cursor.close();
				}
				return false;
			}
			cursor.close();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Returns the basicinfojson of the first row read, or null when the table is empty or the
	 * query throws.
	 */
	public String selectBasicInfo() {
		Cursor cursor = null;
		SQLiteDatabase readableDatabase = null;
		try {
			readableDatabase = DatabaseManager.getInstance().readableDatabase();
			cursor = readableDatabase.rawQuery("select * from basicInfo", null);

			if (cursor == null || cursor.getCount() <= 0) {
				if(cursor!=null){
					cursor.close();
				}
				return null;
			}

			while (cursor.moveToNext()) {
				String basicinfojson =cursor.getString(cursor.getColumnIndex("basicinfojson"));
				cursor.close();
				return basicinfojson;
			}
			cursor.close();

			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Removes every row of chatSessionsInfo; deleteChatSessionInfo below removes only the rows of
	 * one settingid.
	 */
	public void deleteChatSessionInfos() {
		SQLiteDatabase writableDatabase = null;
		try {
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			writableDatabase.delete("chatSessionsInfo", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteChatSessionInfo(String settingid) {
		SQLiteDatabase writableDatabase = null;
		try {
			writableDatabase = DatabaseManager.getInstance().writableDatabase();
			writableDatabase.delete("chatSessionsInfo", "settingid=?", new String[]{settingid});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
