/*
 * Carries the parameters used to open a chat connection. The constructor sets most strings to ""
 * so readers need not null-check them. kfuid and kfname start empty. sendMsg and
 * chatWindowClassName stay null until assigned.
 */
package cn.xiaoneng.coreapi;

/**
 * CLASS 连接参数
 */
public class ChatParamsBody {
	/**
	 * Created eagerly, so it is non-null unless reassigned.
	 */
	public ItemParamsBody itemparams = new ItemParamsBody();		///<商品参数

	public String erpParam;                         ///<ERP参数
    public String matchstr;                         ///<导入参数
	public String kfuid = "";						///<接入客服的id
	public String kfname = "";						///<接入客服名
	public String sendMsg;                          ///<页面携带的消息
	public String startPageTitle;                   ///<访客在网站哪个页面发起咨询
	public String startPageUrl;                     ///<发起咨询页面的URL
	public String headurl;                          ///<头像URL
	public String headlocaldir;                     ///<头像本地目录
	public int clickurltoshow_type;				///<消息链接点击后的显示方式
    public String chatWindowClassName;  /*开发者传过来的全局Activity窗口的类路径*/

    public ChatParamsBody()
    {
        erpParam = "";
        matchstr = "";
        startPageTitle = "";
        startPageUrl = "";
        headurl = "";
        headlocaldir = "";
        clickurltoshow_type = 0;
    }
}
