/*
 * Checks initSDK and login through what they return and what they leave in GlobalParam. That
 * covers the fields init fills, the error codes for bad input, and how the uid is built from the
 * site and the given id or a fallback. It also covers the stored basic info and the visitor data
 * offered to callers. No servers run, so errors are observed through return values and onError
 * lines in events.
 */
package cn.xiaoneng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatmsg.ChatTextMsg;
import cn.xiaoneng.coreapi.ChatParamsBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.im.XNIMService;
import cn.xiaoneng.utils.XNSPHelper;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 1 and 2: initialise the SDK and log a visitor in; and what callers read of the visitor (job 14). */
public class SdkTest extends SdkTestCase {

	@Test
	public void initialisesWithContextConfigAndDevice() {
		// Returns 0 on success. The network type is Wi-Fi because SdkTestCase gives Robolectric an
		// active Wi-Fi network.
		assertEquals(0, XNChatSDK.getInstance().initSDK(app, "kf_1000", "key", 0, 0));
		GlobalParam gp = GlobalParam.getInstance();
		assertTrue(gp._initSDK);
		assertTrue(gp._clientid.startsWith("sdk"));
		assertTrue(gp._machineid.length() > 0);
		assertEquals(GlobalParam.NETTYPE_WIFI, gp._netType);
		assertEquals("xnsdk", gp.getXNSDKconfigs().get("xn_spname"));
		// The flash server URL carries the siteid, the platform, the SDK version and the app key
		// as query values.
		assertTrue(gp.getFlashServerURL("kf_1000").endsWith("/func/getflashserver.php?siteid=kf_1000&from=AndroidSDK&version=2.6.6.0&appkey=key"));
	}

	@Test
	public void refusesBlankSiteidOrKeyAndStartsNoChat() {
		// A siteid of only a space gives 201. After a refused init, startChat returns null.
		assertEquals(201, XNChatSDK.getInstance().initSDK(app, " ", "key", 0, 0));
		assertNull(XNChatSDK.getInstance().startChat("kf_1000_1", "Service", new ChatParamsBody()));
		// An empty key gives 202.
		assertEquals(202, XNChatSDK.getInstance().initSDK(app, "kf_1000", "", 0, 0));
		assertNull(XNChatSDK.getInstance().startChat("kf_1000_1", "Service", new ChatParamsBody()));
	}

	@Test
	public void logsInWithSiteUidAndKeepsBasicInfo() throws Exception {
		XNChatSDK.getInstance().initSDK(app, "kf_1000", "key", 0, 0);
		assertEquals(0, XNChatSDK.getInstance().login("visitor1", "Mary Ann", 2, this, "0"));
		GlobalParam gp = GlobalParam.getInstance();
		assertEquals("kf_1000_ISME9754_visitor1", gp._uid);
		assertEquals("visitor1", gp._suid);
		// Level 2 gives _isvip 1, and the space in the name becomes an underscore.
		assertEquals("Mary_Ann", gp._uname);
		assertEquals("1", gp._isvip);
		JSONObject basic = new JSONObject(gp.readOrWriteDb.selectBasicInfo());
		assertEquals("kf_1000_ISME9754_visitor1", basic.getString("uid"));
		assertEquals(2, basic.getInt("userlevel"));
	}

	@Test
	public void blankUidTakesTheSitesLastOrTheMachineIdCutAt60() {
		XNChatSDK.getInstance().initSDK(app, "kf_1000", "key", 0, 0);
		XNChatSDK.getInstance().login("visitor1", "Mary", 1, this, "0");
		// A null uid after an earlier login on the same site reuses that site's uid and name.
		assertEquals(0, XNChatSDK.getInstance().login(null, null, 0, this, "0"));
		assertEquals("kf_1000_ISME9754_visitor1", GlobalParam.getInstance()._uid);
		assertEquals("Mary", GlobalParam.getInstance()._uname);

		String site = "kf_2000_with_a_rather_long_site_name";
		XNChatSDK.getInstance().initSDK(app, site, "key", 0, 0);
		assertEquals(0, XNChatSDK.getInstance().login("", "", 0, this, "0"));
		String uid = GlobalParam.getInstance()._uid;
		// The site is 36 characters. With the 10-character marker between site and id, that is 46,
		// so only 14 characters of the machine id fit before the cut at 60.
		assertEquals(60, uid.length());
		assertEquals((site + "_ISME9754_" + GlobalParam.getInstance()._machineid).substring(0, 60), uid);
	}

	@Test
	public void refusesBadUidTooLongUidAndLevelOutOfRange() {
		XNChatSDK.getInstance().initSDK(app, "kf_1000", "key", 0, 0);
		// A space or an exclamation mark in the uid gives 401.
		assertEquals(401, XNChatSDK.getInstance().login("bad uid!", "Mary", 0, this, "0"));
		String longest = "u123456789012345678901234567890123456789012".substring(0, 43);
		// The prefix kf_1000_ISME9754_ is 17 characters, so a 43-character id gives a 60-character
		// uid. One more character gives 401.
		assertEquals(0, XNChatSDK.getInstance().login(longest, "Mary", 0, this, "0"));
		assertEquals(60, GlobalParam.getInstance()._uid.length());
		assertEquals(401, XNChatSDK.getInstance().login(longest + "x", "Mary", 0, this, "0"));
		assertTrue(events.contains("error 401"));
		// Level 6 is out of range and gives 403. Both errors also reach onError.
		assertEquals(403, XNChatSDK.getInstance().login("visitor1", "Mary", 6, this, "0"));
		assertTrue(events.contains("error 403"));
	}

	@Test
	public void givesTheVisitorsIdentityAndUrlsToCallers() throws Exception {
		XNChatSDK.getInstance().initSDK(app, "kf_1000", "key", 0, 0);
		XNChatSDK.getInstance().login("visitor1", "Mary", 0, this, "3", "new", "tea");
		GlobalParam gp = GlobalParam.getInstance();
		String tid = gp.getTrailSessionid();
		// _log is 1 after the first id is asked for. Setting it to 0 and asking again returns the
		// same id and leaves _log at 0.
		assertEquals("1", gp._log);
		gp._log = "0";
		assertEquals(tid, gp.getTrailSessionid());
		assertEquals("0", gp._log);
		JSONObject user = new JSONObject(gp.getUserInfo());
		assertEquals("kf_1000_ISME9754_visitor1", user.getString("userId"));
		assertEquals(tid, user.getString("tid"));
		JSONObject h5 = new JSONObject(gp.getIdentityInfoForH5());
		assertEquals("visitor1", h5.getString("shortid"));
		assertEquals(gp._machineid, h5.getString("pcid"));
		String kefu = gp.getKefuURL("http://t2d.example/chat.php", "kf_1000_1", null);
		// The extra login arguments appear as userrank=3 and usertag=new,tea.
		assertTrue(kefu.startsWith("http://t2d.example/chat.php?query=requestchat&siteid=kf_1000&settingid=kf_1000_1&uids=kf_1000_1&uid=kf_1000_ISME9754_visitor1&userlevel=0&usertag=new,tea&userrank=3&"));
		// An empty settingid gives no URL.
		assertNull(gp.getKefuURL("http://t2d.example/chat.php", "", null));

		ChatTextMsg posted = new ChatTextMsg();
		gp.setPostFileHistory("/sdcard/a.jpg", posted);
		// A null message does not replace the one already kept for the path.
		gp.setPostFileHistory("/sdcard/a.jpg", null);
		assertEquals(posted, gp.getPostFileHistory("/sdcard/a.jpg"));
		assertNull(gp.getPostFileHistory(" "));

		XNIMService.getInstance().setOnceChatedFlag();
		// The flag is kept in the xnsdk preferences under the site uid followed by _oncechated.
		assertTrue(new XNSPHelper(app, "xnsdk").getBoolean("visitor1_oncechated"));
	}
}
