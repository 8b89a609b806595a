/*
 * Drives the SDK end to end against the ChatServers that each test starts. Every test calls
 * initSDK and login, opens a session with startChat, and steers the servers with command strings.
 * It then checks two logs: servers.log, which records what the servers received, and events, which
 * records what reached the listener. The main looper only advances inside await and runUntil, so
 * callbacks are observed there. GlobalParam is a shared singleton, and its flash server address
 * must point at the local HTTP port before initSDK. The chat field holds the open session so
 * stopServers can end it.
 */
package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatVideoMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.chatsession.ChatSession;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.utils.XNSPHelper;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.ChatServers;

/**
 * Jobs 3 to 10, 12 and 13 end to end: from the SDK's entry calls through the stand-in chat
 * servers, started for each test on free loopback ports, to what reaches the app's listener.
 */
public class ChatTest extends SdkTestCase {
	/**
	 * Uid the servers give their agent. The join, typing, evaluate and leave events must carry it.
	 */
	private static final String AGENT = "kf_1000_ISME9754_T2D_agent";
	private ChatServers servers;
	/**
	 * Lines the servers add for each request they handle. find and count read a copy of it, so it
	 * may grow while they scan.
	 */
	private List<String> server;
	/**
	 * Session opened by start. Tests that end it themselves set it to null so stopServers does not
	 * destroy it twice.
	 */
	private ChatSession chat;

	@Before
	public void startServers() throws Exception {
		servers = new ChatServers();
		// Ports 0 let the system choose free ports. httpPort then holds the one chosen.
		servers.start(0, 0);
		server = servers.log;
		// Must be set before initSDK so that the server list is fetched locally. The trailing
		// slash matters because paths such as func/getflashserver.php are appended directly.
		GlobalParam.getInstance()._flashserverfromweb = "http://127.0.0.1:" + servers.httpPort + "/";
		// Model 0 for every test. startsAChatInModel1 initialises again with 1.
		XNChatSDK.getInstance().initSDK(app, "kf_1000", "key", 0, 0);
		// The site uid visitor1 becomes kf_1000_ISME9754_visitor1, which the roomConnect lines
		// check. Passing this test as the listener sends every callback into events.
		XNChatSDK.getInstance().login("visitor1", "Mary", 0, this, "0");
	}

	@After
	public void stopServers() {
		if (chat != null)
			chat.destory();
		servers.stop();
	}

	/**
	 * sendMsg is null except in sendsThePagesMessageOnceAfterLogin, where it is the text the
	 * session must send once after login.
	 */
	private ChatSession start(String settingid, String sendMsg) {
		ChatParamsBody params = new ChatParamsBody();
		params.sendMsg = sendMsg;
		chat = XNChatSDK.getInstance().startChat(settingid, "Service", params);
		return chat;
	}

	/**
	 * Treats status 0 as logged in. It then idles the looper 300 ms more so work queued around
	 * that callback runs before the test goes on.
	 */
	private void loggedIn() throws Exception {
		start("kf_1000_1", null);
		await(events, "status 0");
		// A condition that is never true makes runUntil a plain wait: it always runs the full time
		// and returns false.
		runUntil(() -> false, 300);
	}

	/**
	 * Goes through the SDK entry point with no settingid. The test's single open session is the
	 * one whose server receives the text.
	 */
	private static void send(String text) {
		TextMessageBody body = new TextMessageBody();
		body.textmsg = text;
		XNChatSDK.getInstance().sendTextMessage(body);
	}

	@Test
	public void startsAChatUpToLoggedIn() throws Exception {
		start("kf_1000_1", null);
		// Login ends at status 0. The first callback is status 2, reported while the request is
		// still running.
		await(events, "status 0 queue -1");
		assertEquals("status 2 queue -1", events.get(0));
		assertNotNull(find(events, "join " + AGENT + " Alice"));
		assertNotNull(find(server, "T2D request for kf_1000_1: online"));
		assertNotNull(find(server, "roomConnect kf_1000_1 kf_1000_ISME9754_visitor1"));
		assertTrue(chat.isConnected());
		assertEquals(chat, XNChatSDK.getInstance().findChatSessionBySettingid("kf_1000_1"));
	}

	@Test
	public void waitsInTheQueueOfABusyAgentUntilServed() throws Exception {
		// The servers answer the T2D request with a busy agent and 4 waiting. The SDK reports
		// queue 5, one more than num, as ChatKFUser.createUser also shows.
		servers.command("state busy 4");
		start("kf_1000_1", null);
		await(events, "status 4 queue 5");
		// No room connection is made while the visitor is queued.
		assertNull(find(server, "roomConnect"));
		servers.command("state online");
		await(events, "status 0");
		// More than one T2D request shows the SDK kept asking while queued.
		assertTrue(count(server, "T2D request") > 1);
	}

	@Test
	public void anOfflineAgentStopsTheRequests() throws Exception {
		servers.command("state offline");
		start("kf_1000_1", null);
		await(events, "status 3");
		// The 3 s pause gives any repeated request time to appear, so a count of 1 proves the
		// requests stopped.
		runUntil(() -> false, 3000);
		assertEquals(1, count(server, "T2D request"));
		assertTrue(chat.isStopToRequest());
		assertNotNull(find(server, "statistics code=12"));
	}

	@Test
	public void aSettingT2dDoesNotServeGivesStatus3() throws Exception {
		// A settingid the servers' T2D refuses. The status is 3, statistics code 13 is sent, and
		// no room connection is made.
		start("kf_1000_9", null);
		await(events, "status 3");
		await(server, "statistics code=13");
		assertNull(find(server, "roomConnect"));
	}

	@Test
	public void aRobotAgentGivesStatus6() throws Exception {
		servers.command("state robot");
		start("kf_1000_1", null);
		await(events, "status 6");
	}

	@Test
	public void aServerListWithoutT2dIsAnErrorAndAskedAgain() throws Exception {
		// kf_3000 is a site the servers do not know. Its list has no T2D address, which gives
		// error 10001, and the list is fetched again within 10 s.
		start("kf_3000_1", null);
		await(events, "error 10001");
		runUntil(() -> count(server, "server list for kf_3000: unknown site") > 1, 10000);
		assertTrue(count(server, "server list for kf_3000: unknown site") > 1);
	}

	@Test
	public void anUnreachableFlashserverIsRetriedThenTheSavedListServes() throws Exception {
		// Read from the working server before the address is switched, so the saved copy points at
		// the local servers.
		String list = new String(new URL(GlobalParam.getInstance()._flashserverfromweb + "func/getflashserver.php?siteid=kf_1000")
				.openStream().readAllBytes(), StandardCharsets.UTF_8);
		XNSPHelper saved = new XNSPHelper(app, "getflashserver");
		saved.putValue("flashserverurlkf_1000", list);
		// The saved time is 16 minutes in the past. The test expects the SDK still to try the
		// network before falling back to this list.
		saved.putValue("flashservertimekf_1000", String.valueOf(System.currentTimeMillis() - 16 * 60 * 1000));
		AtomicInteger tries = new AtomicInteger();
		// Port 0 picks a free port. Closing the socket at the end of the try makes accept throw,
		// which ends the thread.
		try (ServerSocket down = new ServerSocket(0)) {
			new Thread(() -> {
				try {
					while (true) {
						try (Socket socket = down.accept()) {
							// Each connection gets a 503 with an empty body and is closed. tries
							// counts the answers written.
							socket.getOutputStream().write("HTTP/1.1 503 Down\r\nContent-Length: 0\r\n\r\n".getBytes());
							tries.incrementAndGet();
						}
					}
				} catch (Exception e) {
					// closed at the end of the test
				}
			}).start();
			// Switched after initSDK but before startChat, so the session's list fetches hit the
			// failing socket.
			GlobalParam.getInstance()._flashserverfromweb = "http://127.0.0.1:" + down.getLocalPort() + "/";
			start("kf_1000_1", null);
			runUntil(() -> chat.getServersURL() != null && chat.getServersURL()._t2dstatus != null, 20000);
			// Four fetches, each answered 503, happen before the saved list supplies the T2D
			// address.
			assertEquals(4, tries.get());
			assertEquals("http://127.0.0.1:" + servers.httpPort + "/t2d/chat.php", chat.getServersURL()._t2dstatus);
		}
	}

	@Test
	public void startsAChatInModel1() throws Exception {
		// Model 1 with a uid set directly on GlobalParam. A login with null uid and name keeps it,
		// as the roomConnect line shows.
		XNChatSDK.getInstance().initSDK(app, "kf_1000", "key", 1, 0);
		GlobalParam.getInstance()._uid = "kf_1000_ISME9754_app1";
		XNChatSDK.getInstance().login(null, null, 0, this, "0");
		start("kf_1000_1", null);
		await(events, "status 0");
		// In model 1 the first status is 5, and no T2D request is made.
		assertEquals("status 5 queue -1", events.get(0));
		assertNotNull(find(server, "roomConnect kf_1000_1 kf_1000_ISME9754_app1"));
		assertNull(find(server, "T2D request"));
		send("from the app");
		await(events, "from the app sendstatus 1");
		// Messages of settingid kf_1000_1 are kept in the table guest_kf_1000_1.
		assertEquals("guest_kf_1000_1", GlobalParam.getInstance().getTableName("kf_1000_1"));
		assertEquals("from the app", GlobalParam.getInstance().readOrWriteDb.selectMsg("kf_1000_1").get(0).textmsg);

		// Device type 3 comes back both as onNotifyDeviceType and as a scene change. The newest
		// shown message is a ChatSystemMsg carrying the product URL.
		servers.command("scene {\"devicetype\":3,\"source\":\"web\",\"productinfo\":{\"productInfoURL\":\"http://shop.example/p1\"}}");
		await(events, "device 3");
		await(events, "scene 3");
		assertEquals("http://shop.example/p1", ((ChatSystemMsg) shown.get(shown.size() - 1)).productInfoURL);
	}

	@Test
	public void sendsATextThatTheAckMarksSentAndTheStoreKeeps() throws Exception {
		loggedIn();
		send("hello");
		// The text is shown twice: first with sendstatus 0 when sent, then with 1 once the server
		// acknowledges it.
		await(events, "show 1 hello sendstatus 0 self");
		await(events, "show 1 hello sendstatus 1 self");
		await(server, "hello</msg>");
		List<BaseMessage> stored = GlobalParam.getInstance().readOrWriteDb.selectMsg("kf_1000_1");
		assertEquals("hello", stored.get(0).textmsg);
		// The stored row keeps the acknowledged sendstatus 1.
		assertEquals(1, stored.get(0).sendstatus);
	}

	@Test
	public void sendsThePagesMessageOnceAfterLogin() throws Exception {
		start("kf_1000_1", "I came from the sales page");
		await(server, "I came from the sales page</msg>");
		// The 3 s pause lets any repeated send show up, so a count of 1 proves it went out once.
		runUntil(() -> false, 3000);
		assertEquals(1, count(server, "I came from the sales page"));
		// find returns the first matching line, so this compares the first roomConnect with the
		// first line holding the page's message.
		assertTrue(server.indexOf(find(server, "roomConnect")) < server.indexOf(find(server, "sales page")));
	}

	@Test
	public void holdsAMessageSentBeforeLoginUntilLoggedIn() throws Exception {
		start("kf_1000_1", null);
		send("early");
		// Checked without running the looper, so the show event with sendstatus 0 is raised during
		// send itself, before login.
		assertEquals("show 1 early sendstatus 0 self", events.get(events.size() - 1));
		await(server, "early</msg>");
		assertNotNull(find(events, "status 0"));
		runUntil(() -> false, 2000);
		// The held message goes out once after login, and not again.
		assertEquals(1, count(server, "early</msg>"));
	}

	@Test
	public void sendsTheOtherKindsAsTheirXml() throws Exception {
		loggedIn();
		ChatPictureMsg picture = new ChatPictureMsg();
		// The ampersand in this URL must reach the server escaped as &amp;, as awaited below.
		picture.picturethumb = "http://img.example/t.jpg?a=1&b=2";
		chat.sendMessage(picture);
		ChatVoiceMsg voice = new ChatVoiceMsg();
		voice.voicemp3 = "http://media.example/v.mp3";
		voice.voicelength = 4;
		chat.sendMessage(voice);
		ChatVideoMsg video = new ChatVideoMsg();
		video.videourl = "http://media.example/v.mp4";
		chat.sendMessage(video);
		ChatFileMsg file = new ChatFileMsg();
		file.filename = "a&b.pdf";
		chat.sendMessage(file);
		// Each system message gets every field. The four subtypes give the evaluation, page title,
		// product and ERP forms awaited below, each with its own inner msgtype.
		String[] system = { "53", "58", "55", "57" };
		for (String subtype : system) {
			ChatSystemMsg msg = new ChatSystemMsg();
			msg.msgsubtype = Integer.parseInt(subtype);
			msg.score = 5;
			msg.parentpagetitle = "Sales";
			msg.itemProductURL = "http://shop.example/p1";
			msg.erp = "order=9";
			chat.sendMessage(msg);
		}
		await(server, "<msg type=\"2\" msgid=\"" + picture.msgid + "\" url=\"http://img.example/t.jpg?a=1&amp;b=2\"");
		await(server, "<msg type=\"6\" url=\"http://media.example/v.mp3\" size=\"null\" length=\"4\"");
		await(server, "<msg type=\"8\" msgid=\"" + video.msgid + "\" url=\"http://media.example/v.mp4\"");
		// The file name's ampersand is escaped in the oldfile attribute.
		await(server, "oldfile=\"a&amp;b.pdf\"");
		await(server, "<msgtype>3</msgtype><evaluate>[{\"name\":\"evaluation\"");
		await(server, "<msgtype>2</msgtype><parentpagetitle>Sales</parentpagetitle>");
		await(server, "<msgtype>5</msgtype><productInfoURL>http://shop.example/p1</productInfoURL>");
		// The ERP form appends lang=zh-CN to the erp value after a bar.
		await(server, "<msgtype>7</msgtype><param>order=9|lang=zh-CN</param>");
	}

	@Test
	public void receivesEachKindAndTheHistoryAtTheNextLogin() throws Exception {
		loggedIn();
		servers.command("say hi there");
		// A raw message string for the servers to push. The escaped body must arrive as the markup
		// <b>rich</b>.
		servers.command("msg <msg type=\"7\" msgid=\"r7\">&lt;b&gt;rich&lt;/b&gt;</msg>");
		servers.command("msg <msg type=\"2\" msgid=\"r2\" url=\"http://img.example/t.jpg\" sourceurl=\"http://img.example/s.jpg\">picture</msg>");
		servers.command("msg <msg type=\"6\" msgid=\"r6\" url=\"http://media.example/v.mp3\" sourceurl=\"http://media.example/v.amr\" length=\"3\">voice</msg>");
		servers.command("msg <msg type=\"8\" msgid=\"r8\" url=\"http://media.example/v.mp4\" length=\"9\">video</msg>");
		servers.command("msg <msg type=\"4\" msgid=\"r4\" url=\"http://files.example/a.pdf\" oldfile=\"a.pdf\">a.pdf</msg>");
		servers.command("msg <msg type=\"5\" msgid=\"r5\"><msgtype>5</msgtype><productInfoURL>http://shop.example/p</productInfoURL></msg>");
		await(events, "show 1 hi there sendstatus 1 from Alice");
		await(events, "show 7 <b>rich</b> sendstatus 1 from Alice");
		await(events, "show 2 picture sendstatus 1 from Alice");
		// Only the kind is checked for voice, not its text.
		await(events, "show 6");
		await(events, "show 8 video sendstatus 1");
		await(events, "show 4 a.pdf sendstatus 1");
		await(events, "show 5");
		// Seven messages are shown, but the store holds six.
		assertEquals(6, GlobalParam.getInstance().readOrWriteDb.selectMsg("kf_1000_1").size());

		chat.destory();
		await(server, "remoteEndConnection");
		// Cleared so the awaits below see only the new session's events.
		events.clear();
		start("kf_1000_1", null);
		// Starting the same settingid again replays the stored messages, flagged as history.
		await(events, "show 1 hi there sendstatus 1 from Alice history");
		await(events, "show 4 a.pdf sendstatus 1 from Alice history");
		// The second start opens a second room connection.
		assertEquals(2, count(server, "roomConnect"));
	}

	@Test
	public void handsTheChatsEventsToTheApp() throws Exception {
		loggedIn();
		servers.command("typing");
		servers.command("evaluate");
		servers.command("scene {\"devicetype\":3,\"source\":\"web\"}");
		servers.command("info Alicia");
		servers.command("leave");
		await(events, "typing " + AGENT);
		await(events, "evaluate " + AGENT);
		await(events, "scene 3");
		await(events, "leave " + AGENT);
		// The renamed agent is checked in the stored session info JSON rather than through an
		// event.
		String info = GlobalParam.getInstance().readOrWriteDb.selectChatSessionsInfo().get("kf_1000_1");
		assertEquals("Alicia", new JSONObject(info).getString("kfname"));
		// Cleared so the join event from login cannot satisfy the await below.
		events.clear();
		servers.command("enter");
		await(events, "join " + AGENT);
	}

	@Test
	public void sleepsWhenTheAgentClosesAndWakesOnTheNextMessage() throws Exception {
		loggedIn();
		// The agent closing the chat ends the room connection. After that the session stops its
		// requests.
		servers.command("close");
		await(server, "remoteEndConnection");
		runUntil(() -> false, 500);
		assertTrue(chat.isStopToRequest());
		send("are you there");
		await(server, "are you there</msg>");
		// The next message reconnects, giving a second roomConnect.
		assertEquals(2, count(server, "roomConnect"));
	}

	@Test
	public void sleepsWhenIdleAndWakesOnTheNextMessage() throws Exception {
		loggedIn();
		// Set to 500 so the session ends by itself after the first message, within await's limit.
		chat.timeInMinuteForSleep = 500;
		send("first");
		await(server, "first</msg>");
		await(server, "remoteEndConnection");
		send("second");
		await(server, "second</msg>");
		// The idle session reconnects to send the second message.
		assertEquals(2, count(server, "roomConnect"));
	}

	@Test
	public void theOpenedWindowGetsTheStoredHistoryAndTheStatusAgain() throws Exception {
		loggedIn();
		send("stored");
		await(events, "stored sendstatus 1");
		events.clear();
		// Marks the window as just opened. The SDK then replays the stored messages as a window
		// event (inMsg null, one message) and repeats status 0.
		chat.setJustComingInChatWindow(true);
		await(events, "window 1");
		await(events, "status 0");
		assertEquals("stored", shown.get(0).textmsg);
	}

	@Test
	public void endingTheChatReachesTheServer() throws Exception {
		loggedIn();
		chat.destory();
		await(server, "remoteEndConnection kf_1000_1 kf_1000_ISME9754_visitor1");
		// Set to null so stopServers does not destroy it again.
		chat = null;
	}

	@Test
	public void handsGoodsInfoOnAndFetchesItAgainAfterAFailure() throws Exception {
		loggedIn();
		// The goods URL is built on the local HTTP server, because the server list fetched at
		// start points there.
		String url = SystemMessageBody.createProductURLByID("kf_1000_1", "1001", null);
		assertTrue(url.startsWith("http://127.0.0.1:" + servers.httpPort + "/goodsinfo/api.php?"));
		XNChatSDK.getInstance().getGoodsInfo("kf_1000_1", url, false, false);
		// The callback gives the item id and the JSON the server returned.
		await(events, "goods 1001 {\"itemid\":\"1001\",\"name\":\"Green tea\",\"price\":\"12.00\"}");

		XNChatSDK.getInstance().getGoodsInfo("kf_1000_1", url.replace("1001", "2002"), false, false);
		// An unknown item is logged by the server as no such item. The SDK asks again, and within
		// 10 s a second request is expected.
		runUntil(() -> count(server, "goods info 2002") > 1, 10000);
		assertTrue(count(server, "goods info 2002: no such item") > 1);
		// No goods event reaches the app for the failed item.
		assertNull(find(events, "goods 2002"));
	}

	@Test
	public void sendsStatisticsToTheTrailServer() throws Exception {
		loggedIn();
		// Statistics code 16 reaches the trail server together with the visitor's uid.
		XNChatSDK.getInstance().sendStatisticalData(16);
		await(server, "statistics code=16 uid=kf_1000_ISME9754_visitor1");
	}
}
