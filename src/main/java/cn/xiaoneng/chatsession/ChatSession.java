/*
 * Runs one chat connection for a setting id as a state machine that OneTimer polls every
 * TIMERINTERVAL once startToRequest has been called. Each run() tick moves _status onward from
 * CS_INIT: it fetches server addresses (from cache, a saved copy or HTTP), then in model 0
 * requests an agent over HTTP, then opens an app connection and logs in to the chat room. HTTP
 * replies come back on serverhandler and kefuhandler, connection state on onConnectStatus, and
 * server pushes on onPublish/onPublishACK, which parse users, scenes and messages into _chatUsers,
 * _chatScene and the MessageRouter. Most state changes go through updateStatus, which derives a UI
 * status code and passes it to the listener only when it changes. Timeouts in run() send failed
 * states back to earlier ones, while sleepThisChat, resetThisTchat and the destroy methods tear
 * the connection down.
 */
package cn.xiaoneng.chatsession;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.xiaoneng.api.APPConnectionFactory;
import cn.xiaoneng.api.IAPPConnection;
import cn.xiaoneng.api.IAPPListener;
import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatcore.ServersURL;
import cn.xiaoneng.chatcore.XNSDKCore;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatRichTextMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatmsg.ChatVideoMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.chatmsg.TChatCommandString;
import cn.xiaoneng.coreapi.ChatBaseUser;
import cn.xiaoneng.coreapi.ChatKFUser;
import cn.xiaoneng.coreapi.ChatVisitUser;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.coreutils.XNHttpUitls;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.OneTimer;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNSPHelper;
import cn.xiaoneng.utils.XmlParseUtil;
import cn.xiaoneng.utils.ZipUtils;
import cn.xiaoneng.xpush.XPush;
import cn.xiaoneng.xpush.manager.XPushRight;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Implements Runnable so OneTimer can poll run(), and IAPPListener so the app connection can
 * report connect state, pushes and send acknowledgements back to this object.
 */
public class ChatSession implements Runnable, IAPPListener {
	/**
	 * Connection phases held in _status. The numbers do not follow the order of the phases
	 * (CS_REQUESTEDKEFUERROR is 14), so the code only ever tests them for equality.
	 */
	private final static int CS_INIT = 0;
	private final static int CS_GETTINGSERVER = 1;
	private final static int CS_GETSERVERFAILED = 2;
	private final static int CS_GOTSERVER = 3;
	private final static int CS_REQUESTINGKEFU = 4;
	private final static int CS_REQUESTKEFUFAILED = 5;
	private final static int CS_REQUESTEDKEFU = 6;
	private final static int CS_REQUESTEDKEFUERROR = 14;
	private final static int CS_LOGININGTCHAT = 7;
	private final static int CS_LOGINTCHATFAILED = 8;
	private final static int CS_LOGINTCHATSUCCESS = 9;

	/**
	 * Transport states, kept apart from _status in _mqtt_status and set only by onConnectStatus.
	 */
	private final static int CS_CONNECTING_MQTT = 10;
	private final static int CS_DISCONNECT_MQTT = 11;
	private final static int CS_CONNECT_MQTT_SUCCESS = 12;

	private final static int CS_ROBOT = 13;

	/**
	 * When true, updateStatus replaces whatever UI status it derived with 6.
	 */
	private boolean _isRobot = false;
	private String _settingid = null;
	private String _settingname = null;
	private String _thisSiteid = null;
	/**
	 * Agent uid taken from the last valid agent response. getTargetId, roomConnect and the queue
	 * lookup in notifyChatStaus2UI all read it.
	 */
	private String _currentkfuid = null;
	public String _currentkfuname = null;
	public String _currentkficon = null;
	/**
	 * Agent id the caller asked for. It is passed to getKefuURL, while _currentkfuid holds the one
	 * the server actually assigned.
	 */
	private String _kfuid = null;
	private String _kfuname = null;
	private XNSDKCoreListener _listener = null;
	/**
	 * Participants keyed by uid. The agent response replaces its contents, and push handlers add,
	 * merge and remove entries.
	 */
	private Map<String, ChatBaseUser> _chatUsers = null;
	private ChatScene _chatScene = null;
	private MessageRouter _msgrouter = null;
	public XNSDKCore _core;
	/**
	 * Timeout clock for the current _status. updateStatus refreshes it only when refreshtime is
	 * true, and run() stops at once if it is negative.
	 */
	private int _status = CS_INIT;
	/**
	 * Starts as disconnected, so the 30 s transport timeout in run() applies until onConnectStatus
	 * reports success.
	 */
	private int _mqtt_status = CS_DISCONNECT_MQTT;
	private long _statusTimeStamp = 0;
	/**
	 * Idle timer for sleeping the chat. While it is 0, run() never sleeps the chat and
	 * onReceiveMsg does not start it, so only code elsewhere can set it first.
	 */
	public long _sendMessageTimeStamp = 0;
	private long _keepAliveTimeStamp = 0;
	/**
	 * Set by startToRequest and on each successful login update. run() stops requesting if no
	 * login follows within NO_CHAT_VALID_TIMEOUT.
	 */
	private long _requestChatSessionTimeStamp = 0;
	public ServersURL _severUrl = null;
	private IAPPConnection _appconn = null;
	private String _chatsessionid = null;
	private OneTimer _timer = null;
	/**
	 * Server fetch attempt counter. It starts at 1, and serverhandler increments it before each
	 * delayed retry.
	 */
	private int getServerNum = 1;
	/**
	 * True only between an accepted LoginResult and the next teardown. updateUIstatus and
	 * updateStatus use it to detect a lost login.
	 */
	private boolean _LoginTchatSuccess = false;
	/**
	 * Set while the assigned agent is busy. It blocks the five-minute no-chat cutoff in run().
	 */
	private boolean _isQueuing = false;
	/**
	 * False after sleepThisChat. run() then returns right after the init notification, until
	 * startToRequest or clearThisTchat sets it back to true.
	 */
	private boolean _isWakeUp = true;
	/**
	 * Halts progress in run() and forces UI status 3 in model 0. Only startToRequest clears it.
	 */
	private boolean _isStopToRequest = false;
	public int _usertype = 0;

	/**
	 * These timing values are static, so every ChatSession shares them. updateStatus rewrites
	 * REQUEST_KEFU_RETRY_TIMEOUT for all instances.
	 */
	private static int TIMERINTERVAL = 1000;
	private static int KEEPALIVE_TIME = 1000 * 90;
	private static int MAX_LOGININGTCHAT_TIMEOUT = 1000 * 2;
	private static int GET_SERVER_RETRY_TIMEOUT = 1000 * 2;
	private static int REQUEST_KEFU_RETRY_TIMEOUT = 1000 * 2;
	private static int LOGIN_TCHAT_RETRY_TIMEOUT = 1000 * 2;
	private static int MQTT_RETRY_TIMEOUT = 1000 * 30;
	/**
	 * 1000 * 5 * 60 = 300000 ms, which is five minutes without a room login.
	 */
	private static int NO_CHAT_VALID_TIMEOUT = 1000 * 5 * 60;

	/**
	 * Counts room-login failures. The third failure sends the session back to re-request an agent
	 * and resets the count to 0.
	 */
	private int _roomConnectRetryCount = 0;
	public boolean justComingInChatWindow = false;
	/**
	 * Forces one listener status call even when nothing changed. notifyChatStaus2UI clears it
	 * after that call.
	 */
	private boolean justComingInChatWindowForStatus = false;

	public ChatKFUser chatKefuUser = null;
	public String _remark_msgid = null;
	public String _goodsShowUrl = null;
	public String _goodsinfojson = null;
	/**
	 * While true, run() counts ticks in _toGetGoodsInfoTimes and asks the core for goods info on
	 * ticks 5, 10 and 15.
	 */
	public boolean _toGetAgain = false;
	public int _toGetGoodsInfoTimes = 0;
	public int _lastStatus = -1;
	public int _lastQueuingmNum = -1;
	/**
	 * 0 means no connection is attempted and the UI shows status 0 (unless there is no network)
	 * until the visitor sends a message.
	 */
	public int autoconnect = 1;
	public int ifopen_greet = 1;
	public String greet_detail = null;
	public boolean isVisitorSendMessageFlag = false;
	public boolean closeChat = false;
	/**
	 * Flipped on the first successful send acknowledgement, so the push-right update in
	 * onPublishACK runs once per session object.
	 */
	public boolean thisTimeHasChat = false;

	/**
	 * run() compares this directly against a millisecond difference, so it acts as a millisecond
	 * idle limit.
	 */
	public long timeInMinuteForSleep = GlobalParam.getInstance().sessionOverTimeLength;
	private int getflashservercount = 0;
	/**
	 * Mirrors whether the latest notifyUserChanged2UI call was a join. updateUIstatus uses it to
	 * tell that the agent has left.
	 */
	private boolean hasUserEnter = false;
	/**
	 * Ensures the busy statistic is sent once per stretch of busy replies. It is cleared when the
	 * agent turns online, invisible, offline or leave.
	 */
	private boolean hasqueued = false;
	/**
	 * Text sent automatically once after login. run() posts it and then sets the field to "" so it
	 * is not sent again.
	 */
	public String _chatParamsMsg;

	/**
	 * With recreat true, appid is reused as the chat session id; otherwise a random int is used,
	 * which can be negative, for example "-1437". Nothing is polled yet, because the timer only
	 * starts in startToRequest. Any exception is swallowed, which can leave later fields null.
	 */
	public ChatSession(XNSDKCore core, boolean recreat, String appid, XNSDKCoreListener listener, String settingid,
			String settingname, String kefuid, String kefuname, String chatParamsMsg) {
		try {
			_core = core;
			_settingid = settingid;
			_settingname = settingname;
			_kfuid = kefuid;
			_kfuname = kefuname;
			_listener = listener;
			_thisSiteid = XNCoreUtils.getSiteidFromSettingid(_settingid);
			_chatParamsMsg = chatParamsMsg;
			_severUrl = new ServersURL();
			if (!recreat) {
				Random r = new Random();
				_chatsessionid = String.valueOf(r.nextInt());
			} else {
				_chatsessionid = appid;
			}
			_appconn = null;
			_chatUsers = new HashMap<String, ChatBaseUser>();
			_chatScene = new ChatScene();
			_msgrouter = new MessageRouter(this);

			// Goes through updateStatus, so the listener may already get a status report during
			// construction.
			updateStatus(CS_INIT, true, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Model 0 targets the current agent only if its id passes isKFID; otherwise, and for any other
	 * model, the target is "". Model 1 always targets the setting id.
	 */
	private String getTargetId() {
		String targetid = "";
		if (GlobalParam.getInstance()._model == 0) {
			if (XNCoreUtils.isKFID(_currentkfuid)) {
				targetid = _currentkfuid;
			}
		} else if (GlobalParam.getInstance()._model == 1) {
			return _settingid;
		}
		return targetid;
	}

	/**
	 * Opens the connection only from CS_GOTSERVER (the model 1 path) or CS_REQUESTEDKEFU (the
	 * model 0 path), and only if none exists yet. It does not change _status: progress comes back
	 * through onConnectStatus, and success there triggers roomConnect.
	 */
	private void creatOrWakeUpMqtt(int location) {
		if (_status == CS_GOTSERVER || _status == CS_REQUESTEDKEFU) {
			if (_appconn == null) {
				String myuid = GlobalParam.getInstance()._uid;
				String myclientid = GlobalParam.getInstance()._clientid;
				String mqttserver = _severUrl._tchatmqttsever;
				String targetid = getTargetId();
				String sessionid = getSessionid();
				// A missing uid, client id or server address aborts without error. run() calls
				// this method again on later ticks while the state still allows it.
				if (myuid == null || myuid.trim().length() == 0) {
					return;
				}
				if (myclientid == null || myclientid.trim().length() == 0) {
					return;
				}
				if (mqttserver == null || mqttserver.trim().length() == 0) {
					return;
				}
				_appconn = APPConnectionFactory.createAppConnection(myuid, myclientid, mqttserver, targetid, sessionid,
						this);
				_appconn.connect();
			}
		}
	}

	/**
	 * Maps the session to a UI code: 1 no network, 2 connecting or no agent, 3 agent offline,
	 * leave or unknown, 4 queued, 5 model 1 not yet logged in, 6 usertype 1, and 0 otherwise. It
	 * can also put the chat to sleep as a side effect.
	 */
	private int updateUIstatus(Map<String, ChatBaseUser> chatUsers) {
		try {
			if (GlobalParam.getInstance()._netType == GlobalParam.NETTYPE_NONE) {
				return 1;
			}
			if (GlobalParam.getInstance()._model == 0) {
				if (_isWakeUp == false)
					return 0;
				if (chatUsers == null || chatUsers.size() == 0)
					return 2;
				int kefunum = 0;
				int status = -1;
				int queuingmnum = -1;
				int usertype = 0;
				// The loop keeps the values of the last matching agent, unless an online or
				// invisible agent ends it early. For example, with one busy agent, queue 3 and no
				// login, the method returns 4.
				for (ChatBaseUser chatkfuser : chatUsers.values()) {
					// Only users whose uid contains this marker string are counted as agents.
					if (chatkfuser.uid.contains("_ISME9754_T2D_")) {
						kefunum++;
						status = chatkfuser.status;
						queuingmnum = ((ChatKFUser) chatkfuser).queuingmnum;
						usertype = ((ChatKFUser) chatkfuser).usertype;
						if (chatkfuser.status == ChatKFUser.KEFU_STATUS_ONLINE
								|| chatkfuser.status == ChatKFUser.KEFU_STATUS_INVISIBLE) {
							break;
						}
					}
				}
				// No agent left after a join notification: a logged-in chat is put to sleep and
				// reported as 0, and one that is not logged in reports 2.
				if (kefunum == 0 && hasUserEnter == true) {
					if (_LoginTchatSuccess)
					{
						sleepThisChat(1);
						return 0;
					} else {
						return 2;
					}
				}
				if (status == ChatKFUser.KEFU_STATUS_BUSY && queuingmnum != -1 && _LoginTchatSuccess == false)
					return 4;
				if (status == ChatKFUser.KEFU_STATUS_OFFLINE || status == ChatKFUser.KEFU_STATUS_LEAVE
						|| status == ChatKFUser.KEFU_STATUS_UNKNOWN) {
					return 3;
				}
				if (usertype == 1) {
					return 6;
				}
				if (_isWakeUp == false) {
					return 0;
				}

				// A connection that exists but has no login or no transport link still counts as
				// connecting. This is what makes updateStatus reset a session whose login was
				// lost.
				if ((_appconn != null && _LoginTchatSuccess == false)
						|| (_appconn != null && _mqtt_status != CS_CONNECT_MQTT_SUCCESS))
					return 2;
				if (_appconn == null && _LoginTchatSuccess == false)
					return 2;

			} else if (GlobalParam.getInstance()._model == 1) {

				if (_isWakeUp == false)
					return 0;
				if ((_appconn != null && _LoginTchatSuccess == false)
						|| (_appconn != null && _mqtt_status != CS_CONNECT_MQTT_SUCCESS))
					return 5;
				if (_appconn == null && _LoginTchatSuccess == false) {
					return 5;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Sets _status and then applies its overrides in order. Because it can call resetThisTchat,
	 * _status may already be CS_INIT when it returns, whatever value was passed in. The location
	 * argument has no effect here.
	 */
	private void updateStatus(int status, boolean refreshtime, int location) {
		try {
			_status = status;
			if (refreshtime) {
				_statusTimeStamp = System.currentTimeMillis();
			}
			int uiStatus = updateUIstatus(_chatUsers);
			if (GlobalParam.getInstance()._model == 0) {
				if (_status == CS_REQUESTEDKEFUERROR)
					uiStatus = 3;
				// A session that has logged in but now derives 2 or 3 (agent gone or link lost) is
				// torn down, so run() starts over from CS_INIT.
				if ((uiStatus == 2 || uiStatus == 3) && _status == CS_LOGINTCHATSUCCESS) {
					resetThisTchat(1);
				}
				if (_isStopToRequest) {
					uiStatus = 3;
				}
				// Any move to a non-login state while the login flag is still set tears down the
				// old connection.
				if (_status != CS_LOGINTCHATSUCCESS && _LoginTchatSuccess == true) {
					resetThisTchat(2);
				}
				// Stamping here restarts the five-minute no-chat window on each successful login
				// update. This only happens if _LoginTchatSuccess was set to true before the call.
				if (_status == CS_LOGINTCHATSUCCESS && _LoginTchatSuccess) {
					_requestChatSessionTimeStamp = System.currentTimeMillis();
				}
			}
			if (GlobalParam.getInstance()._model == 1) {
				if (uiStatus == 5 && _status == CS_LOGINTCHATSUCCESS) {
					resetThisTchat(3);
				}
			}
			// While queued (code 4), the agent retry delay drops to 0, so run() asks for the agent
			// again on the next one-second tick after each failure instead of waiting 2 s.
			if (uiStatus == 4) {
				REQUEST_KEFU_RETRY_TIMEOUT = 0;
			} else {
				REQUEST_KEFU_RETRY_TIMEOUT = 1000 * 2;
			}
			// Defaults to 1 when no server record is held. Otherwise it passes on the result value
			// stored in the server record.
			int result = 1;
			if (_severUrl != null) {
				result = _severUrl._result;
			}
			if (_isRobot) {
				uiStatus = 6;
			}

			// With autoconnect off, every code except no-network is hidden as 0 until the visitor
			// has sent a message.
			if (autoconnect == 0 && !isVisitorSendMessageFlag && uiStatus != 1) {
				uiStatus = 0;
			}
			notifyChatStaus2UI(result, uiStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created without a Looper, so it handles messages on the looper of the thread that builds the
	 * ChatSession. what 10 is handled as a response body and 20 as a failed request.
	 */
	Handler serverhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10: {
				try {
					String serverinfoStr = msg.obj.toString();
					if (serverinfoStr == null || serverinfoStr.trim().length() == 0)
						return;
					// saveServers parses and caches the reply for this site. The result counts as
					// usable only with a t2dstatus address and a positive update stamp.
					_severUrl = GlobalParam.getInstance().saveServers(_thisSiteid, serverinfoStr);

					if (_severUrl == null || _severUrl._t2dstatus == null || _severUrl._updateTimeStamp <= 0) {
						NtLog.e_logic(new String[] { "获取服务器地址 Failed!  msg = " + serverinfoStr });
						updateStatus(CS_GETSERVERFAILED, true, 1);
						notifyError2UI(10001);
						return;
					}

					updateStatus(CS_GOTSERVER, true, 2);

					// Model 0 must obtain an agent before connecting, while model 1 connects
					// straight to the setting.
					if (GlobalParam.getInstance()._model == 0) {
						NtLog.i_logic(new String[] { "请求服务器地址成功！Request Servers! success!" });
						requestKefu(1);
					} else if (GlobalParam.getInstance()._model == 1) {
						creatOrWakeUpMqtt(1);
					}
					getflashservercount = 0;
				} catch (Exception e) {
					e.printStackTrace();
					updateStatus(CS_GETSERVERFAILED, true, 3);
				}
				break;
			}
			case 20: {
				try {
					// getServerNum goes 1→2→3→4 across the failures, so the retries are delayed
					// 5*2, 5*3 and 5*4 seconds (10, 15 and 20 s). The fourth failure falls to the
					// saved copy.
					if (getServerNum <= 3) {
						getServerNum++;
						// retry after 5, 10, 15 seconds
						postDelayed(new Runnable() {
							public void run() {
								String flashServerURL = GlobalParam.getInstance().getFlashServerURL(_thisSiteid);
								XNHttpUitls.getInstance().doGet(flashServerURL, serverhandler);
								NtLog.e_ui(new String[] { "打开聊窗，请求服务器地址！请求失败，请求次数小于3次，请求间隔为5,10,15s" });
							}
						}, 5 * getServerNum * 1000);
					}else {
						// After the retries, the last saved server string for the site is used
						// whatever its age, unlike the 15-minute check in run().
						XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, "getflashserver");
						String lastflashserverurl = sp.getValue("flashserverurl"+_thisSiteid);
						if (lastflashserverurl != null && lastflashserverurl.trim().length() != 0) {
							_severUrl = GlobalParam.getInstance().saveServers(_thisSiteid, lastflashserverurl);
							NtLog.e_ui(new String[] { "打开聊窗，请求服务器地址！请求失败，请求次数大于3次，使用本地server地址" });
						}else{
							NtLog.e_ui(new String[] { "打开聊窗，请求服务器地址！请求失败，请求次数大于3次，本地没有存，则失败！" });
							updateStatus(CS_GETSERVERFAILED, true, 4);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			}
		}
	};

	/**
	 * Only runs in model 0 and from CS_GOTSERVER. Moving to CS_REQUESTINGKEFU before the request
	 * keeps run()'s CS_GOTSERVER branch from sending a second request on the next tick.
	 */
	private void requestKefu(int location) {
		if (GlobalParam.getInstance()._model == 0) {
			if (_status == CS_GOTSERVER) {
				updateStatus(CS_REQUESTINGKEFU, true, 12);
				String getKefuURL = GlobalParam.getInstance().getKefuURL(_severUrl._t2dstatus, _settingid, _kfuid);
				NtLog.i_logic(new String[] { "开始T2D!  url&params: " + getKefuURL + ",location=" + location });
				XNHttpUitls.getInstance().doGet(getKefuURL, kefuhandler);
			}
		}
	}

	/**
	 * Handles the agent request reply. An error text, an unparsable reply or a blank uid fails it;
	 * otherwise the agent's status decides whether to connect, retry or stop.
	 */
	Handler kefuhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 10: {
				try {
					String kefuinfoStr = msg.obj.toString();
					if (kefuinfoStr == null || kefuinfoStr.trim().length() == 0) {
						return;
					}
					NtLog.i_logic(new String[] { "请求T2D-->KFinfo= " + kefuinfoStr });
					// Any response containing "error" gives CS_REQUESTEDKEFUERROR, which
					// updateStatus maps to UI status 3.
					if (kefuinfoStr.contains("error")) {
						updateStatus(CS_REQUESTEDKEFUERROR, true, 5);
						_core.sendStatisticalData(13);
						return;
					}
					ChatKFUser kefu = ChatKFUser.createUser(kefuinfoStr);
					if (kefu == null || kefu.uid.trim().length() == 0) {
						NtLog.e_logic(new String[] { "请求客服 Failed!  msg = " + kefuinfoStr });
						updateStatus(CS_REQUESTKEFUFAILED, true, 6);
						_core.sendStatisticalData(13);
						return;
					}
					// Clearing first leaves the newly assigned agent as the only entry in the user
					// map.
					_chatUsers.clear();
					chatKefuUser = kefu;
					_currentkfuid = kefu.uid;
					_currentkfuname = kefu.uname;
					_usertype = kefu.usertype;
					_currentkficon = kefu.usericon;
					_chatUsers.put(kefu.uid, kefu);

					if (kefu.status == ChatKFUser.KEFU_STATUS_ONLINE) {
						_core.sendStatisticalData(10);
					}
					if (kefu.status == ChatKFUser.KEFU_STATUS_BUSY) {
						// hasqueued limits the busy statistic to once per stretch of busy replies.
						if (!hasqueued) {
							_core.sendStatisticalData(11);
							hasqueued = true;
						}
						_isQueuing = true;
					} else {
						_isQueuing = false;
					}
					// Agents with an unknown status get no join notification, though they stay
					// stored as the current agent.
					if (kefu.status == ChatKFUser.KEFU_STATUS_OFFLINE || kefu.status == ChatKFUser.KEFU_STATUS_ONLINE
							|| kefu.status == ChatKFUser.KEFU_STATUS_INVISIBLE || kefu.status == ChatKFUser.KEFU_STATUS_BUSY
							|| kefu.status == ChatKFUser.KEFU_STATUS_LEAVE) {
						notifyUserChanged2UI(kefu, 1, true, 1);
					}
					// Status 0 or 4 stops all requests until startToRequest. Status 3 (queued) and
					// unknown values fall to CS_REQUESTKEFUFAILED, which run() retries after
					// REQUEST_KEFU_RETRY_TIMEOUT.
					if (kefu.status == ChatKFUser.KEFU_STATUS_OFFLINE || kefu.status == ChatKFUser.KEFU_STATUS_LEAVE) {
						hasqueued = false;
						NtLog.e_logic(new String[] { "请求客服! failed! 客服不在线" });
						_isStopToRequest = true;

						updateStatus(CS_REQUESTKEFUFAILED, true, 8);
						_core.sendStatisticalData(12);
						_chatUsers.clear();

					} else if (kefu.status == ChatKFUser.KEFU_STATUS_ONLINE
							|| kefu.status == ChatKFUser.KEFU_STATUS_INVISIBLE) {

						// Must be CS_REQUESTEDKEFU before creatOrWakeUpMqtt, which refuses to
						// connect from any other state.
						updateStatus(CS_REQUESTEDKEFU, true, 32);
						hasqueued = false;
						NtLog.i_logic(new String[] { "请求客服成功！Request KF! success!" });
						updateStatus(CS_REQUESTEDKEFU, true, 7);
						creatOrWakeUpMqtt(2);

					} else {
						updateStatus(CS_REQUESTKEFUFAILED, true, 26);
					}
				} catch (Exception e) {
					e.printStackTrace();
					updateStatus(CS_REQUESTKEFUFAILED, true, 9);
					_core.sendStatisticalData(13);
				}
				break;
			}
			case 20: {
				NtLog.e_logic(new String[] { "请求客服  KF! failed!  msg = " + msg.obj.toString() });
				updateStatus(CS_REQUESTKEFUFAILED, true, 10);
				_core.sendStatisticalData(13);
				break;
			}
			default: {
				NtLog.e_logic(new String[] { "请求客服  KF! failed!" });
				updateStatus(CS_REQUESTKEFUFAILED, true, 11);
				_core.sendStatisticalData(13);
				break;
			}
			}
		}
	};

	/**
	 * Sends the room login only after the transport reports success. CS_LOGININGTCHAT starts the 2
	 * s login timeout in run(), and the reply arrives as a LoginResult push.
	 */
	private void roomConnect() {
		if (_mqtt_status == CS_CONNECT_MQTT_SUCCESS) {
			updateStatus(CS_LOGININGTCHAT, true, 13);
			String roomConnectStr = null;
			// Model 0 targets the assigned agent with machine id, chat type 0 and the setting id.
			// Model 1 targets the setting id with the client id and getAPPChatType (0 or 10000).
			if (GlobalParam.getInstance()._model == 0) {
				roomConnectStr = TChatCommandString.command_roomConnect(GlobalParam.getInstance()._uid, "",
						getSessionid(), _currentkfuid, GlobalParam.getInstance()._machineid, 5, 0, 0,
						GlobalParam.getInstance()._uname, GlobalParam.getInstance()._userlevel, _settingid);
			} else if (GlobalParam.getInstance()._model == 1) {
				roomConnectStr = TChatCommandString.command_roomConnect(GlobalParam.getInstance()._uid, "",
						getSessionid(), _settingid, GlobalParam.getInstance()._clientid, 5, getAPPChatType(), 0,
						GlobalParam.getInstance()._uname, GlobalParam.getInstance()._userlevel, "");
			}
			NtLog.i_logic(new String[] { "Tchat--> roomconnect!   roomConnectStr= " + roomConnectStr });
			publishConnectMSGWithACK(roomConnectStr);
		}
	}

	/**
	 * One poll tick. The state checks are separate ifs, so one tick can pass through several
	 * states. For example, CS_INIT with cached servers moves to CS_GOTSERVER, and requestKefu then
	 * moves to CS_REQUESTINGKEFU before the later checks run.
	 */
	public void run() {
		try {
			NtLog.e_logic(new String[] {
					"_settingid=" + _settingid + ",_status=" + _status + ",_mqtt_status=" + _mqtt_status
							+ ",_isStopToRequest=" + _isStopToRequest + ",_isWakeUp=" + _isWakeUp });
			if (_statusTimeStamp < 0)
				return;
			GlobalParam.getInstance()._netType = GlobalParam.getInstance().updateNetType();
			// With no network, the connection is dropped and the session is re-armed from CS_INIT.
			// startToRequest itself does nothing while autoconnect is 0 and the visitor has not
			// sent anything.
			if (GlobalParam.getInstance()._netType == GlobalParam.NETTYPE_NONE) {
				clearThisTchat();
				startToRequest(1);
				NtLog.i_logic(new String[] { "chatsessionfailed", "无网络连接" });
				return;
			}

			// Runs on every tick that has a network, so the listener gets onInitResult about once
			// per second.
			notifyInitResult2UI();

			if (_isWakeUp == false)
				return;

			// Re-derives the UI status each tick without refreshing the timeout clock, so the
			// timeouts below keep counting.
			updateStatus(_status, false, 14);
			if (_isStopToRequest) {
				return;
			}

			if (_status == CS_INIT) {
				updateStatus(CS_GETTINGSERVER, true, 15);
				_severUrl = GlobalParam.getInstance().getServersFromMap(_thisSiteid);
				if ((_severUrl != null && _severUrl._t2dstatus != null && _severUrl._updateTimeStamp > 0)) {
					updateStatus(CS_GOTSERVER, true, 16);
					if (GlobalParam.getInstance()._model == 0) {
						NtLog.i_logic(new String[] { "请求服务器地址成功！Request Servers! success!" });
						requestKefu(2);
					} else if (GlobalParam.getInstance()._model == 1) {
						creatOrWakeUpMqtt(3);
					}
				} else {
					NtLog.i_logic(new String[] { "打开聊窗222============" + _severUrl });

					// reuse the locally saved server list if it is younger than 15 minutes
					XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, "getflashserver");
					String lastflashserverurl = sp.getValue("flashserverurl"+_thisSiteid);
					String lasttime = sp.getValue("flashservertime"+_thisSiteid);
					long lasttimelong = 0 ;
					if (lasttime != null && lastflashserverurl.trim().length() != 0) {
						lasttimelong = Long.parseLong(lasttime );
					}
					long currenttime = System.currentTimeMillis();
					if (currenttime - lasttimelong < 1000 * 60 * 15 ){
						if (lastflashserverurl != null && !TextUtils.isEmpty(lastflashserverurl)) {
							_severUrl = GlobalParam.getInstance().saveServers(_thisSiteid, lastflashserverurl);
							updateStatus(CS_GOTSERVER, true, 16);
							if (GlobalParam.getInstance()._model == 0) {
								requestKefu(2);
							}
						}
					}else{
						String flashServerURL = GlobalParam.getInstance().getFlashServerURL(_thisSiteid);
						NtLog.i_logic(new String[] { "请求server!--> flashServerURL & params: " + flashServerURL });
						XNHttpUitls.getInstance().doGet(flashServerURL, serverhandler);
					}
				}
			}

			if (_status == CS_GOTSERVER) {
				if (GlobalParam.getInstance()._model == 0) {
					NtLog.i_logic(new String[] { "请求服务器地址成功！Request Servers! success!" });
					requestKefu(3);
				} else if (GlobalParam.getInstance()._model == 1) {
					creatOrWakeUpMqtt(4);
				}
			}

			if (_status == CS_REQUESTEDKEFU) {

				creatOrWakeUpMqtt(5);
			}
			if (_status == CS_LOGINTCHATSUCCESS) {
				long now = System.currentTimeMillis();
				// The queued text is sent 1 s later on serverhandler's thread, and the field is
				// cleared so later ticks skip it. This is skipped when the crash flag is set.
				if (!TextUtils.isEmpty(_chatParamsMsg) && !(GlobalParam.getInstance().isCrashed)) {
					TextMessageBody textMessageBody = new TextMessageBody();
					NtLog.i_logic(new String[] { "导航条显示，004,hassendedHyper = " + true });
					textMessageBody.textmsg = _chatParamsMsg;
					textMessageBody.fontsize = 20;
					textMessageBody.color = "0x000000";
					textMessageBody.italic = false;
					textMessageBody.bold = false;
					textMessageBody.underline = false;
					serverhandler.postDelayed(new Runnable() {
						public void run() {
							XNChatSDK.getInstance().sendTextMessage(textMessageBody);
						}
					}, 1000);
					_chatParamsMsg = "";
				}
				if(_sendMessageTimeStamp != 0){
					if (now - _sendMessageTimeStamp > timeInMinuteForSleep) {
						sleepThisChat(2);
					}
				}
				// _keepAliveTimeStamp starts at 0, so the first tick after login sends a keepalive
				// at once and then again every 90 s.
				if (now - _keepAliveTimeStamp > KEEPALIVE_TIME) {
					NtLog.i_logic(new String[] { "Tchat --> keepalive!" });
					String remoteKeepAliveStr = TChatCommandString.command_remoteKeepAlive(_chatScene.clientid,
							GlobalParam.getInstance()._uid);
					publishConnectMSGWithACK(remoteKeepAliveStr);
					_keepAliveTimeStamp = System.currentTimeMillis();
				}
				
			}

			if (_status == CS_LOGININGTCHAT) {
				long now = System.currentTimeMillis();
				if(_sendMessageTimeStamp != 0){
					if (now - _sendMessageTimeStamp > timeInMinuteForSleep) {
						sleepThisChat(2);
					}
				}
				
				// A login with no reply after 2 s becomes CS_LOGINTCHATFAILED and is reported as
				// error 10003.
				if (_statusTimeStamp > 0 && now - _statusTimeStamp > MAX_LOGININGTCHAT_TIMEOUT) {
					NtLog.i_logic(new String[] { "Tchat--> login tchat timeout!" });
					updateStatus(CS_LOGINTCHATFAILED, true, 17);
					notifyError2UI(10003);
				}
			}

			if (_status == CS_GETSERVERFAILED) {
				long now = System.currentTimeMillis();
				if (_statusTimeStamp > 0 && now - _statusTimeStamp > GET_SERVER_RETRY_TIMEOUT) {
					updateStatus(CS_INIT, true, 18);
				}
			}

			// This branch follows the CS_GOTSERVER branch, so the agent is requested again on the
			// next tick, not this one.
			if (_status == CS_REQUESTKEFUFAILED) {
				long now = System.currentTimeMillis();
				if (_statusTimeStamp > 0 && now - _statusTimeStamp > REQUEST_KEFU_RETRY_TIMEOUT) {
					updateStatus(CS_GOTSERVER, true, 19);
				}
			}
			// Failures 1 and 2 retry from CS_REQUESTEDKEFU. Failure 3 resets the counter and goes
			// back to CS_GOTSERVER to request an agent again.
			if (_status == CS_LOGINTCHATFAILED) {
				long now = System.currentTimeMillis();
				if (_statusTimeStamp > 0 && now - _statusTimeStamp > LOGIN_TCHAT_RETRY_TIMEOUT) {
					_roomConnectRetryCount++;
					if (_roomConnectRetryCount < 3) {
						updateStatus(CS_REQUESTEDKEFU, true, 20);
					} else {
						_roomConnectRetryCount = 0;
						updateStatus(CS_GOTSERVER, true, 21);
					}
				}
			}
			// Any state whose clock is more than 30 s old without a live transport is reset to
			// CS_INIT, including states that only wait.
			if (_mqtt_status != CS_CONNECT_MQTT_SUCCESS) {
				long now = System.currentTimeMillis();
				if (_statusTimeStamp > 0 && now - _statusTimeStamp > MQTT_RETRY_TIMEOUT) {
					resetThisTchat(4);
				}
			}
			// Five minutes after the last request or login update without a login, and while not
			// queued, the session stops itself. It stays stopped until startToRequest, for example
			// from sendMessage.
			if (_status != CS_LOGINTCHATSUCCESS && !_isQueuing && _isWakeUp) {
				long now = System.currentTimeMillis();
				if (_requestChatSessionTimeStamp > 0 && now - _requestChatSessionTimeStamp > NO_CHAT_VALID_TIMEOUT) {
					_isStopToRequest = true;
					resetThisTchat(5);
				}
			}

			if (_toGetAgain) {
				_toGetGoodsInfoTimes++;
				// Counter values 5, 10 and 15 pass this test, so at most three refetches happen.
				if (_toGetGoodsInfoTimes < 20 && _toGetGoodsInfoTimes % 5 == 0) {
					_core.getGoodsInfo(_settingid, _goodsShowUrl, true, false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search over current participants, skipping entries with a null or blank uid.
	 */
	public boolean findKefuid(String kefuid) {
		try {
			for (ChatBaseUser chatUser : _chatUsers.values()) {
				if (chatUser != null && chatUser.uid != null && chatUser.uid.trim().length() != 0) {
					if (chatUser.uid.equals(kefuid)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public MessageRouter getMsgRouter() {
		return _msgrouter;
	}

	public String getSettingid() {
		return _settingid;
	}

	public String getSiteid() {
		return _thisSiteid;
	}

	public String getChatSessionId() {
		return _chatsessionid;
	}

	public String getSessionId() {
		return _chatScene.sessionid;
	}

	public String getKfuid() {
		return _currentkfuid;
	}

	public ServersURL getServersURL() {
		return _severUrl;
	}

	public ChatScene getChatScene() {
		return _chatScene;
	}

	public XNSDKCoreListener getChatSessionListener() {
		return _listener;
	}

	public boolean isConnected() {
		return _status == CS_LOGINTCHATSUCCESS;
	}

	/**
	 * Sets both flags, so the next notifyChatStaus2UI call reports even an unchanged status. If
	 * polling has not started, the router runs once directly.
	 */
	public void setJustComingInChatWindow(boolean isInChatWindow) {
		this.justComingInChatWindow = isInChatWindow;
		this.justComingInChatWindowForStatus = isInChatWindow;
		if (_timer == null) {
			_msgrouter.run();
		}
	}

	/**
	 * Reports stopped when either requests are halted or the chat is asleep.
	 */
	public boolean isStopToRequest() {
		if (_isStopToRequest == false && _isWakeUp == true) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Tears the connection down without publishing an end-connection command first; run() calls it
	 * when no network is available. It then goes through updateStatus with no time refresh, so the
	 * UI gets code 1.
	 */
	private void clearThisTchat() {
		try {
			NtLog.i_logic(new String[] { "clearThisTchat!CS_INIT" });
			if (_appconn != null) {
				_appconn.disconnect();
				_appconn = null;	
				resetSessionAndClient();
			}
			_isWakeUp = true;
			_LoginTchatSuccess = false;
			isVisitorSendMessageFlag = false;
			updateStatus(CS_INIT, false, 22);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Publishes the end-connection command before disconnecting and before clearing ids, because
	 * publishConnectMSGWithACK needs _appconn and disconnectTChatServer needs clientid. _status is
	 * set directly, with no time stamp and no UI notification.
	 */
	private void resetThisTchat(int location) {
		try {
			NtLog.i_logic(new String[] { "resetThisTchat! status = CS_INIT" });
			if (_appconn != null) {
				disconnectTChatServer();
				_appconn.disconnect();
				_appconn = null;
				resetSessionAndClient();
			}
			_isWakeUp = true;
			_LoginTchatSuccess = false;
			isVisitorSendMessageFlag = false;
			_status = CS_INIT;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same teardown order as resetThisTchat. _isWakeUp false leaves _status as it was, but makes
	 * run() skip all state handling. Afterwards it logs in to XPush with the global site id, uid
	 * and client id.
	 */
	public void sleepThisChat(int location) {
		try {
			NtLog.i_logic(new String[] { " sleepThisChat!" + "location= " + location });
			if (_appconn != null) {
				disconnectTChatServer();
				_appconn.disconnect();
				_appconn = null;	
				resetSessionAndClient();
			}
			_isWakeUp = false;
			_LoginTchatSuccess = false;
			isVisitorSendMessageFlag = false;
			XPush.loginXPush(GlobalParam.getInstance()._appContext, GlobalParam.getInstance()._siteid,
					GlobalParam.getInstance()._uid, GlobalParam.getInstance()._clientid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Re-arms the state machine from CS_INIT and stamps both clocks, so every timeout counts from
	 * now. The timer is created only once, and it then polls this session and the router every
	 * second.
	 */
	public void startToRequest(int location) {
		try {
			// With autoconnect off, nothing starts until the visitor has sent a message;
			// sendMessage sets that flag before calling here.
			if (autoconnect == 0 && !isVisitorSendMessageFlag) {
				return;
			}
			NtLog.i_logic(new String[] { "startToRequest " + "location=" + location });

			_status = CS_INIT;
			_isWakeUp = true;
			_isStopToRequest = false;
			_LoginTchatSuccess = false;
			_requestChatSessionTimeStamp = System.currentTimeMillis();
			_statusTimeStamp = System.currentTimeMillis();

			if (_timer == null) {
				_timer = new OneTimer();
				_timer.addRunable(this, TIMERINTERVAL);
				_timer.addRunable(_msgrouter, TIMERINTERVAL);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same teardown as destory, but it ends the XPush room instead of logging in to XPush. After
	 * the timer is dropped, run() is not polled again until startToRequest builds a new one.
	 */
	public void logout_destory(boolean istolongin) {
		try {
			NtLog.i_logic(new String[] { "ChatSession destory!!!" });

			if (_appconn != null) {
				disconnectTChatServer();
				_appconn.disconnect();
				_appconn = null;	
				resetSessionAndClient();
			}
			_isStopToRequest = true;
			_LoginTchatSuccess = false;
			isVisitorSendMessageFlag = false;
			_status = CS_INIT;
			XPush.roomDisconnect(GlobalParam.getInstance()._appContext, GlobalParam.getInstance()._siteid);

			if (_timer != null) {
				_timer.removeRunable(this);
				_timer.removeRunable(_msgrouter);
				_timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stops polling and halts requests, then logs in to XPush.
	 */
	public void destory() {
		try {
			NtLog.i_logic(new String[] { "ChatSession destory!!!" });
			if (_appconn != null) {
				disconnectTChatServer();
				_appconn.disconnect();
				_appconn = null;
				resetSessionAndClient();
			}
			_isStopToRequest = true;
			_LoginTchatSuccess = false;
			isVisitorSendMessageFlag = false;
			_status = CS_INIT;
			XPush.loginXPush(GlobalParam.getInstance()._appContext, GlobalParam.getInstance()._siteid,
					GlobalParam.getInstance()._uid, GlobalParam.getInstance()._clientid);
			if (_timer != null) {
				_timer.removeRunable(this);
				_timer.removeRunable(_msgrouter);
				_timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After this, disconnectTChatServer sends nothing and makeupBaseMessage stamps a null session
	 * id, until the next LoginResult.
	 */
	private void resetSessionAndClient(){
		_chatScene.clientid = null;
		_chatScene.sessionid = null;
	}
	
	/**
	 * Only sends when a login has set clientid, that is, when there is a room session to end.
	 */
	private void disconnectTChatServer() {
		try {
			if (_chatScene != null && _chatScene.clientid != null) {
				String diconnectMsgStr = TChatCommandString.command_remoteEndConnection(_chatScene.clientid,
						GlobalParam.getInstance()._uid);
				publishConnectMSGWithACK(diconnectMsgStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Codes 0, 1 and 2 map to disconnected, connecting and connected, and other values are
	 * ignored. Code 2 starts the room login at once.
	 */
	@Override
	public void onConnectStatus(int status) {
		if (status == 0) {
			_mqtt_status = CS_DISCONNECT_MQTT;
			_core.sendStatisticalData(15);
		}
		if (status == 1) {
			_mqtt_status = CS_CONNECTING_MQTT;
		}
		if (status == 2) {
			_mqtt_status = CS_CONNECT_MQTT_SUCCESS;
			roomConnect();
		}
	}

	/**
	 * Expected params: [0] login result (boolean), [1] client id, [2] a JSON string holding
	 * "connectable", [3] session id, [5] server time in ms.
	 */
	private void onPublish_LoginResult(JSONArray params) {
		try {
			if (params == null)
				return;

			NtLog.i_logic(new String[] { " Tchat-->LoginResult, params = " + params });
			boolean loginresult = false;
			boolean connectable = false;
			String connectableStr = null;
			JSONObject connectablejson = null;
			// Any parse failure in this block leaves loginresult or connectable false, so the
			// reply is handled as a failed login.
			try {
				loginresult = (Boolean) (params.get(0));
				connectableStr = params.get(2).toString();
				connectablejson = new JSONObject(connectableStr);
				if (connectablejson != null && connectablejson.has("connectable"))
					connectable = connectablejson.getBoolean("connectable");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// resetThisTchat sets CS_INIT, and the direct assignment afterwards replaces it with
			// CS_LOGINTCHATFAILED, so run()'s login retry path handles the next step.
			if (!loginresult || !connectable) {
				_LoginTchatSuccess = false;
				resetThisTchat(6);
				_status = CS_LOGINTCHATFAILED;
				_core.sendStatisticalData(17);
				return;
			}
			String tchatclientid = params.get(1).toString();
			String sessionid = params.get(3).toString();
			long servertimestamp = params.getLong(5);
			// Stores the offset between server and local clock. For example, server 1000500 and
			// local 1000000 give +500 ms, which is later added to local time for message
			// timestamps.
			if (servertimestamp > 0) {
				long now = System.currentTimeMillis();
				GlobalParam.getInstance()._servertimecorrect = servertimestamp - now;
			}
			if (tchatclientid == null || sessionid == null) {
				_LoginTchatSuccess = false;
				updateStatus(CS_LOGINTCHATFAILED, true, 23);
				_core.sendStatisticalData(17);
				return;
			}
			// The flag must be true before updateStatus, or updateUIstatus would return 2 and
			// updateStatus would tear this fresh login down. The ids are stored after the status
			// update.
			_LoginTchatSuccess = true;
			updateStatus(CS_LOGINTCHATSUCCESS, true, 24);
			_chatScene.clientid = tchatclientid;
			_chatScene.sessionid = sessionid;

		} catch (Exception e) {
			e.printStackTrace();
			updateStatus(CS_LOGINTCHATFAILED, true, 25);
			_core.sendStatisticalData(17);
		}
	}

	/**
	 * The compressed history holds a count followed by four fields per message. Message i sits at
	 * indexes 4i+1 to 4i+4; for example, i = 1 uses 5, 6, 7 and 8.
	 */
	private void onPublish_remoteHistoryMessage(String zipparams) {
		try {
			if (zipparams == null)
				return;
			String params = ZipUtils.uncompress(zipparams);
			if (params == null || params.length() <= 0)
				return;
			NtLog.i_logic(new String[] { "Tchat-->历史消息  msg = " + params });
			JSONArray historymsgarray = new JSONArray(params);
			// first element is the count, then 4 fields per message
			int historymsgcount = historymsgarray.getInt(0);
			for (int i = 0; i < historymsgcount; i++) {
				long msgtime = historymsgarray.getLong(i * 4 + 0 + 1);
				String fromuid = historymsgarray.getString(i * 4 + 1 + 1);
				String fromuserjson = historymsgarray.getString(i * 4 + 2 + 1);
				String msgxml = historymsgarray.getString(i * 4 + 3 + 1);
				// Entries with no time or a sender id that fails isUID are skipped without
				// stopping the loop.
				if (msgtime > 0 && fromuid != null && XNCoreUtils.isUID(fromuid))
				{
					onReceiveMsg(true, msgtime, fromuid, fromuserjson, msgxml);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the user JSON and the XML body, adds the setting id and name, and builds a message
	 * object from the numeric type. Bad JSON, an empty body or an unknown type drops the message.
	 */
	private void onReceiveMsg(boolean isHistoryMsg, long msgtime, String userid, String userinfo, String msgxml) {
		try {
			JSONObject userinfojson = new JSONObject(userinfo);
			if (msgtime <= 0)
				return;
			if (userid == null || userid.trim().length() == 0)
				return;
			if (msgxml == null || msgxml.trim().length() == 0)
				return;
			NtLog.i_logic(new String[] { "Tchat--> 下行原始消息  msg= " + msgxml });
			
			Map<String, String> msgValueMap = XmlParseUtil.pullFromXMLToMap(msgxml, null);
			// Only refreshes an idle timer that is already running, so receiving messages alone
			// never starts the sleep countdown.
			if (_sendMessageTimeStamp != 0) {
				_sendMessageTimeStamp = System.currentTimeMillis();
			}
			msgValueMap.put("settingid", _settingid);
			msgValueMap.put("settingname", _settingname);
			String maintype = null;
			int type = 0;
			if (msgValueMap != null) {
				maintype = msgValueMap.get("type");
			}
			if (maintype == null)
				return;
			// A non-numeric type leaves type at 0, which matches no factory and is logged as
			// unknown.
			try {
				type = Integer.valueOf(maintype);
			} catch (Exception e) {
				e.printStackTrace();
			}
			BaseMessage basemessage = null;
			// Each type number maps to one factory: 1 text, 7 rich text, 2 picture, 6 voice, 4
			// file, 8 video, 5 system.
			if (type == 1) {
				basemessage = ChatTextMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap, _msgrouter,
						isHistoryMsg);
				if (basemessage == null)
					return;
			}
			if (type == 7) {
				basemessage = ChatRichTextMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap, isHistoryMsg);
				if (basemessage == null)
					return;
			}
			if (type == 2) {
				basemessage = ChatPictureMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap);
				if (basemessage == null)
					return;
			}
			if (type == 6) {
				basemessage = ChatVoiceMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap);
				if (basemessage == null)
					return;
			}
			if (type == 4) {
				basemessage = ChatFileMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap);
				if (basemessage == null)
					return;
			}
			if (type == 8) {
				basemessage = ChatVideoMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap);
				if (basemessage == null)
					return;
			}
			if (type == 5) {
				basemessage = ChatSystemMsg.createFromNET(userid, userinfojson, msgtime, msgValueMap);
				if (basemessage == null)
					return;
			}
			if (basemessage != null) {
				basemessage.isHistoryMsg = isHistoryMsg;
				// A history message whose sendstatus is "1" is marked as read.
				if (basemessage.isHistoryMsg) {
					if (msgValueMap.get("sendstatus") != null && msgValueMap.get("sendstatus").equals("1")) {
						basemessage.isHasRead = true;
					}
				}
				// Messages with msgtype 1 are not handed to receiveMessage here;
				// ChatTextMsg.createFromNET is the only factory that gets the router.
				if (!(basemessage.msgtype == 1)) {
					_msgrouter.receiveMessage(basemessage);
				}
			} else {
				NtLog.e_logic(new String[] { "未知类型消息!" });
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expected params: [time, sender uid, user JSON, message XML]. Arrays with fewer than four
	 * entries are dropped.
	 */
	private void onPublish_remoteSendMessage(JSONArray params) {
		try {
			if (params == null)
				return;
			if (params.length() < 4)
				return;
			// Each backslash-n pair in the serialized array is replaced with a newline character,
			// and the array is reparsed before its fields are read.
			if (params.toString().contains("\\n")) {
				params = new JSONArray(params.toString().replace("\\n", "\n"));
			}
			long msgtime = params.getLong(0);
			String uid = params.getString(1);
			String userinfojson = params.getString(2);
			String msgxml = params.getString(3);
			onReceiveMsg(false, msgtime, uid, userinfojson, msgxml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an agent or visitor user depending on the id kind. A user that is not yet stored is
	 * returned as the new object, without storing it. A stored user is merged and returned only if
	 * the merge reports a change. Any other id, or a merge with no change, gives null.
	 */
	private ChatBaseUser onChatBaseUserChanged(JSONObject userinfojson) {
		try {
			if (userinfojson == null)
				return null;
			NtLog.i_logic(new String[] { "Tchat-->userChange  msg = " + userinfojson.toString() });
			String uid = userinfojson.getString("userid");
			ChatBaseUser buser = null;
			boolean update = false;
			ChatBaseUser olduser = null;
			if (XNCoreUtils.isKFID(uid)) {
				buser = ChatKFUser.createUser(userinfojson.toString());
				olduser = _chatUsers.get(uid);
				if (olduser == null) {
					update = true;
					olduser = buser;
				} else {
					update = ChatKFUser.mergeUser((ChatKFUser) olduser, (ChatKFUser) buser);
				}
			}
			if (XNCoreUtils.isVisitID(uid)) {
				buser = ChatVisitUser.createUser(userinfojson.toString());
				olduser = _chatUsers.get(uid);
				if (olduser == null) {
					update = true;
					olduser = buser;
				} else {
					update = ChatVisitUser.mergeUser((ChatVisitUser) olduser, (ChatVisitUser) buser);
				}
			}
			return update ? olduser : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Handles both remoteSearchWaiter and remoteNotifyUserInformation. The user JSON string is at
	 * params[1]. A changed user that is not yet stored is saved to the database but not added to
	 * _chatUsers here.
	 */
	private void onPublish_remoteNotifyUserInformation(JSONArray params, int location) {
		try {
			if (params == null)
				return;
			NtLog.i_logic(new String[] { "Tchat--> userInfo  msg = " + params.toString() });
			String userinfo = params.getString(1);
			JSONObject userinfojson = new JSONObject(userinfo);
			ChatBaseUser updateuser = onChatBaseUserChanged(userinfojson);
			if (updateuser == null)
				return;
			
			if (GlobalParam.getInstance()._model == 0) {
				// In model 0, status 0, 4 or 5 is sent to the UI as a leave, and the user is
				// dropped from the map.
				if (updateuser.status == 0 || updateuser.status == 4 || updateuser.status == 5) {
					notifyUserChanged2UI(updateuser, 0, true, 2);
					_chatUsers.remove(updateuser.uid);
				}
			}
			_msgrouter.updateUserInfoToDB(updateuser);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The user JSON is at params[1]. Its externalname replaces the name only when the user is
	 * added new; a user already stored keeps the merged name.
	 */
	private void onPublish_remoteNotifyUserEnter(JSONArray params) {
		try {
			if (params == null)
				return;
			NtLog.i_logic(new String[] { "Tchat-->userEnter msg = " + params.toString() });
			String userinfo = params.getString(1);
			JSONObject usersjsonobject = new JSONObject(userinfo);
			String uid = usersjsonobject.getString("userid");
			String username = usersjsonobject.getString("externalname");
			ChatBaseUser updateuser = onChatBaseUserChanged(usersjsonobject);

			if ((_chatUsers.get(uid) == null) && (updateuser != null)) {
				updateuser.uname = username;
				_chatUsers.put(uid, updateuser);
			}
			if (_chatUsers.get(uid) != null) {
				boolean refresh = false;
				// With scene mode 1 the join notification forces a refresh; otherwise it does not.
				if (_usertype == 1) {
					refresh = true;
				}
				notifyUserChanged2UI(_chatUsers.get(uid), 1, refresh, 3);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The uid is at params[0]. The user is reported as leaving but stays in the map.
	 */
	private void onPublish_remoteNotifyUserLeave(JSONArray params) {
		try {
			if (params == null)
				return;
			NtLog.i_logic(new String[] { "Tchat--> userLeave  msg = " + params.toString() });
			String uid = params.getString(0);
			if (uid == null)
				return;
			if (_chatUsers.get(uid) != null) {
				notifyUserChanged2UI(_chatUsers.get(uid), 0, true, 4);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The uid is at params[1]. Flag 3 matches no branch in notifyUserChanged2UI, so there it only
	 * clears hasUserEnter. The user is then removed and the chat put to sleep.
	 */
	private void onPublish_remoteNotifyUserClose(JSONArray params) {
		try {
			if (params == null)
				return;
			NtLog.i_logic(new String[] { "Tchat--> userClose   msg = " + params.toString() });
			String uid = params.getString(1);
			if (uid == null)
				return;
			if (_chatUsers.get(uid) != null) {
				notifyUserChanged2UI(_chatUsers.get(uid), 3, true, 5);
			}

			_chatUsers.remove(uid);
			sleepThisChat(3);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * params[0] is a compressed scene JSON. Its "scenemode" sets _usertype even when
	 * ChatScene.update reports no change, and in that case nothing is sent to the UI.
	 */
	private void onPublish_remoteNotifySessionScene(JSONArray zipparams) {
		try {
			if (zipparams == null)
				return;
			String zipparamsstr = zipparams.getString(0);
			String paramsStr = ZipUtils.uncompress(zipparamsstr);
			NtLog.i_logic(new String[] { "Tchat-->SessionScene   msg = " + paramsStr.toString() });
			if (paramsStr == null || paramsStr.length() <= 0)
				return;
			JSONObject obj = new JSONObject(paramsStr);
			if (obj.has("scenemode"))
				_usertype = obj.getInt("scenemode");
			boolean bupdate = _chatScene.update(paramsStr);
			if (!bupdate)
				return;
			if (GlobalParam.getInstance()._model == 0) {
				notifyChatSceneChanged2UI(_chatScene);
			} else {
				notifyDeviceType2UI(_chatScene.source, _chatScene.devicetype);

				// In model 1, a productInfoURL in the scene is turned into a system message of
				// subtype 59, timestamped with the server-corrected clock.
				if (_chatScene.productinfo.has("productInfoURL")) {
					ChatSystemMsg chatSystemMsg = new ChatSystemMsg();
					chatSystemMsg.msgtime = GlobalParam.getInstance()._servertimecorrect + System.currentTimeMillis();
					chatSystemMsg.msgtype = 5;
					chatSystemMsg.msgsubtype = 59;
					chatSystemMsg.productInfoURL = _chatScene.productinfo.getString("productInfoURL");
					if (chatSystemMsg != null) {
						_msgrouter.receiveMessage(chatSystemMsg);
					}
				}

				notifyChatSceneChanged2UI(_chatScene);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expected params: [session id, agent uid]. The request is passed on only if it matches the
	 * current room session and the sender is a known participant.
	 */
	private void onPublish_remoteRequestEvalute(JSONArray params) {
		try {
			if (params == null)
				return;
			NtLog.i_logic(new String[] { "Tchat --> RequsetEvalute  msg = " + params.toString() });
			if (params.length() < 2)
				return;
			String sessionid = params.getString(0);
			String fromkfid = params.getString(1);
			if (sessionid == null || sessionid.trim().length() == 0)
				return;
			if (sessionid.equals(_chatScene.sessionid) == false)
				return;
			if (fromkfid == null || fromkfid.trim().length() == 0)
				return;
			if (_chatUsers.containsKey(fromkfid) == false)
				return;
			notifyRequestEvaluate2UI(fromkfid);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same checks as the evaluation request: matching session id and a sender already in
	 * _chatUsers.
	 */
	private void onPublish_remoteNotifyUserInputing(JSONArray params) {
		try {
			if (params == null)
				return;
			if (params.length() < 2)
				return;
			String sessionid = params.getString(0);
			String fromkfid = params.getString(1);
			if (sessionid == null || sessionid.trim().length() == 0)
				return;
			if (sessionid.equals(_chatScene.sessionid) == false)
				return;
			if (fromkfid == null || fromkfid.trim().length() == 0)
				return;
			if (_chatUsers.containsKey(fromkfid) == false)
				return;
			notifyUserInputing2UI(fromkfid);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * params[0] is a JSON array string whose entries are themselves user JSON strings. New users
	 * are stored, and agents are announced as joins without a forced refresh.
	 */
	private void onPublish_remoteNotifyUserList(JSONArray params) {
		try {
			if (params == null)
				return;
			NtLog.i_logic(new String[] { "Tchat--> userList  msg = " + params.toString() });
			if (params.length() <= 0)
				return;
			String usersjsonarraystr = params.getString(0);
			JSONArray usersjsonarray = new JSONArray(usersjsonarraystr);
			for (int i = 0; i < usersjsonarray.length(); i++) {
				String usersinfo = usersjsonarray.getString(i);
				JSONObject usersjsonobject = new JSONObject(usersinfo);
				String uid = usersjsonobject.getString("userid");

				if (usersinfo != null) {
					ChatBaseUser updateuser = onChatBaseUserChanged(usersjsonobject);
					if ((_chatUsers.get(uid) == null) && (updateuser != null)) {
						_chatUsers.put(uid, updateuser);
					}
					if (_chatUsers.get(uid) != null && XNCoreUtils.isKFID(uid)) {
						notifyUserChanged2UI(_chatUsers.get(uid), 1, false, 6);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches pushes by their "method" name and ignores unknown methods. A message without
	 * "method", or with malformed JSON, is dropped by the catch.
	 */
	@Override
	public void onPublish(String message) {
		try {
			JSONObject msgJson = new JSONObject(message);
			String method = msgJson.getString("method");
			NtLog.i_ui(new String[] { "tchat-->下行消息==" + msgJson });
			// The unread count for this setting is cleared after any LoginResult, whether the
			// login succeeded or not.
			if (method.equals("LoginResult")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_LoginResult(params);
				XPush.clearSettingUnReadMsgCount(GlobalParam.getInstance()._appContext, _settingid);
			} else if (method.equals("remoteHistroyMessage")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				String paramsstr = params.getString(0);
				onPublish_remoteHistoryMessage(paramsstr);
			} else if (method.equals("remoteSendMessage")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteSendMessage(params);
			} else if (method.equals("remoteSearchWaiter")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteNotifyUserInformation(params, 1);
			} else if (method.equals("remoteNotifyUserInformation")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteNotifyUserInformation(params, 2);
			} else if (method.equals("remoteNotifyUserEnter")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteNotifyUserEnter(params);
			} else if (method.equals("remoteNotifyUserLeave")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteNotifyUserLeave(params);
			} else if (method.equals("remoteNotifyUserClose")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteNotifyUserClose(params);
			} else if (method.equals("remoteNotifySessionScene")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteNotifySessionScene(params);
			} else if (method.equals("remoteRequestEvalute")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteRequestEvalute(params);
			} else if (method.equals("remoteNotifyUserInputing")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteNotifyUserInputing(params);
			} else if (method.equals("remoteNotifyUserList")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteNotifyUserList(params);
			} else if (method.equals("remoteNotifyTransferAction")) {
				;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acknowledgements for this client's own publishes. For a sent message, the msgid, type and
	 * msgtype are read from its XML and passed to the router, so it can mark the send as succeeded
	 * or failed.
	 */
	@Override
	public void onPublishACK(boolean success, String message) {
		try {
			JSONObject msgJson = new JSONObject(message);
			String method = msgJson.getString("method");
			if (method.equals("remoteSendMessage")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				if (params == null)
					return;
				NtLog.i_logic(new String[] { "onPublish_remoteSendMessage, params =" + params.toString() });
				if (params.length() < 4)
					return;
				String msgxml = params.getString(3);
				NtLog.i_logic(new String[] { "onPublish_remoteSendMessage, msgxml =" + msgxml });
				if (msgxml == null || msgxml.trim().length() == 0)
					return;
				if (success) {
					NtLog.i_logic(new String[] { "loginXPush, thisTimeHasChat=" + thisTimeHasChat });
					// Only the first successful send of this session updates the push right and
					// its expiration time.
					if (!thisTimeHasChat) {
						thisTimeHasChat = true;
						XPushRight.changeUserRight(GlobalParam.getInstance()._appContext, true);
						XPushRight.refreshUserRightExpirationTime(GlobalParam.getInstance()._appContext);
					}
				}
				Map<String, String> msgValueMap = XmlParseUtil.pullFromXMLToMap(msgxml, null);

				String msgidsuccess = msgValueMap.get("msgid");
				String msgtype = msgValueMap.get("type");
				String msgsubtype = msgValueMap.get("msgtype");

				NtLog.i_logic(
						new String[] { "Tchat-->上行确认消息  " + " result = " + success + " msgid= " + msgidsuccess });
				if (msgidsuccess == null || msgidsuccess.trim().length() == 0)
					return;

				_msgrouter.onSendMessageACK(success, msgidsuccess, msgtype, msgsubtype);

			}
			// An acknowledged evaluation reuses the incoming-request handler, so the UI is
			// notified only if the session and sender checks pass.
			if (method.equals("remoteRequestEvalute")) {
				JSONArray params = (JSONArray) msgJson.get("params");
				onPublish_remoteRequestEvalute(params);
				NtLog.i_logic(new String[] { "Tchat-->评价确认消息   result = " + success });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Transfer data supplies the session id when the chat type is not 0, but an existing
	 * connection's session id takes precedence; null becomes "". During creatOrWakeUpMqtt _appconn
	 * is still null, so the connection is created with the transfer or empty id.
	 */
	private String getSessionid() {
		String sessionid = "";
		if (getAPPChatType() != 0) {
			sessionid = GlobalParam.getInstance()._transferActionData.sessionid;
			NtLog.i_logic(new String[] { "sessionid_", "sessionid2="+sessionid });
		}
		if (_appconn != null) {
			sessionid = _appconn.getSessionid();
		}
		if (sessionid == null) {
			sessionid = "";
		}
		return sessionid;
	}

	/**
	 * 10000 when transfer data exists and names a different user than this setting; otherwise 0.
	 */
	private int getAPPChatType() {
		int chattype = 0;
		if (GlobalParam.getInstance()._transferActionData != null) {
			if (!_settingid.equals(GlobalParam.getInstance()._transferActionData.transferUserId)) {
				chattype = 10000;
			}
		}
		return chattype;
	}

	/**
	 * Stamps sender fields from global state and the current room session. If the global user name
	 * is blank, it is filled from the participant whose uid matches.
	 */
	public boolean makeupBaseMessage(BaseMessage msg) {
		try {
			if (msg == null)
				return false;
			msg.uid = GlobalParam.getInstance()._uid;
			msg.uname = GlobalParam.getInstance()._uname;
			msg.uicon = "";
			msg.usignature = "";
			msg.sessionid = _chatScene.sessionid;
			msg.settingid = _settingid;
			msg.settingname = _settingname;
			if (GlobalParam.getInstance()._uname == null || GlobalParam.getInstance()._uname.trim().length() == 0) {
				for (ChatBaseUser chatuser : _chatUsers.values()) {
					if (msg.uid.equals(chatuser.uid)) {
						GlobalParam.getInstance()._uname = chatuser.uname;
					}
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * msgtype 533 is routed without any wake logic. System messages (5) and greetings also never
	 * wake a sleeping or stopped session.
	 */
	public void sendMessage(BaseMessage bmsg) {
		try {
			if (bmsg.msgtype == 533) {
				_msgrouter.sendMessage(bmsg);
			} else {
				if (bmsg.msgtype != 5) {
					if(!bmsg.isGreet){
						NtLog.i_logic(new String[]{"startToRequest " + "_isWakeUp="+_isWakeUp+",_isStopToRequest="+_isStopToRequest+",isVisitorSendMessageFlag="+isVisitorSendMessageFlag});
						if (_isWakeUp == false || _isStopToRequest 
								|| ((autoconnect != 1) && (isVisitorSendMessageFlag == false))) {
							// The flag is set before startToRequest because that method returns at
							// once when autoconnect is 0 and the flag is still false.
							isVisitorSendMessageFlag = true;
							startToRequest(2);
						}
					}
				}
				_msgrouter.sendMessage(bmsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Visitor content is published only while logged in to the room. Otherwise it is silently
	 * skipped, with no queuing here.
	 */
	public void publishVisitorMSGWithACK(String message) {
		try {
			if (_appconn == null || _status != CS_LOGINTCHATSUCCESS)
				return;
			_appconn.publishWithACK(message);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs only a connection, because room login, keepalive and end-connection commands are sent
	 * before or around login.
	 */
	public void publishConnectMSGWithACK(String message) {
		try {
			if (_appconn == null)
				return;
			_appconn.publishWithACK(message);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void notifyInitResult2UI() {
		try {
			if (_listener != null) {
				_listener.onInitResult(GlobalParam.getInstance()._version, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flag 0 reports a leave, 1 a join and 2 an info change. hasUserEnter is cleared on every call
	 * and set again only for a join.
	 */
	public void notifyUserChanged2UI(ChatBaseUser user, int updateflag, boolean forceRefresh, int location) {
		try {
			if (_listener == null || _chatUsers == null)
				return;
			hasUserEnter = false;
			if (updateflag == 0) {
				_listener.onUserLeaveChat(_settingid, user.uid, user);
			}
			if (updateflag == 1) {
				_listener.onUserJoinChat(_settingid, user.uid, user, forceRefresh);
				hasUserEnter = true;
			}
			if (updateflag == 2) {
				_listener.onUserInfoChanged(_settingid, user.uid, user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifyChatSceneChanged2UI(ChatScene scene) {
		try {
			if (_listener != null) {
				_listener.onChatSceneChanged(_settingid, scene);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifyRequestEvaluate2UI(String uid) {
		try {
			if (_listener != null) {
				_listener.onInvitedEvaluate(_settingid, uid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void notifyUserInputing2UI(String uid) {
		try {
			if (_listener != null) {
				_listener.onUserInputing(_settingid, uid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks messages whose uid equals the global uid as the user's own before passing them to the
	 * listener.
	 */
	public void notifyChatMessage2UI(List<BaseMessage> bmsglist, BaseMessage bmsg, int msgstatus) {
		try {
			if (bmsg != null) {
				if (GlobalParam.getInstance()._uid.equals(bmsg.uid)) {
					bmsg.isSelfMsg = true;
				}
			}
			if (_listener != null) {
				_listener.onChatShowMessage(_settingid, bmsglist, bmsg, msgstatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the status together with the current agent's queue position. For example, a repeated
	 * status 4 with the queue falling from 3 to 2 still reaches the listener, while a repeated 4
	 * with an unchanged queue does not.
	 */
	public void notifyChatStaus2UI(int result, int status) {
		try {
			if (_listener == null)
				return;
			int queuingmnum = -1;
			boolean isNeedToNotify = false;
			if (_chatUsers != null) {
				if (_chatUsers.get(_currentkfuid) != null) {
					queuingmnum = ((ChatKFUser) _chatUsers.get(_currentkfuid)).queuingmnum;
					if (_lastQueuingmNum != queuingmnum) {
						isNeedToNotify = true;
						_lastQueuingmNum = queuingmnum;
					}
				}
			}

			// The listener is called only when the status or queue position changed, or once after
			// setJustComingInChatWindow(true), because justComingInChatWindowForStatus is cleared here.
			if (_lastStatus != status) {
				isNeedToNotify = true;
				_lastStatus = status;
			}
			if (isNeedToNotify == false) {
				if (justComingInChatWindowForStatus == false) {
					return;
				}
			}
			justComingInChatWindowForStatus = false;
			_listener.onConnectResult(_settingid, result, status, queuingmnum);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also passes this session's chat session id and setting name to the listener.
	 */
	public void notifyDeviceType2UI(String source, int deviceType) {
		try {
			if (_listener != null) {
				_listener.onNotifyDeviceType(_chatsessionid, _settingid, _settingname, source, deviceType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards error codes such as 10001 (server fetch failed) and 10003 (login timeout) from this
	 * class.
	 */
	public void notifyError2UI(int errcode) {
		try {
			if (_listener != null) {
				_listener.onError(errcode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
