/*
 * Runs the chat SDK end to end inside a Robolectric test, with this class acting as both the host
 * app and its listener. main stores the command-line words as the xn.text system property, runs
 * the test through JUnitCore and exits with the result. The test fakes a connected Wi-Fi network,
 * then calls initSDK, login (registering this object as the listener), startChat and, if text was
 * given, sendTextMessage. It then spins the main looper for xn.seconds. Listener callbacks are
 * delivered only while run advances that looper, and each one prints a single "[app]" line through
 * print.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatsession.ChatScene;
import cn.xiaoneng.chatsession.ChatSession;
import cn.xiaoneng.coreapi.ChatBaseUser;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.LeaveMsgSettingBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.coreapi.XNSDKCoreListener;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host app's part, with Robolectric as the host: initialise, log in, start a chat, open its
 * window, send the text given on the command line, print each listener callback as it comes, and
 * end the chat after -Dxn.seconds (60). It talks to the stand-in chat servers at the SDK
 * settings' address (127.0.0.1:8860); start them first, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample implements XNSDKCoreListener {

	public static void main(String[] args) {
		// The arguments are joined with single spaces, so the two arguments hello and there become
		// the text "hello there". With no arguments the property is the empty string and chat
		// sends nothing.
		System.setProperty("xn.text", String.join(" ", args));
		Result result = JUnitCore.runClasses(ChatExample.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit code is 0 only when every test passed and 1 otherwise, so scripts can check it.
		System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric's looper thread never ends by itself
	}

	@Test
	public void chat() throws Exception {
		// the host's network: Wi-Fi, connected
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		// Sets the private type-name field by reflection, so code that calls getTypeName on this
		// NetworkInfo sees "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		// Installs the faked Wi-Fi as the application's active network before initSDK runs, so the
		// network is already in place when the SDK first looks.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		// The returned code is printed, not checked. A failed init therefore shows up only in the
		// output and in what startChat returns next.
		print("initSDK", XNChatSDK.getInstance().initSDK(RuntimeEnvironment.getApplication(), "kf_1000", "examplekey", 0, 0));
		print("login", XNChatSDK.getInstance().login("visitor1", "Visitor", 0, this, "0"));
		ChatSession chat = XNChatSDK.getInstance().startChat("kf_1000_1", "Service", new ChatParamsBody());
		chat.setJustComingInChatWindow(true);
		TextMessageBody text = new TextMessageBody();
		// Reads the text that main stored. When the test is started by another runner the property
		// is unset and the empty default means nothing is sent.
		text.textmsg = System.getProperty("xn.text", "");
		if (text.textmsg.length() > 0)
			XNChatSDK.getInstance().sendTextMessage(text); // goes once the chat is logged in
		// The duration comes from -Dxn.seconds in seconds. For example, -Dxn.seconds=5 gives
		// run(5000), and leaving it unset gives run(60000).
		run(Long.getLong("xn.seconds", 60) * 1000);
		print("ending the chat");
		chat.destory();
		// Spins the looper for one more second so the callbacks queued by ending the chat are
		// delivered and printed before the test returns.
		run(1000);
	}

	/** Runs the main looper for ms, as an app's would run. */
	private static void run(long ms) throws InterruptedException {
		// The loop is bounded by wall-clock time. Each pass sleeps 10 ms of real time, letting
		// background threads progress, then advances the looper clock 10 ms and runs whatever
		// became due. A 1000 ms run makes at most about 100 passes.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private static void print(Object... words) {
		// Each word is appended through StringBuilder.append, so a null word prints as "null" and
		// numbers print in decimal.
		StringBuilder line = new StringBuilder("[app]");
		for (Object word : words)
			line.append(' ').append(word);
		System.out.println(line);
	}

	private static String user(ChatBaseUser user) {
		// Gives "uid (uname, status n)", or null when there is no user, which print then shows as
		// "null".
		return user == null ? null : user.uid + " (" + user.uname + ", status " + user.status + ")";
	}

	/**
	 * Starts at -1 so the first onInitResult is always printed, unless its result is itself -1.
	 */
	private int _lastInitResult = -1;

	public void onInitResult(String taskid, int result) {
		// comes on every run of the chat: printed when it changes
		if (result != _lastInitResult)
			print("onInitResult", taskid, result);
		// Only the result is compared; a changed taskid with the same result is not printed.
		_lastInitResult = result;
	}

	public void onStartChatResult(String strUid, int result) {
		print("onStartChatResult", strUid, result);
	}

	public void onLeaveMsgResult(int result) {
		print("onLeaveMsgResult", result);
	}

	public void onConnectResult(String settingid, int connid, int connresult, int connresultinfo) {
		print("onConnectResult", settingid, "result", connid, "status", connresult, "queue", connresultinfo);
	}

	public void onUserJoinChat(String settingid, String strUid, ChatBaseUser inUser, boolean bJoinChat) {
		print("onUserJoinChat", settingid, user(inUser));
	}

	public void onUserLeaveChat(String settingid, String strUid, ChatBaseUser inUser) {
		print("onUserLeaveChat", settingid, user(inUser));
	}

	public void onUserInfoChanged(String settingid, String strUid, ChatBaseUser inUser) {
		print("onUserInfoChanged", settingid, user(inUser));
	}

	public void onChatSceneChanged(String strUid, ChatScene newScene) {
		print("onChatSceneChanged", strUid, "devicetype", newScene.devicetype, "source", newScene.source, newScene.productinfo);
	}

	public void onInvitedEvaluate(String strUid, String strMsgID) {
		print("onInvitedEvaluate", strUid, strMsgID);
	}

	public void onUserInputing(String strUid, String strInputID) {
		print("onUserInputing", strUid, strInputID);
	}

	public void onChatShowMessage(String strUid, List<BaseMessage> msgids, BaseMessage inMsg, int pushaction) {
		// With no single message the call is treated as a refresh of the whole window, and only
		// the size of msgids is printed.
		if (inMsg == null) {
			print("onChatShowMessage", strUid, msgids.size(), "messages in the window");
			return;
		}
		// The visitor's own messages are labelled "visitor:" and others by sender name. pushaction
		// is printed under the label sendstatus.
		print("onChatShowMessage", strUid, inMsg.isSelfMsg ? "visitor:" : inMsg.uname + ":", "type", inMsg.msgtype,
				"\"" + inMsg.textmsg + "\"", "sendstatus", pushaction, inMsg.isHistoryMsg ? "(history)" : "");
	}

	public void onNotifyUnreadMessage(String settingid, String strUid, String strFromID, String strMsgID, int arriveType,
			long updateUnRead, String extDataInfo) {
		print("onNotifyUnreadMessage", settingid, strMsgID);
	}

	public void onNotifyDeviceType(String settingid, String strUid, String strFromID, String strMsgID, int arriveType) {
		print("onNotifyDeviceType", strFromID, strMsgID, arriveType);
	}

	public void onGotGoodsInfo(String goodsid, String goodsinfo) {
		print("onGotGoodsInfo", goodsid, goodsinfo);
	}

	public void onLeaveMsgSettings(String settingid, int msgformflag, String title, int count, List<LeaveMsgSettingBody> formlist) {
		print("onLeaveMsgSettings", settingid);
	}

	public void onEvalueSettings(String settingid, int evalform, int eval_required, String suggestion, int score_min,
			int score_max, int score_cnt, int score_defualt, int bsendmsg) {
		print("onEvalueSettings", settingid);
	}

	public void onError(int result) {
		print("onError", result);
	}
}
