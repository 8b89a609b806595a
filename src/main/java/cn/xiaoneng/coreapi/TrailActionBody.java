package cn.xiaoneng.coreapi;

public class TrailActionBody {
	/**
	 * Five tag slots, all empty by default. Every string field starts empty instead of null.
	 */
	public String[] tags = { "", "", "", "", "" };	// 访客标签
	public String ttl = "";							// 页面标题
	public String sellerid = "";					// 商户id
	public String url = "";							// 当前页面url
	public String orderid = "";						// 订单id
	public String orderprice = "";					// 订单价格
	public String ref = ""; 						// 页面来源
	public String ntalkerparam = "";

	public int isvip = 0;							// 是否是vip
	public int userlevel = 0;						// 用户级别
}
