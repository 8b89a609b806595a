/*
 * The front end of the chat core, created lazily as a single instance. initSDK passes its
 * arguments to GlobalParam and records whether it succeeded. login keeps the listener that every
 * ChatSession created later receives. startChat creates or reuses the ChatSession for a settingid,
 * keeps it in _chatSessions and makes it current, and sendTextMessage always goes to that current
 * session. Statistics and goods-info requests go through XNHttpUitls and come back as Handler
 * messages on the main looper, where what 10 is treated as success.
 */
package cn.xiaoneng.chatcore;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatsession.ChatSession;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.coreutils.XNHttpUitls;
import cn.xiaoneng.utils.NtLog;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK核心层: initialise (initSDK), log a visitor in (login), then start chats (startChat), one
 * ChatSession per settingid; the last one started is the current chat.
 */
public class XNSDKCore {
	private static XNSDKCore _xnSDKCore = null;

	/**
	 * Created on the first call and kept for the life of the process; every later call returns the
	 * same object.
	 */
	public static XNSDKCore getInstance() {
		if (_xnSDKCore == null) {
			_xnSDKCore = new XNSDKCore();
		}
		return _xnSDKCore;
	}

	private XNSDKCoreListener _listener = null;
	private Map<String, ChatSession> _chatSessions = new HashMap<String, ChatSession>();
	private ChatSession _currentChatSession = null;

	private Handler _statisticHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// the statistics log is sent; it is sent again only for a new trail session
			if (msg.what == 10) {
				// "0" becomes the log parameter of the next statistics URL that
				// sendStatisticalData builds.
				GlobalParam.getInstance()._log = "0";
			}
		}
	};

	/**
	 * @param model 0 in an app's chat window, 1 app side (no agent request, the settingid is the
	 *            target)
	 * @param servertype 0 online, 1 RD, 2 test: which flashserver of the SDK settings is asked
	 * @return 0, 201 blank siteid, 202 blank sdkkey, 203 failure
	 */
	public int initSDK(Context context, String siteid, String sdkkey, int model, int servertype) {
		// The application context is kept rather than the one passed in, so passing an Activity
		// does not tie the SDK to that Activity's lifetime.
		GlobalParam.getInstance()._appContext = context.getApplicationContext();
		int result = GlobalParam.getInstance().initParams(siteid, sdkkey, model, servertype);
		// This flag gates startChat. Only result 0 sets it, and a later failed initSDK clears it
		// again.
		GlobalParam.getInstance()._initSDK = result == 0;
		return result;
	}

	/**
	 * Logs the visitor in and keeps listener for every chat started after. A blank uid takes the
	 * one last used on this site, else the machine id.
	 * @return 0, 401 bad uid, 402 bad name, 403 level out of 0..5, 404 failure
	 */
	public int login(String uid, String uname, int userlevel, XNSDKCoreListener listener, String rank, String... tags) {
		// The listener is stored before loginParams runs, so it is kept even when login fails.
		// Only sessions created after this call receive it; sessions that already exist keep their
		// own.
		_listener = listener;
		return GlobalParam.getInstance().loginParams(uid, uname, userlevel, listener, rank, tags);
	}

	/**
	 * Starts the chat of settingid, or starts the known one again, and makes it current. In model
	 * 1 its messages get their own table. chatparams gives the agent asked for (kfuid, kfname)
	 * and a message to send once logged in (sendMsg). Null before a successful initSDK.
	 */
	public ChatSession startChat(String settingid, String settingname, ChatParamsBody chatparams) {
		try {
			if (!GlobalParam.getInstance()._initSDK)
				return null;
			ChatSession chatsession = _chatSessions.get(settingid);
			if (chatsession == null) {
				// In model 1 the per-setting table is prepared only when the session is first
				// created, not when a known chat is started again.
				if (GlobalParam.getInstance()._model == 1) {
					GlobalParam.getInstance().initCurrentUsersDB(settingid);
				}
				// chatparams is read only here. Starting a known settingid again ignores new
				// chatparams, and a null chatparams for a new settingid throws and makes startChat
				// return null.
				chatsession = new ChatSession(this, false, null, _listener, settingid, settingname, chatparams.kfuid,
						chatparams.kfname, chatparams.sendMsg);
				_chatSessions.put(settingid, chatsession);
			}
			_currentChatSession = chatsession;
			// Both new and reused sessions are asked to request again, so calling startChat twice
			// for one settingid restarts that chat's requests.
			chatsession.startToRequest(0);
			return chatsession;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ChatSession findChatSessionBySettingid(String settingid) {
		return _chatSessions.get(settingid);
	}

	/**
	 * Sends a text to the current chat.
	 */
	public void sendTextMessage(TextMessageBody textbody) {
		try {
			// With no chat started yet, or a null body, the text is dropped without notice.
			if (_currentChatSession == null || textbody == null)
				return;
			// Only the text and its style fields are copied into the ChatTextMsg that the session
			// sends.
			ChatTextMsg textmsg = new ChatTextMsg();
			textmsg.textmsg = textbody.textmsg;
			textmsg.fontsize = textbody.fontsize;
			textmsg.color = textbody.color;
			textmsg.italic = textbody.italic;
			textmsg.bold = textbody.bold;
			textmsg.underline = textbody.underline;
			_currentChatSession.sendMessage(textmsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports an event code to the statistics (trail) server of the server list.
	 */
	public void sendStatisticalData(int code) {
		try {
			GlobalParam gp = GlobalParam.getInstance();
			if (gp._initServers == null || gp._initServers._trailserver == null)
				return;
			// Every value is appended as is. log carries the current _log, which _statisticHandler
			// resets after a successful send.
			String url = gp._initServers._trailserver + "/statistic.php?siteid=" + gp._siteid + "&uid=" + gp._uid + "&tid="
					+ gp.getTrailSessionid() + "&code=" + code + "&log=" + gp._log + "&version=" + gp._version;
			NtLog.i_logic("statistics url=" + url);
			XNHttpUitls.getInstance().doGet(url, _statisticHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches goods info (the URL of SystemMessageBody.createProductURLByID) for the chat of
	 * settingid and hands it to the listener's onGotGoodsInfo. On failure the chat's timer asks
	 * again (isretry true) three times. usecache hands on what this URL gave before, if anything.
	 */
	public void getGoodsInfo(String settingid, final String goodsurl, boolean isretry, boolean usecache) {
		try {
			final ChatSession chatsession = findChatSessionBySettingid(settingid);
			if (chatsession == null || goodsurl == null)
				return;
			// goodsid is the itemid query parameter, for example "42" for a URL ending in
			// ?itemid=42, and null when the URL has none.
			final String goodsid = Uri.parse(goodsurl).getQueryParameter("itemid");
			// A fresh call resets the retry count, while retries keep it so the chat's timer can
			// stop after three.
			if (!isretry) {
				chatsession._toGetGoodsInfoTimes = 0;
			}
			// The cache is used only for the same URL with an answer already kept. That answer
			// goes to the listener at once, with no request made.
			if (usecache && goodsurl.equals(chatsession._goodsShowUrl) && chatsession._goodsinfojson != null) {
				chatsession.getChatSessionListener().onGotGoodsInfo(goodsid, chatsession._goodsinfojson);
				return;
			}
			chatsession._goodsShowUrl = goodsurl;
			// Cleared before the request, so a failed fetch leaves no stale answer for the cache
			// check above to hand on.
			chatsession._goodsinfojson = null;
			XNHttpUitls.getInstance().doGet(goodsurl, new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					// Any result other than 10 sets _toGetAgain, which the chat's timer uses to
					// ask again.
					if (msg.what != 10) {
						chatsession._toGetAgain = true;
						return;
					}
					chatsession._toGetAgain = false;
					chatsession._goodsinfojson = msg.obj.toString();
					if (chatsession.getChatSessionListener() != null) {
						chatsession.getChatSessionListener().onGotGoodsInfo(goodsid, chatsession._goodsinfojson);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
