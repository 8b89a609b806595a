/*
 * Checks the SDK's builders and parsers without servers. Each message kind round-trips through
 * createJson and creatFromDB, and is read from server XML by createFromNET. The user classes parse
 * and merge JSON. Msg2Xml and TChatCommandString build outgoing XML and commands.
 * GlobalParam.saveServers reads the server list. logIn runs first in every test, because the
 * visitor's isself flag and the goods URL depend on the site and uid set by initSDK and login.
 */
package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatcore.ServersURL;
import cn.xiaoneng.chatmsg.ChatFileMsg;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatRichTextMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.chatmsg.ChatVideoMsg;
import cn.xiaoneng.chatmsg.ChatVoiceMsg;
import cn.xiaoneng.chatmsg.Msg2Xml;
import cn.xiaoneng.chatmsg.TChatCommandString;
import cn.xiaoneng.coreapi.ChatKFUser;
import cn.xiaoneng.coreapi.ChatVisitUser;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.utils.XmlParseUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The builders a caller uses (job 14), and the message kinds of jobs 6, 7 and 11. */
public class MessagesTest extends SdkTestCase {
	/**
	 * Agent info that createFromNET reads the sender's name from. With an empty externalname, the
	 * name comes from nickname, giving Alice. It is shared by all tests, and logIn puts the same
	 * values each time.
	 */
	private static final JSONObject AGENT = new JSONObject();

	@Before
	public void logIn() throws Exception {
		XNChatSDK.getInstance().initSDK(app, "kf_1000", "key", 0, 0);
		XNChatSDK.getInstance().login("visitor1", "Mary", 0, this, "0");
		AGENT.put("externalname", "").put("nickname", "Alice").put("usericon", "http://img.example/a/alice.png");
	}

	/**
	 * Parses the XML into a map and adds the settingid, which the parsed message takes as its own.
	 */
	private static Map<String, String> net(String xml) {
		Map<String, String> map = XmlParseUtil.pullFromXMLToMap(xml, null);
		map.put("settingid", "kf_1000_1");
		return map;
	}

	@Test
	public void eachKindComesBackFromItsStoredJson() {
		ChatTextMsg text = new ChatTextMsg();
		text.textmsg = "hi";
		text.fontsize = 14;
		text.bold = true;
		text.sendstatus = 1;
		text.uname = "Mary";
		// The last argument becomes msgtime, and a message made this way is marked as history.
		ChatTextMsg text2 = ChatTextMsg.creatFromDB("1", "u", "kf_1000_1", "s", text.createJson(), 5);
		assertEquals("hi", text2.textmsg);
		assertEquals(14, text2.fontsize);
		assertTrue(text2.bold && text2.isHistoryMsg);
		assertEquals(1, text2.sendstatus);
		assertEquals("Mary", text2.uname);
		assertEquals(5, text2.msgtime);

		ChatRichTextMsg rich = new ChatRichTextMsg();
		rich.textmsg = "<b>hi</b>";
		assertEquals("<b>hi</b>", ChatRichTextMsg.creatFromDB("2", "u", "kf_1000_1", "s", rich.createJson(), 5).textmsg);

		ChatPictureMsg picture = new ChatPictureMsg();
		picture.picturethumb = "http://img.example/t.jpg";
		picture.picturesource = "http://img.example/s.jpg";
		picture.isemotion = 1;
		ChatPictureMsg picture2 = ChatPictureMsg.creatFromDB("3", "u", "kf_1000_1", "s", picture.createJson(), 5);
		// Each kind reports its own msgtype: 2 for a picture, 8 for video and 4 for a file.
		assertEquals(2, picture2.msgtype);
		assertEquals("http://img.example/s.jpg", picture2.picturesource);
		assertEquals(1, picture2.isemotion);

		ChatVoiceMsg voice = new ChatVoiceMsg();
		voice.voiceurl = "http://media.example/v.amr";
		voice.voicelength = 7;
		ChatVoiceMsg voice2 = ChatVoiceMsg.creatFromDB("4", "u", "kf_1000_1", "s", voice.createJson(), 5);
		assertEquals("http://media.example/v.amr", voice2.voiceurl);
		assertEquals(7, voice2.voicelength);

		ChatVideoMsg video = new ChatVideoMsg();
		video.videourl = "http://media.example/v.mp4";
		video.pictureurl = "http://media.example/v.jpg";
		video.videolength = 30;
		ChatVideoMsg video2 = ChatVideoMsg.creatFromDB("5", "u", "kf_1000_1", "s", video.createJson(), 5);
		assertEquals(8, video2.msgtype);
		assertEquals("http://media.example/v.jpg", video2.pictureurl);
		assertEquals(30, video2.videolength);

		ChatFileMsg file = new ChatFileMsg();
		file.fileurl = "http://files.example/a.pdf";
		file.filename = "a.pdf";
		ChatFileMsg file2 = ChatFileMsg.creatFromDB("6", "u", "kf_1000_1", "s", file.createJson(), 5);
		assertEquals(4, file2.msgtype);
		assertEquals("a.pdf", file2.filename);

		ChatSystemMsg system = new ChatSystemMsg();
		system.msgsubtype = 59;
		system.productInfoURL = "http://shop.example/p?id=1";
		ChatSystemMsg system2 = ChatSystemMsg.creatFromDB("7", "u", "kf_1000_1", "s", system.createJson(), 5);
		assertEquals(59, system2.msgsubtype);
		assertEquals("http://shop.example/p?id=1", system2.productInfoURL);
	}

	@Test
	public void eachKindIsReadFromTheServersXml() {
		String agent = "kf_1000_ISME9754_T2D_agent";
		// Entities in the body are decoded. fontsize and bold come from attributes, msgtime from
		// the 9 passed in, and uname from AGENT.
		ChatTextMsg text = ChatTextMsg.createFromNET(agent, AGENT, 9,
				net("<msg type=\"1\" msgid=\"m1\" fontsize=\"12\" bold=\"true\">a &amp; b</msg>"), null, false);
		assertEquals("a & b", text.textmsg);
		assertEquals("m1", text.msgid);
		assertEquals("Alice", text.uname);
		assertEquals("kf_1000_1", text.settingid);
		assertTrue(text.bold);
		assertEquals(9, text.msgtime);

		assertEquals("<b>x</b>", ChatRichTextMsg.createFromNET(agent, AGENT, 9,
				net("<msg type=\"7\" msgid=\"m7\">&lt;b&gt;x&lt;/b&gt;</msg>"), false).textmsg);

		// The url attribute, with &amp; decoded, becomes picturethumb, and oldfile becomes
		// picturename.
		ChatPictureMsg picture = ChatPictureMsg.createFromNET(agent, AGENT, 9, net(
				"<msg type=\"2\" msgid=\"m2\" url=\"http://img.example/t.jpg?a=1&amp;b=2\" sourceurl=\"http://img.example/s.jpg\" oldfile=\"s.jpg\" emotion=\"0\">p</msg>"));
		assertEquals("http://img.example/t.jpg?a=1&b=2", picture.picturethumb);
		assertEquals("s.jpg", picture.picturename);

		// url becomes voicemp3 and length becomes voicelength.
		ChatVoiceMsg voice = ChatVoiceMsg.createFromNET(agent, AGENT, 9, net(
				"<msg type=\"6\" url=\"http://media.example/0.mp3\" size=\"10\" length=\"3\" sourceurl=\"http://media.example/0.amr\" msgid=\"m6\">v</msg>"));
		assertEquals(3, voice.voicelength);
		assertEquals("http://media.example/0.mp3", voice.voicemp3);

		ChatVideoMsg video = ChatVideoMsg.createFromNET(agent, AGENT, 9, net(
				"<msg type=\"8\" msgid=\"m8\" url=\"http://media.example/v.mp4\" pictureurl=\"http://media.example/v.jpg\" length=\"30\">v</msg>"));
		assertEquals("http://media.example/v.mp4", video.videourl);
		assertEquals(30, video.videolength);

		ChatFileMsg file = ChatFileMsg.createFromNET(agent, AGENT, 9,
				net("<msg type=\"4\" msgid=\"m4\" url=\"http://files.example/a.pdf\" oldfile=\"a.pdf\" size=\"9\">a.pdf</msg>"));
		assertEquals("a.pdf", file.filename);
		// The size is kept as text.
		assertEquals("9", file.filesize);

		ChatSystemMsg system = ChatSystemMsg.createFromNET(agent, AGENT, 9,
				net("<msg type=\"5\" msgid=\"m5\"><msgtype>5</msgtype><productInfoURL>http://shop.example/p</productInfoURL></msg>"));
		// An outer type 5 with inner msgtype 5 gives subtype 55.
		assertEquals(55, system.msgsubtype);
		assertEquals("http://shop.example/p", system.productInfoURL);

		// The picture parser returns null for a message of type 1.
		assertNull(ChatPictureMsg.createFromNET(agent, AGENT, 9, net("<msg type=\"1\" msgid=\"m9\">hi</msg>")));
	}

	@Test
	public void parsesAndMergesUsers() {
		ChatKFUser busy = ChatKFUser.createUser(
				"{\"userid\":\"kf_1000_ISME9754_T2D_a\",\"externalname\":\" \",\"nickname\":\"Alice\",\"status\":3,\"num\":4,\"usertype\":1,\"hasConnTchat\":1}");
		assertEquals("Alice", busy.uname);
		// A queue count of 4 gives queuingmnum 5, one more.
		assertEquals(5, busy.queuingmnum);
		assertEquals(1, busy.usertype);
		assertEquals(1, ChatKFUser.clone(busy).isenter);
		// Text that is not JSON gives null, not an exception.
		assertNull(ChatKFUser.createUser("not json"));

		ChatKFUser online = ChatKFUser.createUser("{\"userid\":\"kf_1000_ISME9754_T2D_a\",\"status\":1}");
		// The same userid with a new status merges and reports true. The name is kept because the
		// newer user has none.
		assertTrue(ChatKFUser.mergeUser(busy, online));
		assertEquals(1, busy.status);
		assertEquals("Alice", busy.uname);
		// Merging again changes nothing and reports false. A user with a different userid is not
		// merged, and the status stays 1.
		assertFalse(ChatKFUser.mergeUser(busy, online));
		assertFalse(ChatKFUser.mergeUser(busy, ChatKFUser.createUser("{\"userid\":\"kf_1000_ISME9754_T2D_b\",\"status\":0}")));
		assertEquals(1, busy.status);

		ChatVisitUser me = ChatVisitUser.createUser("{\"userid\":\"kf_1000_ISME9754_visitor1\",\"username\":\"Mary\",\"level\":2}");
		// The userid equals the logged-in uid, so the user is marked as self.
		assertTrue(me.isself);
		assertEquals(2, me.level);
		assertTrue(ChatVisitUser.mergeUser(me, ChatVisitUser.createUser("{\"userid\":\"kf_1000_ISME9754_visitor1\",\"username\":\"Maria\"}")));
		assertEquals("Maria", me.uname);
	}

	@Test
	public void buildsMessageXmlAndCommands() throws Exception {
		// The body has <, >, & and quotes escaped, while the attributes follow the arguments in
		// order.
		assertEquals("<msg type=\"1\" msgid=\"1\" fontsize=\"12\" color=\"0x000000\" italic=\"false\" bold=\"true\" underline=\"false\">a&lt;b&gt; &amp; &quot;c&quot;</msg>",
				Msg2Xml.getInstance().setTextMsg("1", "a<b> & \"c\"", 12, "0x000000", false, true, false));
		assertEquals("<msg type=\"5\" msgid=\"2\"><msgtype>5</msgtype><productInfoURL>http://shop.example/p?a=1&amp;b=2</productInfoURL></msg>",
				Msg2Xml.getInstance().setProductMsg("2", "http://shop.example/p?a=1&b=2"));
		assertEquals("<msg type=\"5\" msgid=\"3\"><msgtype>7</msgtype><param>order=9|lang=zh-CN</param></msg>",
				Msg2Xml.getInstance().setERPMsg("3", "order=9"));
		String evaluate = Msg2Xml.getInstance().setEvaluate("4", 5, 1, "fast & \"kind\" <3", "good", "solved");
		// The evaluate element holds a JSON array. Item 0 carries the score as text, and item 2
		// the comment with its special characters intact after the XML round trip.
		JSONArray items = new JSONArray(XmlParseUtil.pullFromXMLToMap(evaluate, null).get("evaluate"));
		assertEquals("5", items.getJSONObject(0).getJSONObject("value").getString("value"));
		assertEquals("fast & \"kind\" <3", items.getJSONObject(2).getString("value"));

		// Commands are JSON objects with a method name and a params array in argument order.
		JSONObject send = new JSONObject(TChatCommandString.command_remoteSendMessage("me", "c1", "s1", "<msg/>", 0));
		assertEquals("remoteSendMessage", send.getString("method"));
		assertEquals("[\"me\",\"c1\",\"s1\",\"<msg\\/>\",0]", send.getJSONArray("params").toString());
		// This command's method is onPredictMessage, not named after the builder.
		assertEquals("onPredictMessage", new JSONObject(TChatCommandString.command_remoteSendPredictMessage("me", "s1", "typ")).getString("method"));
		assertEquals("[\"c1\",\"s1\",\"me\",\"Mary\"]", new JSONObject(
				TChatCommandString.command_remoteRequestEvaluteMessage("c1", "s1", "me", "Mary")).getJSONArray("params").toString());
		assertEquals("[1,\"me\",\"c1\",2,\"s1\",\"kf\",\"why\",\"\"]", new JSONObject(
				TChatCommandString.command_notifyTransferAction(1, "me", "c1", 2, "s1", "kf", "why", "")).getJSONArray("params").toString());
		assertEquals("remoteNotifyUserInputing", new JSONObject(TChatCommandString.command_remoteNotifyUserInputing("c1", "s1", "me")).getString("method"));
		// The builder adds a 0 before the last argument: kf, c1, 3, me gives kf, c1, 3, 0, me.
		assertEquals("[\"kf\",\"c1\",3,0,\"me\"]", new JSONObject(
				TChatCommandString.command_remoteRequestUserManager("kf", "c1", 3, "me")).getJSONArray("params").toString());
	}

	@Test
	public void keepsTheServerListAndBuildsTheGoodsUrlFromIt() {
		GlobalParam gp = GlobalParam.getInstance();
		// A result of 0 saves nothing and returns null.
		assertNull(gp.saveServers("kf_1000", "<flashserver><result>0</result></flashserver>"));
		// tchatmqttserver is a semicolon-separated list. The first tcp entry is chosen, skipping
		// the ws one and leaving the backup unused.
		String list = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><flashserver><result>1</result>"
				+ "<t2dstatus>http://t2d.example/t2d/chat.php</t2dstatus>"
				+ "<tchatmqttserver>ws://x;tcp://mqtt.example:1883;tcp://backup.example</tchatmqttserver>"
				+ "<manageserver>http://manage.example</manageserver><trailserver>http://trail.example</trailserver></flashserver>";
		ServersURL servers = gp.saveServers("kf_1000", list);
		assertEquals("http://t2d.example/t2d/chat.php", servers._t2dstatus);
		assertEquals("tcp://mqtt.example:1883", servers._tchatmqttsever);
		// Saving stamps the time, marks the app key valid for result 1, and keeps the list in the
		// per-site map.
		assertTrue(servers._updateTimeStamp > 0);
		assertTrue(gp._appKeyValid);
		assertEquals(servers, gp.getServersFromMap("kf_1000"));
		// The URL uses kf_1000's manage server and siteid, the sellerid from the settingid's
		// prefix, and the login's site uid.
		assertEquals("http://manage.example/goodsinfo/api.php?siteid=kf_1000&itemid=1001&itemparam=&sellerid=kf_2000&user_id=visitor1&type=json",
				SystemMessageBody.createProductURLByID("kf_2000_1", "1001", null));

		// A result of 2 marks the app key invalid.
		gp.saveServers("kf_1000", list.replace("<result>1</result>", "<result>2</result>"));
		assertFalse(gp._appKeyValid);
	}
}
