/*
 * Base class for every test. JUnit runs freshSdk before a subclass's own @Before, so the
 * subclasses set up on a reset SDK. The listener methods turn callbacks into text lines that tests
 * match by substring. onChatShowMessage also keeps the list it was handed in shown. find and count
 * scan a copy of a list. runUntil advances the main looper in small steps while polling a
 * condition, and await builds on it.
 */
package cn.xiaoneng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatcore.XNSDKCore;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatsession.ChatScene;
import cn.xiaoneng.coreapi.ChatBaseUser;
import cn.xiaoneng.coreapi.LeaveMsgSettingBody;
import cn.xiaoneng.coreapi.XNSDKCoreListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fresh SDK on a Wi-Fi network for each test, with this test as the app's listener: each
 * callback is kept in events as one line.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase implements XNSDKCoreListener {
	/**
	 * Filled by the callbacks below. Tests clear it between phases so old lines cannot satisfy a
	 * later await.
	 */
	protected final List<String> events = new ArrayList<String>();
	/**
	 * Replaced on each onChatShowMessage with a copy of the list it received.
	 */
	protected List<BaseMessage> shown = new ArrayList<BaseMessage>();
	protected Application app;

	@Before
	public void freshSdk() {
		// Clearing both singleton fields makes getInstance build new ones. Otherwise uid, init
		// state and sessions would carry over between tests.
		ReflectionHelpers.setStaticField(GlobalParam.class, "_globalParam", null);
		ReflectionHelpers.setStaticField(XNSDKCore.class, "_xnSDKCore", null);
		app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		// Sets the type name as well as the type code, so the network reads as Wi-Fi both ways.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
	}

	/**
	 * Runs the main looper until a line of lines contains text, or fails after 45 s: longer than
	 * the chat's 30 s MQTT retry, which the stand-in broker now and then needs when it drops a
	 * SUBSCRIBE that comes right after its CONNACK.
	 */
	protected static String await(List<String> lines, String text) throws InterruptedException {
		// An array lets the lambda store the matching line for return.
		String[] found = new String[1];
		runUntil(() -> (found[0] = find(lines, text)) != null, 45000);
		if (found[0] == null)
			throw new AssertionError("no line with \"" + text + "\" in " + lines);
		return found[0];
	}

	protected static String find(List<String> lines, String text) {
		// Scans a copy, so the list may grow while it is being read.
		for (String line : new ArrayList<String>(lines))
			if (line.contains(text))
				return line;
		return null;
	}

	protected static int count(List<String> lines, String text) {
		int count = 0;
		for (String line : new ArrayList<String>(lines))
			if (line.contains(text))
				count++;
		return count;
	}

	/** Runs the main looper, its clock 5 times as fast as real time, until done or ms have passed. */
	protected static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			// Each pass advances the looper's clock by 50 ms and runs what has fallen due. The
			// deadline, though, is measured in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return true;
			// The short real sleep gives the servers' threads time to deliver before the next
			// pass.
			Thread.sleep(10);
		}
		return false;
	}

	public void onInitResult(String taskid, int result) {
	}

	public void onStartChatResult(String strUid, int result) {
	}

	public void onLeaveMsgResult(int result) {
	}

	public void onConnectResult(String settingid, int connid, int connresult, int connresultinfo) {
		// connresultinfo is logged as the queue value, which is -1 when there is none.
		events.add("status " + connresult + " queue " + connresultinfo);
	}

	public void onUserJoinChat(String settingid, String strUid, ChatBaseUser inUser, boolean bJoinChat) {
		events.add("join " + strUid + " " + inUser.uname);
	}

	public void onUserLeaveChat(String settingid, String strUid, ChatBaseUser inUser) {
		events.add("leave " + strUid);
	}

	public void onUserInfoChanged(String settingid, String strUid, ChatBaseUser inUser) {
		events.add("info " + strUid + " " + inUser.uname);
	}

	public void onChatSceneChanged(String strUid, ChatScene newScene) {
		// The scene's productinfo is appended as its string form.
		events.add("scene " + newScene.devicetype + " " + newScene.productinfo);
	}

	public void onInvitedEvaluate(String strUid, String strMsgID) {
		events.add("evaluate " + strMsgID);
	}

	public void onUserInputing(String strUid, String strInputID) {
		events.add("typing " + strInputID);
	}

	public void onChatShowMessage(String strUid, List<BaseMessage> msgids, BaseMessage inMsg, int pushaction) {
		shown = new ArrayList<BaseMessage>(msgids);
		// A null inMsg means the whole window is being refreshed, logged with the list's size.
		// Otherwise pushaction is logged under the name sendstatus.
		if (inMsg == null)
			events.add("window " + msgids.size());
		else
			events.add("show " + inMsg.msgtype + " " + inMsg.textmsg + " sendstatus " + pushaction
					+ (inMsg.isSelfMsg ? " self" : " from " + inMsg.uname) + (inMsg.isHistoryMsg ? " history" : ""));
	}

	public void onNotifyUnreadMessage(String settingid, String strUid, String strFromID, String strMsgID, int arriveType,
			long updateUnRead, String extDataInfo) {
	}

	public void onNotifyDeviceType(String settingid, String strUid, String strFromID, String strMsgID, int arriveType) {
		// Logs only the arrive type, which carries the device type here.
		events.add("device " + arriveType);
	}

	public void onGotGoodsInfo(String goodsid, String goodsinfo) {
		events.add("goods " + goodsid + " " + goodsinfo);
	}

	public void onLeaveMsgSettings(String settingid, int msgformflag, String title, int count, List<LeaveMsgSettingBody> formlist) {
	}

	public void onEvalueSettings(String settingid, int evalform, int eval_required, String suggestion, int score_min,
			int score_max, int score_cnt, int score_defualt, int bsendmsg) {
	}

	public void onError(int result) {
		// Init and login errors reach tests as these lines, for example error 401.
		events.add("error " + result);
	}
}
