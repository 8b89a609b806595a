/*
 * Routes one chat's messages between the app, the local store and the server. Sent messages enter
 * through sendMessage, are stored and shown at once with sendstatus 0, and are published right
 * away or parked in _waitlist. The server's ACK later sets their final sendstatus through
 * onSendMessageACK, and received messages enter through receiveMessage. Every path ends in
 * storeAndShow, which writes to the database and replaces or appends the entry in _msglist by
 * msgid. run(), called repeatedly on the session's timer, reloads history on entering the window
 * and drains _waitlist once connected.
 */
package cn.xiaoneng.chatsession;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.TChatCommandString;
import cn.xiaoneng.coreapi.ChatBaseUser;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.XNCoreUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A chat's messages: each sent or received one is stored and shown to the app (with the list of
 * the chat's messages), and sent ones are published once the session is logged in. Runs on the
 * session's timer.
 */
public class MessageRouter implements Runnable {
	private ChatSession _chatsession = null;
	private List<BaseMessage> _msglist = new ArrayList<BaseMessage>();		// 本会话的消息
	private List<BaseMessage> _waitlist = new ArrayList<BaseMessage>();	// 登录前发送，等待登录
	/**
	 * Static, so every router in the process shares it and msgids made here never repeat, even
	 * across chats.
	 */
	private static long _lastmsgid = 0;

	public MessageRouter(ChatSession chatsession) {
		_chatsession = chatsession;
	}

	/**
	 * Completes the message as the visitor's, stores and shows it with sendstatus 0, and publishes
	 * it now when logged in, else at the first run() that finds the session logged in. Sending
	 * starts the idle countdown of ChatSession.run().
	 */
	public void sendMessage(BaseMessage bmsg) {
		try {
			_chatsession.makeupBaseMessage(bmsg);
			// A msgid the caller already set is kept, so resending a message replaces its old
			// entry in storeAndShow instead of adding a second one.
			if (bmsg.msgid == null || bmsg.msgid.trim().length() == 0) {
				bmsg.msgid = makeMsgid();
			}
			// Device clock shifted by the server time correction, so the time lines up with times
			// the server gives.
			bmsg.msgtime = GlobalParam.getInstance()._servertimecorrect + System.currentTimeMillis();
			bmsg.sendstatus = 0;
			_chatsession._sendMessageTimeStamp = System.currentTimeMillis();
			// Stored and shown before any network step, so the message appears even when
			// publishing fails or waits.
			storeAndShow(bmsg);
			if (_chatsession.isConnected()) {
				publish(bmsg);
			} else {
				_waitlist.add(bmsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The server took (or refused) the message msgid: its sendstatus becomes 1 (or 2), is stored
	 * and shown again.
	 */
	public void onSendMessageACK(boolean success, String msgid, String msgtype, String msgsubtype) {
		try {
			NtLog.i_logic("ACK msgid=" + msgid, "type=" + msgtype, "subtype=" + msgsubtype, "success=" + success);
			for (BaseMessage bmsg : _msglist) {
				// Only the in-memory list is searched, so an ACK for a message not in _msglist
				// changes nothing. A null msgid throws here and is caught below.
				if (msgid.equals(bmsg.msgid)) {
					bmsg.sendstatus = success ? 1 : 2;
					storeAndShow(bmsg);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A message from the server: stored and shown with sendstatus 1, under a new msgid when it
	 * has none.
	 */
	public void receiveMessage(BaseMessage bmsg) {
		try {
			if (bmsg.settingid == null) {
				// A message without a settingid is filed under this chat's.
				bmsg.settingid = _chatsession.getSettingid();
			}
			if (bmsg.msgid == null || bmsg.msgid.trim().length() == 0) {
				bmsg.msgid = makeMsgid();
			}
			bmsg.sendstatus = 1;
			storeAndShow(bmsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The current agent's name and icon, kept for the chat list and in the chat session info.
	 */
	public void updateUserInfoToDB(ChatBaseUser user) {
		try {
			// Only the agent this chat is currently with is recorded. Visitors and other agents
			// are ignored.
			if (user == null || !XNCoreUtils.isKFID(user.uid) || !user.uid.equals(_chatsession.getKfuid()))
				return;
			_chatsession._currentkfuname = user.uname;
			_chatsession._currentkficon = user.usericon;
			JSONObject chatinfo = new JSONObject();
			chatinfo.put("settingid", _chatsession.getSettingid());
			chatinfo.put("kfuid", user.uid);
			chatinfo.put("kfname", user.uname);
			chatinfo.put("kficon", user.usericon);
			GlobalParam.getInstance().readOrWriteDb.addChatSessionInfo(_chatsession.getSettingid(), chatinfo.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On entering the chat window the stored messages are shown again; once logged in, waiting
	 * messages are published.
	 */
	public void run() {
		try {
			if (_chatsession.justComingInChatWindow) {
				_chatsession.justComingInChatWindow = false;
				List<BaseMessage> history = GlobalParam.getInstance().readOrWriteDb.selectMsg(_chatsession.getSettingid());
				// The stored history replaces the in-memory list wholesale. A null result keeps
				// the current list.
				if (history != null) {
					_msglist = history;
				}
				_chatsession.notifyChatMessage2UI(_msglist, null, 0);
			}
			if (_chatsession.isConnected() && _waitlist.size() > 0) {
				// The list is swapped for a fresh one before publishing. Anything added to
				// _waitlist during the loop goes to the new list and is sent at a later run, not
				// in this iteration.
				List<BaseMessage> waiting = _waitlist;
				_waitlist = new ArrayList<BaseMessage>();
				for (BaseMessage bmsg : waiting) {
					// publish drops a message whose XML cannot be built. It is not put back into
					// _waitlist.
					publish(bmsg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void publish(BaseMessage bmsg) {
		String msgxml = TChatCommandString.getMsgXml(GlobalParam.getInstance()._appContext, bmsg);
		if (msgxml == null)
			return;
		String command = TChatCommandString.command_remoteSendMessage(GlobalParam.getInstance()._uid,
				_chatsession.getChatScene().clientid, _chatsession.getSessionId(), msgxml, 0);
		_chatsession.publishVisitorMSGWithACK(command);
	}

	private void storeAndShow(BaseMessage bmsg) {
		GlobalParam.getInstance().readOrWriteDb.addMsg(bmsg, _chatsession.getSettingid(), false);
		// Searches backwards from the newest entry. The first match by msgid is replaced in place,
		// keeping the message's position in the list.
		int index = _msglist.size() - 1;
		while (index >= 0 && !bmsg.msgid.equals(_msglist.get(index).msgid))
			index--;
		if (index >= 0) {
			_msglist.set(index, bmsg);
		} else {
			_msglist.add(bmsg);
		}
		_chatsession.notifyChatMessage2UI(_msglist, bmsg, bmsg.sendstatus);
	}

	private static synchronized String makeMsgid() {
		long msgid = System.currentTimeMillis();
		// Time in ms that never repeats or goes back. Two calls in the same millisecond 1000 give
		// 1000 and then 1001, and a clock set back keeps counting up from the last id.
		_lastmsgid = msgid > _lastmsgid ? msgid : _lastmsgid + 1;
		return String.valueOf(_lastmsgid);
	}
}
