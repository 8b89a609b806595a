/*
 * Checks the logged-in visitor's message store through the XNDbRAWHelper that GlobalParam holds
 * after initSDK and login. Each test writes with that helper and reads back through it, except the
 * push test, which queries the listMsg table directly. The uid values follow the pattern the store
 * seems to test for sender: the visitor1 suffix for the visitor, T2D_agent for the agent.
 */
package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatmsg.ChatPictureMsg;
import cn.xiaoneng.chatmsg.ChatSystemMsg;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.db.DatabaseManager;
import cn.xiaoneng.store.XNDbRAWHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Job 11: the message store of the logged-in visitor. */
public class StoreTest extends SdkTestCase {
	/**
	 * Taken again before every test, after login, so it is the store of visitor1.
	 */
	private XNDbRAWHelper db;

	@Before
	public void logIn() {
		XNChatSDK.getInstance().initSDK(app, "kf_1000", "key", 0, 0);
		XNChatSDK.getInstance().login("visitor1", "Mary", 0, this, "0");
		db = GlobalParam.getInstance().readOrWriteDb;
	}

	/**
	 * Returns the same object with its own subtype, and sets textmsg to "text " plus msgid, so m2
	 * gives "text m2", the value the later asserts expect.
	 */
	private static <T extends BaseMessage> T message(T msg, String msgid, String settingid, long msgtime, String uid) {
		msg.msgid = msgid;
		msg.settingid = settingid;
		msg.msgtime = msgtime;
		msg.uid = uid;
		msg.textmsg = "text " + msgid;
		return msg;
	}

	/**
	 * m2 is added before m1 but expected after it, so order must come from msgtime (1000, then
	 * 2000). Only two rows are expected: m3 is under kf_1000_2 and the system message m4 is left
	 * out. Adding m2 again with sendstatus 1 must update its row rather than add one.
	 */
	@Test
	public void keepsEachSettingsMessagesInTimeOrderAndUpdatesAKnownMsgid() {
		db.addMsg(message(new ChatTextMsg(), "m2", "kf_1000_1", 2000, "kf_1000_ISME9754_visitor1"), "kf_1000_1", false);
		db.addMsg(message(new ChatTextMsg(), "m1", "kf_1000_1", 1000, "kf_1000_ISME9754_T2D_agent"), "kf_1000_1", false);
		db.addMsg(message(new ChatTextMsg(), "m3", "kf_1000_2", 3000, "kf_1000_ISME9754_visitor1"), "kf_1000_2", false);
		db.addMsg(message(new ChatSystemMsg(), "m4", "kf_1000_1", 4000, "kf_1000_ISME9754_visitor1"), "kf_1000_1", false);
		ChatTextMsg sent = message(new ChatTextMsg(), "m2", "kf_1000_1", 2000, "kf_1000_ISME9754_visitor1");
		sent.sendstatus = 1;
		db.addMsg(sent, "kf_1000_1", false);

		List<BaseMessage> msgs = db.selectMsg("kf_1000_1");
		assertEquals(2, msgs.size());
		assertEquals("m1", msgs.get(0).msgid);
		assertEquals("m2", msgs.get(1).msgid);
		assertEquals(1, msgs.get(1).sendstatus);
		assertEquals("text m2", msgs.get(1).textmsg);
		// A setting with no messages must give null, not an empty list.
		assertNull(db.selectMsg("kf_1000_3"));
	}

	/**
	 * With the third argument true, the stored msgjson is expected to shrink to three keys,
	 * textmsg and uname among them, with no msgtype.
	 */
	@Test
	public void rewritesAnXpushMessageToItsPreview() throws Exception {
		ChatTextMsg msg = message(new ChatTextMsg(), "x1", "kf_1000_1", 1000, "kf_1000_ISME9754_T2D_agent");
		msg.uname = "Alice";
		db.addMsg(msg, "kf_1000_1", true);
		db.addMsg(msg, "kf_1000_1", true); // the same push again keeps one row
		Cursor cursor = DatabaseManager.getInstance().readableDatabase().rawQuery("select msgjson from listMsg where msgid=?",
				new String[] { "x1" });
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		JSONObject json = new JSONObject(cursor.getString(0));
		cursor.close();
		assertEquals(3, json.length());
		assertEquals("text x1", json.getString("textmsg"));
		assertEquals("Alice", json.getString("uname"));
		assertFalse(json.has("msgtype"));
	}

	/**
	 * Chats are ordered by their latest message: kf_1000_2 at 3000 before kf_1000_1 at 2000,
	 * though a2 was added last. The picture b1 is expected to show as its preview text, and
	 * isSelfMsg is true for b1 (visitor1 uid) and false for a2 (agent uid).
	 */
	@Test
	public void listsChatsNewestFirstAndDeletesOne() {
		db.addMsg(message(new ChatTextMsg(), "a1", "kf_1000_1", 1000, "kf_1000_ISME9754_T2D_agent"), "kf_1000_1", false);
		db.addMsg(message(new ChatPictureMsg(), "b1", "kf_1000_2", 3000, "kf_1000_ISME9754_visitor1"), "kf_1000_2", false);
		db.addMsg(message(new ChatTextMsg(), "a2", "kf_1000_1", 2000, "kf_1000_ISME9754_T2D_agent"), "kf_1000_1", false);

		List<Map<String, Object>> chats = db.selectSettingList();
		assertEquals(2, chats.size());
		assertEquals("kf_1000_2", chats.get(0).get("settingid"));
		assertEquals("[图片消息]", chats.get(0).get("textmsg"));
		assertEquals(true, chats.get(0).get("isSelfMsg"));
		assertEquals("kf_1000_1", chats.get(1).get("settingid"));
		assertEquals("text a2", chats.get(1).get("textmsg"));
		assertEquals(false, chats.get(1).get("isSelfMsg"));

		// Deleting the chat must also remove its messages.
		db.deleteSettingListItem("kf_1000_2");
		assertNull(db.selectMsg("kf_1000_2"));
		assertEquals(1, db.selectSettingList().size());
	}

	/**
	 * A second add for a setting replaces the first, while the blank " " must leave Bob's info in
	 * place. Once everything is deleted, null is expected rather than an empty map.
	 */
	@Test
	public void keepsOneChatSessionInfoPerSetting() {
		db.addChatSessionInfo("kf_1000_1", "{\"kfname\":\"Alice\"}");
		db.addChatSessionInfo("kf_1000_1", "{\"kfname\":\"Alicia\"}");
		db.addChatSessionInfo("kf_1000_2", "{\"kfname\":\"Bob\"}");
		db.addChatSessionInfo("kf_1000_2", " ");
		Map<String, String> infos = db.selectChatSessionsInfo();
		assertEquals(2, infos.size());
		assertEquals("{\"kfname\":\"Alicia\"}", infos.get("kf_1000_1"));
		assertEquals("{\"kfname\":\"Bob\"}", infos.get("kf_1000_2"));
		db.deleteChatSessionInfo("kf_1000_1");
		assertEquals(1, db.selectChatSessionsInfo().size());
		db.deleteChatSessionInfos();
		assertNull(db.selectChatSessionsInfo());
	}

	/**
	 * The empty add must not replace the stored record.
	 */
	@Test
	public void keepsOneBasicInfo() {
		db.addBasicInfo("{\"uid\":\"other\"}");
		db.addBasicInfo("");
		assertEquals("{\"uid\":\"other\"}", db.selectBasicInfo());
	}
}
