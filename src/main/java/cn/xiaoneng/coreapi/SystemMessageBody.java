/*
 * Holds the fields of a system message, such as invitation, evaluation, goods and browsing-trail
 * data. It also builds the query URL for goods information. createProductURLByID reads the
 * management server from shared preferences and the site and user ids from the global parameter
 * singleton.
 */
package cn.xiaoneng.coreapi;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNSPHelper;

import java.net.URLEncoder;

public class SystemMessageBody {
	public int msgsubtype;				///<消息的子类型

	public int invitation_action = 0;	///<邀请消息的操作
	public int invitation_type = 0;		///<邀请窗口的类型
	public String invitation_srcUid;	///<邀请消息的发起者
	
	public String erp;					///<ERP参数
	public boolean istoevaluate = false;///<是否要对客服服务进行评价
	public String itemparam;			///<商品参数
	public boolean isonlyone = false;
	public boolean isnottosend = false;

	public String goodsid;			///<上传访客浏览的商品id
	public int goodShowType;		///<商品展示类型
	public String goodsshowurl;		///<商品展示URL
	public String itemProductURL;	///<商品URL

	public String sences;			/// <浏览路径
	public String proposal;			/// <建议
	public String parentpageurl;	/// <父窗口url
	public String parentpagetitle; 	/// <父窗口title

	public int solvestatus;	/// <是否解决
	public String solvestatustext;
	public int score;
	public String scoreresult;
	public int usermanagerAction;
	
	/**
	 * Returns null for a blank settingid, or when any step throws.
	 */
	static public String createProductURLByID(String settingid,
			String goodsid, String itemparam) {
		try {
			if (settingid == null || settingid.trim().length() == 0)
				return null;

			// A null or blank itemparam becomes "" so it encodes to an empty query value.
			if (itemparam == null || itemparam.trim().length() == 0) {
				itemparam = "";
			}

			XNSPHelper sp = new XNSPHelper(
					GlobalParam.getInstance()._appContext,
					GlobalParam.getInstance().getXNSDKconfigs()
							.get("xn_spname"));
			// Defaults to "", in which case the result starts with "/goodsinfo/api.php".
			String manageserver = sp.getValue("manageserver", "");
			String itemProductInfo = manageserver
					+ "/goodsinfo/api.php?siteid="
					+ GlobalParam.getInstance()._siteid
					+ "&itemid="
					+ URLEncoder.encode(goodsid, "UTF-8")
					+ "&itemparam="
					+ URLEncoder.encode(itemparam, "UTF-8")
					+ "&sellerid="
					+ XNCoreUtils.getSiteidFromSettingid(settingid)
					+ "&user_id="
					+ GlobalParam.getInstance()._shortuid
					+ "&type=json";

			NtLog.i_logic(new String[] {
					"商品消息    url&params = " + itemProductInfo});

			return itemProductInfo;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
