/*
 * Plain field holder with no behaviour. The strings start null and isself false, so a fresh object
 * describes no one until filled.
 */
package cn.xiaoneng.coreapi;

/**
 * What agents (ChatKFUser) and visitors (ChatVisitUser) share. Ints start at -1, which the merge
 * rules take as unknown.
 */
public class ChatBaseUser {
	public String uid = null;						///<用户id
	public String uname = null;						///<用户名
	public String usericon = null;					///<头像URL
	public String usericonlocal = null;				///<头像本地路径
	public String usignature = null;				///<签名
	public int utype = -1;							///<0 客服, 1 访客
	public int status = -1;							///<状态
	public int sex = -1;
	public int age = -1;
	public int isenter = -1;						///<是否已进入会话
	public boolean isself = false;					///<是否是自己
}
