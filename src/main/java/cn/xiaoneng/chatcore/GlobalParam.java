/*
 * Holds the SDK's process-wide state in one lazily created instance: site and app key, user
 * identity, device and network info, server addresses and flags that other classes read and write
 * directly. initParams stores site data and builds client and machine ids from _appContext.
 * loginParams then derives the long and short uids, saves the user per siteid in shared
 * preferences, opens the per-uid database and logs in to push. Server-address XML is parsed by
 * saveServers or getServers into ServersURL objects, and saveServers also caches them per siteid
 * with a timestamp. Validation helpers clear the *Islegal flags and report error codes through the
 * listener when one is set.
 */
package cn.xiaoneng.chatcore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.coreapi.XNSDKCoreListener;
import cn.xiaoneng.db.DatabaseManager;
import cn.xiaoneng.db.DatabaseOpenHelper;
import cn.xiaoneng.store.XNChatCoreUtils;
import cn.xiaoneng.store.XNDbRAWHelper;
import cn.xiaoneng.utils.MyUtil;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.TransferActionData;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNSPHelper;
import cn.xiaoneng.xnserver.XNServer;
import cn.xiaoneng.xpush.XPush;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalParam {
	private static GlobalParam _globalParam = null;

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * field below is shared state.
	 */
	public static GlobalParam getInstance() {
		if (_globalParam == null) {
			_globalParam = new GlobalParam();
		}
		return _globalParam;
	}

	/**
	 * Parsed server addresses keyed by siteid; saveServers fills it and getServersFromMap reads
	 * it.
	 */
	private Map<String, ServersURL> _serversURLmap = new HashMap<String, ServersURL>();

	public boolean _initSDK = false; // 初始化SDK是否成功
	public boolean _getSeversSuccess = true; // 获取服务器地址

	public String _siteid = null; // 创建SDK 后唯一确定的siteid
	public String _appkey = null; // 创建SDK 后唯一确定的appkey
	public boolean _appKeyValid = true; // 验证appkey是否有效

	public String _clientid = null; // 程序安装初始化 唯一确定的clientid 本地保存到SP
	public String _machineid = null; // 设备的机器码 从设备上 自动获取

	public String _device = null; // 安卓设备 平台信息 自动识别
	public String _uid = null; // 初次登陆时，唯一确定的客户id
	public String _shortuid = null; // 小能后台业务使用的uid 不能超过60个英文字符
	public String _suid = null; // 小能后台业务使用的 短uid
	public String _uname = null;
	public int _userlevel = 0;  // 正式身份标识
	public int _netType = 0; // 网络类型

	public String _version = null; // SDK版本 自动识别
	public String _trailsessionid = null; // 试用接口 唯一确定的会话id TrailSession

	public String _flashserverfromweb = null; // 由接待方定制的获取服务器地址的url字符串
												// 以/结尾，
												// 不用写/func/getflashserver.php
												// 仅当初始化SDK时为Model二
	public String _isvip = null; // 用户级别转换为 是一个VIP：1 不是VIP：0

	public boolean firstClickRobot = true; // true 第一次点击转人工 false 非第一次点击转人工
	public boolean robotCanClick = false; // 转人工按钮是否点击

	public long _servertimecorrect = 0; // 本地手机时间和SERVER时间有误差 以ms为单位

	public final static int NETTYPE_NONE = 0;
	public final static int NETTYPE_WIFI = 1;
	public final static int NETTYPE_MOBILE = 2;

	/**
	 * 24 hours in milliseconds (86,400,000); getTrailSessionid keeps returning the same id until
	 * this much time has passed since it was made.
	 */
	private final static long MAX_TRAIL_SESSION_TIMEOUT = 24 * 60 * 60 * 1000;
	/**
	 * 900,000 ms; getServersFromMap compares a cached entry's age against it.
	 */
	private final static long MAX_SERVERURL_TIMEOUT = 15 * 60 * 1000;// 15分钟
																		// 缓存超时SERVER地址
																		// 15*60*1000
	private long _lastTrailSession = 0; // 最后一次产生 _trailsessionid

	private DatabaseOpenHelper creatDb = null;
	public XNDbRAWHelper readOrWriteDb = null;

	public Context _appContext = null;

	/**
	 * Keyed by local file path; setPostFileHistory stores only non-empty paths with non-null
	 * messages.
	 */
	private Map<String, BaseMessage> _postfilehistory = new HashMap<String, BaseMessage>(); // 本地文件字符串和message中字段的对应
	/**
	 * Filled lazily from shared preferences by getXNSDKconfigs; an empty map counts as not yet
	 * loaded.
	 */
	public Map<String, String> _xnconfigmap = new HashMap<String, String>(); // 用于保存SDK配置文件

	public ServersURL _initServers = null;
	public boolean _siteidIslegal = true;
	public boolean _sdkkeyIslegal = true;
	public boolean _uidIslegal = true;
	public boolean _unameIslegal = true;
	public boolean _ulevelIslegal = true;

	/**
	 * getTrailSessionid sets this to "1" whenever it creates a new trail session id.
	 */
	public String _log = "0"; // 写入统计日志的字段，成功上传到服务器后，置为0
	public int _model = 0; // MODEL_INSIDE 0 内部调用 或者 MODEL_OUTSIDE 1 外部调用
	public int _servertype = 0; // SERVERTYPE_ONLINE 0 正式服务器 ; SERVERTYPE_RD 1
									// 研发服务器 ; SERVERTYPE_TEST 2 测试服务器
	public String leavewords = ""; // 自定义离线留言字段

	public TransferActionData _transferActionData = null;

	private XNSDKCoreListener _xnSDKCoreListener;

	public boolean _togetunreadmsgfromtrailserver = true;
	public int _togetunreadmsgtimes = 0;

	public int _issingle = 0; // 默认为0，如果为1表示强制与机器人聊天
								// （这个参数是由接口传入，接待方通过该字段决定是否强制与机器人对话）

	public boolean isShowCard = false; // 是否展示强大的商品卡片功能，默认为否
	public boolean isShowVideo = false; // 是否展示视频聊天功能

	public boolean isUseHttps = false;// 设置是否启用HTTPS 默认为否

	public long sessionOverTimeLength = 5 * 60 * 1000;// 会话超时时长设置
	public long timeInMinuteBySet = 5 * 60 * 1000;// 会话超时时长设置，防止开发者从web端设置了会话时间，sdk拉回数据后仍旧使用默认时间

	public boolean isCrashed = false; // 用以标识SDK是否发生过crash

	Map<String, Integer> _unReadMsgSumMap = new HashMap<String, Integer>();

	public final static int PERMISSIONS_ERROR = 0; // 参数错误
	public final static int PERMISSIONS_DENIED = 1; // 权限被拒绝
	public final static int PERMISSIONS_GRANTED = 2; // 权限已允许

	public String tags = "";
	public String userrank = "0";
	public int trailmode = 0;
	public boolean inLeavePage = false;

	public String loginuname = "";

	// 初始化SDK
	public int initParams(String siteid, String appkey, int model,
			int servertype) {
		// Returns 0 on success, 201 for a blank siteid, 202 for a blank appkey (siteid is checked
		// first) and 203 if anything throws; the fields are still assigned when a check fails.
		try {
			_siteidIslegal = true;
			_sdkkeyIslegal = true;

			// The helpers' boolean results are ignored; they only clear the flags, and the return
			// code is chosen from those flags at the end.
			checkSiteid(siteid);
			checkAppkey(appkey);

			_siteid = siteid;
			_appkey = appkey;
			_model = model;
			_servertype = servertype;

			// 生成获取服务器地址的URL
			getFlashServerURL(siteid);

			_clientid = MyUtil.makeClientid(_appContext, null, _model); // 程序安装初始化
																		// ；唯一确定的客户id；接待方输入的参数
			_machineid = MyUtil.makeMachineId(_appContext, null); // 设备的机器码；接待方输入的参数
			_device = makeDevice();
			// The same version text is hardcoded in getKefuURL, so both places must be changed
			// together.
			_version = "2.6.6.0";
			// updateNetType reads _appContext; if it is null the exception is caught there and
			// NETTYPE_NONE is stored.
			_netType = updateNetType();

			if (!_siteidIslegal)
				return 201;
			else if (!_sdkkeyIslegal)
				return 202;
			else
				return 0;

		} catch (Exception e) {
			e.printStackTrace();
			return 203;
		}
	}

	// 设置登录信息
	public int loginParams(String shortuid, String uname, int userlevel,
			XNSDKCoreListener xnSDKCoreListener, String rank, String... tagsarr) {
		// Returns 0 on success, 401 for a bad or over-long uid, 402 when _unameIslegal is false,
		// 403 for a level outside 0..5 and 404 when anything throws.
		try {
			_uidIslegal = true;
			_unameIslegal = true;
			_ulevelIslegal = true;
			// Stored first so the validation helpers below can report errors through it.
			_xnSDKCoreListener = xnSDKCoreListener;

			// Checked before anything else so an out-of-range level fails fast: level 7 is clamped
			// to 5 and the call returns 403.
			_userlevel = makeUserlevel(userlevel);
			if (!_ulevelIslegal)
				return 403;

			// 设置shortuid前先进行shortuid合法性判断
			if (shortuid != null) {
				// Only letters, digits, underscore, @ and dot are allowed; an empty string also
				// passes because the pattern ends in *.
				_uidIslegal = checkUseridValid(shortuid);
			}
			if (!_uidIslegal)
				return 401;

			// The stored value is one JSON object mapping each siteid to
			// "shortuid@@uname@@userlevel", for example {"kf_1000":"u42@@Tom@@2"}.
			XNSPHelper uidinfosp = new XNSPHelper(_appContext, "xnuidinfo");
			String uidinfo = uidinfosp.getValue("uidinfo");

			// 按siteid保存uid、uname、userlevel
			if (shortuid != null && shortuid.trim().length() != 0) {
				try {
					JSONObject jo = null;
					if (uidinfo != null && uidinfo.trim().length() != 0) {
						jo = new JSONObject(uidinfo);
					} else {
						jo = new JSONObject();
					}
					// With no siteid yet nothing is added, but the object is still written back.
					if (_siteid != null) {
						jo.put(_siteid, shortuid + "@@" + uname + "@@"
								+ userlevel);
					}
					uidinfosp.putValue("uidinfo", jo.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {

				// 遍历json的方式
				try {
					// With no uid passed, the uid, name and level last saved for the current
					// siteid are restored, so a call without a uid reuses the previous login for
					// that site.
					JSONObject jo = null;
					if (uidinfo != null && uidinfo.trim().length() != 0) {
						jo = new JSONObject(uidinfo);
					} else {
						jo = new JSONObject();
					}

					String siteidsp = null;
					Iterator<String> iterator = jo.keys();
					// 将sharedPreferences中的值遍历出来并赋值给成员变量
					while (iterator.hasNext()) {
						// json对象中的name值即为siteid
						siteidsp = iterator.next();
						if (siteidsp != null && siteidsp.equals(_siteid)) {
							String shortuidanduname = jo.getString(siteidsp);
							// Only a value that splits into exactly three parts is used; a name
							// containing "@@" gives more parts and is skipped. A non-numeric level
							// makes parseInt throw, which the outer catch turns into 404.
							if (!"".equals(shortuidanduname)
									&& shortuidanduname != null
									&& shortuidanduname.split("@@").length == 3) {
								shortuid = shortuidanduname.split("@@")[0];
								uname = shortuidanduname.split("@@")[1];
								String userlevelstr = shortuidanduname
										.split("@@")[2];
								userlevel = Integer.parseInt(userlevelstr);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			loginuname = uname;

			// Only model 0 derives the name and uids here; in model 1, _uid, _uname and _shortuid
			// keep whatever they held before.
			if (_model == 0) {
				if (!TextUtils.isEmpty(rank)) {
					this.userrank = rank;
				}
				if (tagsarr != null && tagsarr.length > 0) {
					// Tags are joined with commas, so {"a","b"} becomes "a,b", which getKefuURL
					// sends as usertag.
					this.tags = TextUtils.join(",", tagsarr);
				}

				_uname = makeUsername(loginuname); // 联系人称呼
				if (!_unameIslegal)
					return 402;

				// makeLongUid checks the characters again and also the 60-character limit, so
				// _uidIslegal can turn false here even after the earlier check passed.
				_uid = makeLongUid(_siteid, shortuid, _machineid);
				if (!_uidIslegal) {
					return 401;
				}
				// 判断shortuid是否为空
				if (shortuid != null && shortuid.trim().length() != 0) {
					_shortuid = shortuid;
				} else {
					_shortuid = "";
				}
			}

			// 补充值的获取
			_suid = makeShortUid(_uid);
			_isvip = makeUserVip(userlevel);
			// Run a second time because userlevel may have been restored from preferences after
			// the first call.
			_userlevel = makeUserlevel(userlevel);
			if (!_ulevelIslegal) {
				return 403;
			}
			NtLog.i_ui("参数，_suid=" + _suid + ",_uid=" + _uid + ",_shortuid="
					+ _shortuid);
			// 保存uid，下次自动登录，uid相同，获取数据库id一致
			XNSPHelper sp = new XNSPHelper(_appContext,
					getXNSDKconfigs().get("xn_spname"));
			// Saved under the preferences file named by the xn_spname config entry, so a later
			// login with the same uid opens the same database.
			sp.putValue("uid", getInstance()._uid);

			// Must come after _uid is final, since the database file is named by it, and before
			// addBasicInfo, which writes through the readOrWriteDb created here.
			initCurrentUsersDB(null);

			XPush.loginXPush(_appContext, _siteid, _uid, _clientid);

			// 保存用户信息，创建保存基本信息表
			JSONObject basicinfojson = new JSONObject();
			try {
				basicinfojson.put("siteid", GlobalParam.getInstance()._siteid);
				basicinfojson.put("appkey", GlobalParam.getInstance()._appkey);
				basicinfojson.put("model", GlobalParam.getInstance()._model);
				basicinfojson.put("servertype",
						GlobalParam.getInstance()._servertype);
				basicinfojson.put("uid", GlobalParam.getInstance()._uid);
				basicinfojson.put("uname", GlobalParam.getInstance()._uname);
				basicinfojson.put("suid", GlobalParam.getInstance()._suid);
				basicinfojson.put("userlevel",
						GlobalParam.getInstance()._userlevel);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			readOrWriteDb.addBasicInfo(basicinfojson.toString());
			return 0;

		} catch (Exception e) {
			e.printStackTrace();
			return 404;
		}
	}

	// 该方法可获取用户信息
	public String getUserInfo() {
		// _trailsessionid is whatever getTrailSessionid last produced; JSONObject.put with a null
		// value drops the key, so unset fields are simply absent.
		JSONObject trailInfo = new JSONObject();
		try {
			trailInfo.put("clientId", _machineid);
			trailInfo.put("userId", _uid);
			trailInfo.put("userName", _uname);
			trailInfo.put("shortId", _shortuid);
			trailInfo.put("tid", _trailsessionid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return trailInfo.toString();

	}

	/**
	 * Identity JSON for H5 pages; device is fixed at 2 and, as in getUserInfo, null fields are
	 * left out.
	 */
	public String getIdentityInfoForH5() {
		JSONObject identityInfo = new JSONObject();
		try {
			identityInfo.put("device", 2);
			identityInfo.put("pcid", _machineid);
			identityInfo.put("tid", _trailsessionid);
			identityInfo.put("uid", _uid);
			identityInfo.put("shortid", _shortuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NtLog.i_ui("传给h5的用户信息=" + identityInfo.toString());
		return identityInfo.toString();

	}

	/**
	 * Model 0 always uses the shared table "listMsg"; model 1 uses a per-visitor table when a
	 * non-blank visitorid is given, and every other case falls back to "listMsg".
	 */
	public String getTableName(String visitorid) {
		// 依据调用模式和访客id确定消息表名
		if (_model == 0) {
			return "listMsg";
		} else if (_model == 1) {
			if (visitorid != null && visitorid.trim().length() != 0)
				return MyUtil.makeGuestTableName(visitorid);
			else
				return "listMsg";
		}
		return "listMsg";
	}

	// 消息表创建SQL
	public String getDbMSGTableCreateSQL(String msgtablename) {
		// The table name is concatenated straight into the SQL, so it must already be a valid
		// identifier; "if not exists" lets the statement be run repeatedly.
		String sql = "create table if not exists "
				+ msgtablename
				+ "(id integer primary key autoincrement,msgid varchar(50),uid varchar(50),settingid varchar(50),sessionid varchar(50),msgjson varchar(200),msgtime varchar(20))";
		return sql;
	}

	public void initCurrentUsersDB(String visitorid) {
		// Opens or creates the database file named by _uid with a message table, a chat session
		// table and a basic info table. Errors are only printed; if one occurs before the helpers
		// are replaced, readOrWriteDb keeps its old value.
		try {
			// 创建用户信息表
			String msgtablename = getTableName(visitorid);
			String listMsgSQL = getDbMSGTableCreateSQL(msgtablename);
			String chatSessionsInfoSQL = "create table if not exists chatSessionsInfo(id integer primary key autoincrement,settingid varchar(50),chatinfojson varchar(200))";
			String basicInfoSQL = "create table if not exists basicInfo(id integer primary key autoincrement,basicinfojson varchar(200))";

			// 构造创建表的SQL
			String[] sql = { listMsgSQL, chatSessionsInfoSQL, basicInfoSQL };
			// 构造创建表的名称
			String[] tableName = { "basicInfo", "chatSessionsInfo", msgtablename };
			// 数据库版本号
			int databaseVersion = 1;
			// Closes the database from the previous login before a new helper is built.
			if (readOrWriteDb != null) {
				DatabaseManager.getInstance().closeDatabase();
			}

			// For an existing file the CREATE statements are run directly; IF NOT EXISTS makes
			// them harmless for present tables and adds a new per-visitor message table when it is
			// missing.
			if (DatabaseManager.isDatabaseExisted(_appContext, _uid)) {
				creatDb = new DatabaseOpenHelper(_appContext, _uid,
						databaseVersion, sql, tableName);
				readOrWriteDb = new XNDbRAWHelper(creatDb);

				// 如果表已经存在，需要创建表命令
				SQLiteDatabase db = DatabaseManager.getInstance()
						.writableDatabase();
				// 创建表：创建用户信息表、会话表数据
				db.execSQL(basicInfoSQL);
				db.execSQL(chatSessionsInfoSQL);
				db.execSQL(listMsgSQL);
			} else {
				// 如果应用第一次使用数据库，需新建数据库文件并创建表
				creatDb = new DatabaseOpenHelper(_appContext, _uid,
						databaseVersion, sql, tableName);
				readOrWriteDb = new XNDbRAWHelper(creatDb);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 判断siteid合法性
	private boolean checkSiteid(String siteid) {
		// 判断siteid和appkey非空、合法等，支持对接方直接调用对接，便于验证
		if (siteid == null || siteid.trim().length() == 0) {
			// Whitespace-only ids fail too. The listener may still be null when called from
			// initParams, and then only the flag records the error.
			_siteidIslegal = false;
			if (_xnSDKCoreListener != null)
				_xnSDKCoreListener
						.onError(201);
			return false;
		} else {
			return true;
		}
	}

	// 判断sdkkey合法性
	private boolean checkAppkey(String appkey) {
		// 判断appkey非空、合法等，支持对接方直接调用对接，便于验证
		if (appkey == null || appkey.trim().length() == 0) {
			// Same rule as checkSiteid: null or whitespace-only fails and clears the flag.
			_sdkkeyIslegal = false;
			if (_xnSDKCoreListener != null)
				_xnSDKCoreListener
						.onError(202);
			return false;
		} else {
			return true;
		}
	}

	// 采用正则表达式判断
	private Boolean checkUseridValid(String importUid) {
		try {
			String regEx = "[a-zA-Z0-9_@.]*";
			// matches needs the whole string to fit, so "a.b@c_1" passes and "a-b" fails; a null
			// argument throws and is reported as invalid.
			return importUid.matches(regEx);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 采用正则表达式判断
	private Boolean checkUserNameValid(String importUname) {
		try {
			String regEx = "[a-zA-Z0-9_\u4e00-\u9fa5@.\\s]*";
			return importUname.matches(regEx);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds siteid + "_ISME9754_" + shortuid, using machineid when the uid is blank or invalid,
	 * and cuts the result to 60 characters. For siteid "kf_1000" the prefix is 17 characters long,
	 * so a shortuid may have at most 43.
	 */
	private String makeLongUid(String siteid, String shortuid, String machineid) {
		String longuid = null;
		try {
			// 对shortuid长度进行设置，siteid+ISME9754 约束名为siteid+ISME9754
			// 总UID不能超过60个英文字符
			// 判断shortuid的合法性
			if (shortuid != null) {
				_uidIslegal = checkUseridValid(shortuid);
			}
			if (!_uidIslegal) {
				shortuid = null;
				if (_xnSDKCoreListener != null)
					_xnSDKCoreListener
							.onError(401);
			}
			// 判断shortuid长度是否合法
			longuid = siteid + "_ISME9754_";
			// Too long is reported as 401, but the uid is kept and truncated below, so a _uid is
			// still produced while loginParams returns 401 from the flag.
			if (shortuid != null
					&& shortuid.length() > (60 - longuid.length())) {
				_uidIslegal = false;
				if (_xnSDKCoreListener != null)
					_xnSDKCoreListener
							.onError(401);
			}

			if (shortuid == null || shortuid.trim().length() == 0) {
				shortuid = machineid;
			}
			longuid = longuid + shortuid;
			// Cuts mainly an over-long shortuid or a long machineid fallback.
			if (longuid.length() > 60) {
				longuid = longuid.substring(0, 60);
			}
			return longuid;
		} catch (Exception e) {
			e.printStackTrace();
			// On an exception a guest uid built from two copies of the current time is used, also
			// cut to 60 characters.
			longuid = siteid + "_ISME9754_" + "guest"
					+ System.currentTimeMillis() + System.currentTimeMillis();
			if (longuid.length() > 60) {
				longuid = longuid.substring(0, 60);
			}
			return longuid;
		}
	}

	/**
	 * Returns the text after the first marker, so "kf_1000_ISME9754_u42" gives "u42"; index <= 0
	 * also covers a marker at position 0, and then the whole string comes back unchanged.
	 */
	private String makeShortUid(String longuid) {
		try {
			if (longuid == null || longuid.trim().length() == 0)
				return "";

			int index = longuid.indexOf("_ISME9754_");
			if (index <= 0)
				return longuid;

			return longuid.substring(index + "_ISME9754_".length());
		} catch (Exception e) {
			e.printStackTrace();
			return longuid;
		}
	}

	/**
	 * Only ASCII spaces become underscores before the cut to 32 characters, so "Tom Lee" becomes
	 * "Tom_Lee"; null or blank gives "".
	 */
	private String makeUsername(String username) {
		try {
			if (username == null || username.trim().length() == 0) {
				return "";
			}

			username = username.replace(" ", "_");
			if (username.length() > 32) {
				username = username.substring(0, 32);
			}
			return username;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Clamps to 0..5 and flags out-of-range input: -1 becomes 0 and 9 becomes 5, both clearing
	 * _ulevelIslegal and reporting 403. The flag is only ever cleared here, which is why
	 * loginParams resets it first.
	 */
	private int makeUserlevel(int userlevel) {
		try {
			boolean levelIsOutRange = false;
			if (userlevel < 0) {
				userlevel = 0;
				levelIsOutRange = true;
			}
			if (userlevel > 5) {
				userlevel = 5;
				levelIsOutRange = true;
			}

			if (levelIsOutRange) {
				_ulevelIslegal = false;
				if (_xnSDKCoreListener != null)
					_xnSDKCoreListener
							.onError(403);
			}

			return userlevel;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Level 0 or below gives "0", 1 or above gives "1"; it writes _isvip directly as well as
	 * returning it.
	 */
	private String makeUserVip(int userlevel) {
		try {
			if (userlevel <= 0)
				_isvip = "0";
			if (userlevel >= 1)
				_isvip = "1";
			return _isvip;
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		}
	}

	/**
	 * The id is the creation time in milliseconds and is reused for 24 hours: created at t, a call
	 * at t+1h still returns t, and a call after t+24h makes a new id. Each new id sets _log to
	 * "1".
	 */
	public String getTrailSessionid() {
		try {
			long nowTrailSession = System.currentTimeMillis();

			if (_lastTrailSession == 0
					|| (nowTrailSession - _lastTrailSession) > MAX_TRAIL_SESSION_TIMEOUT) {
				_lastTrailSession = nowTrailSession;
				_log = "1";
			}

			_trailsessionid = String.valueOf(_lastTrailSession);
			return _trailsessionid;
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback timestamp is returned but not stored.
			return String.valueOf(System.currentTimeMillis());
		}
	}

	/**
	 * Produces "Android_<release>_<model>"; with a null release the text starts with "_", and an
	 * empty result is replaced by the fixed fallback.
	 */
	private String makeDevice() {
		try {
			String device = "";
			if (Build.VERSION.RELEASE != null) { // 安卓平台通过Android.OS.Build判断操作系统版本
				device = "Android" + "_" + Build.VERSION.RELEASE;
			}
			if (Build.MODEL != null) {
				device = device + "_" + Build.MODEL;
			}
			if (device == null || device.length() < 2) {
				device = "Android unkonwn device";
			}
			return device;
		} catch (Exception e) {
			e.printStackTrace();
			return "Android unkonwn device";
		}
	}

	/**
	 * Only the type names WIFI and MOBILE are mapped, case-insensitively; any other connected type
	 * stays NETTYPE_NONE, as does an exception such as a null context.
	 */
	public int updateNetType() {
		try {
			int netType = GlobalParam.NETTYPE_NONE;
			ConnectivityManager manager = (ConnectivityManager) _appContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnected()) {
				netType = GlobalParam.NETTYPE_NONE;
			} else {
				String type = networkInfo.getTypeName();
				if (type.equalsIgnoreCase("WIFI")) {
					netType = GlobalParam.NETTYPE_WIFI;
				} else {
					if (type.equalsIgnoreCase("MOBILE")) {
						netType = GlobalParam.NETTYPE_MOBILE;
					}
				}
			}
			return netType;
		} catch (Exception e) {
			e.printStackTrace();
			return GlobalParam.NETTYPE_NONE;
		}
	}

	/**
	 * A custom base from _flashserverfromweb wins and must end with "/" because the path is
	 * appended directly. Otherwise the head comes from the config key for servertype 0, 1 or 2;
	 * any other type leaves it null, trim throws and the catch returns null.
	 */
	private String getFlashServerURLHead(Context context, int servertype) {
		try {
			if (_flashserverfromweb != null
					&& _flashserverfromweb.trim().length() != 0) {
				return _flashserverfromweb.trim()
						+ "func/getflashserver.php";
			}
			Map<String, String> xnsdkConfigMap = getXNSDKconfigs();
			if (xnsdkConfigMap == null) {
				return null;
			}
			String flashserverURLHead = null;
			if (servertype == 0) {
				flashserverURLHead = xnsdkConfigMap
						.get("xn_flashserver_url_online");
			} else if (servertype == 1) {
				flashserverURLHead = xnsdkConfigMap
						.get("xn_flashserver_url_rd");
			} else if (servertype == 2) {
				flashserverURLHead = xnsdkConfigMap
						.get("xn_flashserver_url_test");
			}
			return flashserverURLHead.trim();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 输入SiteID 返回获取服务器地址的URL
	public String getFlashServerURL(String siteid) {
		try {
			// 设置from
			String modelappfrom = null;
			if (_model == 0)
				modelappfrom = "AndroidSDK";
			if (_model == 1)
				modelappfrom = "AndroidAPP";

			// 依据服务器类型获取地址头
			String flashServerUrlHead = getFlashServerURLHead(_appContext,
					_servertype);
			if (flashServerUrlHead == null) {
				return null;
			}
			String flashserverURL = flashServerUrlHead + "?siteid=" + siteid
					+ "&" + "from=" + modelappfrom + "&" + "version="
					+ _version + "&appkey=" + _appkey;
			return flashserverURL;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public ServersURL getServersFromMap(String siteid) {
		// A blank siteid falls back to the current _siteid; null is returned when nothing is
		// cached for it.
		try {
			ServersURL servers = null;
			if (siteid == null || siteid.trim().length() == 0) {
				siteid = GlobalParam.getInstance()._siteid;
			}
			servers = _serversURLmap.get(siteid);

			long nowtime = System.currentTimeMillis();
			if (servers != null && servers._t2dstatus != null
					&& servers._updateTimeStamp > 0
					&& (nowtime - servers._updateTimeStamp < MAX_SERVERURL_TIMEOUT)) {
				_serversURLmap.put(siteid, servers);
			}

			return servers;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 解析服务器地址列表，缓存后按siteid保存
	public ServersURL saveServers(String siteid, String urlStr) {
		// Responses shorter than 80 characters give null. Longer text is parsed from XML with tag
		// "flashserver", and when a map results, the raw text and save time go to the
		// getflashserver preferences under keys suffixed with the siteid. The map, tagged with
		// siteidOrSellerid, is handed to XNServer, and the result becomes _initServers and the
		// cached entry with a fresh timestamp.
		try {
			Map<String, String> serversmap = null;
			if (urlStr != null && urlStr.trim().length() != 0) {
				NtLog.i_logic("打开聊窗，请求服务器地址！urlStr2222=" + urlStr);
				if (urlStr.length() < 80) {
					return null;
				} else {
					// 解析请求到的 返回的XML 转到Map中
					serversmap = XNCoreUtils.pullFromXMLToMapFU(
							"flashserver", urlStr, null);
					if (serversmap != null && serversmap.toString().length() != 0) {
						XNSPHelper sp = new XNSPHelper(_appContext,
								"getflashserver");
						sp.putValue("flashserverurl" + siteid, urlStr);
						sp.putValue("flashservertime" + siteid,
								String.valueOf(System.currentTimeMillis()));
					}
				}
			}
			// 解析请求到的Map
			ServersURL servers = saveServersFromMap(serversmap);

			serversmap.put("siteidOrSellerid", siteid);
			XNServer.setServersMap(_appContext, serversmap);

			_initServers = servers;
			servers.updateTimeStamp();
			if (servers != null && servers._updateTimeStamp > 0) {
				_serversURLmap.put(siteid, servers);
			}
			return servers;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public ServersURL getServers(String siteid, String urlStr) {
		// Parses like saveServers but only sets _initServers: no cache entry, preferences or
		// timestamp. A blank urlStr leaves the map null, and saveServersFromMap then returns an
		// empty ServersURL.
		try {
			Map<String, String> serversmap = null;
			if (urlStr != null && urlStr.trim().length() != 0) {
				serversmap = XNCoreUtils.pullFromXMLToMapFU(
						"flashserver", urlStr, null);
			}
			// 解析请求到的Map
			ServersURL servers = saveServersFromMap(serversmap);

			_initServers = servers;
			return servers;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies each address, and the three mqtt entries keep only their tcp part. A missing result
	 * counts as 1; any result other than 0 or 1 marks the appkey invalid. With a null map the
	 * exception is caught, the empty object is returned and _appKeyValid is left unchanged.
	 */
	private ServersURL saveServersFromMap(Map<String, String> serveraddress) {
		ServersURL servers = new ServersURL();
		try {
			servers._result = checkReturnResult(serveraddress
					.get("result"));
			servers._t2dstatus = serveraddress.get("t2dstatus");
			servers._tchatgourl = serveraddress
					.get("tchatgourl");
			servers._fileserver = serveraddress
					.get("fileserver");
			servers._manageserver = serveraddress
					.get("manageserver");
			servers._trailserver = serveraddress
					.get("trailserver");
			servers._immqttsever = validStr(
					serveraddress.get("immqttserver"),
					"tcp");
			servers._t2dmqttsever = validStr(
					serveraddress.get("t2dmqttserver"),
					"tcp");
			servers._tchatmqttsever = validStr(
					serveraddress.get("tchatmqttserver"),
					"tcp");
			servers._imsever2 = serveraddress.get("imserver2");
			servers._t2dsever2 = serveraddress
					.get("t2dserver2");
			servers._tchatsever2 = serveraddress
					.get("tchatserver2");
			servers._agentserver = serveraddress
					.get("agentserver");
			servers._historyserver = serveraddress
					.get("history");
			servers._coopurl = serveraddress.get("coopurl");
			servers._queryurl = serveraddress.get("queryurl");
			servers._apiserver = serveraddress.get("apiserver");

			_appKeyValid = checkAppkeyValid(servers._result);

			return servers;

		} catch (Exception e) {
			e.printStackTrace();
			return servers;
		}
	}

	private String validStr(String str, String startstr) {
		try {
			if (str == null || str.trim().length() == 0)
				return null;

			int start = str.indexOf(startstr);
			if (start < 0)
				return null;

			int end = str.substring(start).indexOf(";");

			if (end < 0) {
				return str.substring(start);
			} else if (end > 0) {
				return str.substring(start).substring(0, end);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 取命令返回结果值
	private int checkReturnResult(String resultstr) {
		// Blank or non-numeric text gives 1, so "abc" gives 1 and "3" gives 3.
		try {
			if (resultstr == null || resultstr.trim().length() == 0)
				return 1;

			return Integer.parseInt(resultstr);
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	// 只有结果为0或1时appkey有效
	private boolean checkAppkeyValid(int result) {
		if (result != 0 && result != 1) {
			return false;
		}
		return true;
	}

	public String getKefuURL(String t2durl, String settingid, String kefuid) {
		// A blank settingid gives null and a blank kefuid falls back to settingid. The level is
		// sent twice, as userlevel and as type, ts is the current time in ms, and values are
		// joined without URL encoding.
		try {
			if (settingid == null || settingid.trim().length() == 0) {
				return null;
			}

			if (kefuid == null || kefuid.trim().length() == 0) {
				kefuid = settingid;
			}
			String version = "2.6.6.0";
			String modelappfrom = "AndroidSDK";
			String getKefuURL = t2durl
					+ "?query=requestchat"
					+ "&siteid="
					+ GlobalParam.getInstance()._siteid
					+

					"&settingid="
					+ settingid
					+ "&uids="
					+ kefuid
					+ "&uid="
					+ GlobalParam.getInstance()._uid
					+ "&userlevel="
					+ GlobalParam.getInstance()._userlevel
					+ "&usertag="
					+ this.tags
					+ "&userrank="
					+ GlobalParam.getInstance().userrank
					+
					"&issingle=" + _issingle
					+ "&cid=" + GlobalParam.getInstance()._machineid + "&type="
					+ GlobalParam.getInstance()._userlevel + "&ts="
					+ (new Date()).getTime() +

					"&from=" + modelappfrom + "&version=" + version;

			return getKefuURL;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Map<String, String> getXNSDKconfigs() {
		// Returns the cached map once it has entries; otherwise it reloads from shared preferences
		// on each call, and returns null when there is no context.
		try {
			if (_xnconfigmap != null && _xnconfigmap.size() > 0) {
				return _xnconfigmap;
			}

			if (_appContext == null) {
				return null;
			}
			_xnconfigmap = XNChatCoreUtils.getXNSDKconfigsFromSP(_appContext);
			return _xnconfigmap;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public BaseMessage getPostFileHistory(String filelocal) {
		// A blank path returns null without a lookup.
		if (filelocal == null || filelocal.trim().length() == 0) {
			return null;
		}

		return _postfilehistory.get(filelocal);
	}

	public void setPostFileHistory(String filelocal, BaseMessage message) {
		// A blank path or null message is ignored; a repeated path overwrites the earlier message.
		if (filelocal == null || filelocal.trim().length() == 0
				|| message == null) {
			return;
		}

		_postfilehistory.put(filelocal, message);
	}

}
