/*
 * Builds customer-service agent user objects from JSON text, copies them, and merges a newer
 * snapshot into an existing one. createUser fills fields from the JSON and picks a display name by
 * fallback. mergeUser overwrites only with non-blank strings and non-negative numbers, and reports
 * whether anything changed. Both read the global parameter singleton to derive a local icon path.
 * Each method catches any exception, prints it and returns null or false.
 */
package cn.xiaoneng.coreapi;

import cn.xiaoneng.chatcore.GlobalParam;

import org.json.JSONObject;

public class ChatKFUser extends ChatBaseUser {
	public static final int KEFU_STATUS_OFFLINE = 0;
	public static final int KEFU_STATUS_ONLINE = 1;
	public static final int KEFU_STATUS_INVISIBLE = 2;
	public static final int KEFU_STATUS_BUSY = 3;
	public static final int KEFU_STATUS_LEAVE = 4;
	public static final int KEFU_STATUS_UNKNOWN = 5;
	public static final int KEFU_STATUS_ROBERT = 6;
	
	//扩展
	public String nickname = null;					///<客服昵称数据
	public String externalname = null;				///<对外显示名数据
	public String sessionid = null;					///<会话id
	/**
	 * Stays -1 unless createUser sees the busy status; because mergeUser ignores negative values,
	 * a -1 in an incoming snapshot never clears a known queue number.
	 */
	public int queuingmnum = -1;                    ///<排队号
	public int usertype = 0; 						///<用户类型
	
	/**
	 * Omits nickname, sessionid, queuingmnum and usertype.
	 */
	@Override
	public String toString()
	{
		String result = "";
		result += " uid:" + uid;
		result += " status:" + status;
		result += " uname:" + uname;
		result += " usericon:" + usericon;
		result += " externalname:" + externalname;
		result += " usignature:" + usignature;
		result += " isenter:" + isenter;
		result += " sex:" + sex;
		result += " age:" + age;
		
		return result;
	}
	
	/**
	 * Returns null for null or blank text and for any parse failure, such as malformed JSON or a
	 * key whose value has the wrong type for getString/getInt.
	 */
	static public ChatKFUser createUser(String userinfostr)
	{
		try
		{
			if(userinfostr == null || userinfostr.trim().length() == 0)
				return null;
			JSONObject userjson = new JSONObject(userinfostr);
			ChatKFUser kfuser = new ChatKFUser();
			
			// utype 0 marks an agent; ChatVisitUser.createUser sets 1.
			kfuser.utype = 0;
			if(userjson.has("userid"))
			{
				kfuser.uid = userjson.getString("userid");
				// isself is set only when the parsed userid equals the global _uid.
				if(GlobalParam.getInstance()._uid.equals(kfuser.uid))
					kfuser.isself = true;
			}
			// The display name falls back from externalname to nickname to username, each step
			// taken only while uname is still null or blank. For example {"externalname":"
			// ","nickname":"Amy"} gives uname "Amy". The nickname and externalname fields
			// themselves are not filled here.
			if(userjson.has("externalname"))
				kfuser.uname = userjson.getString("externalname");
			if((kfuser.uname == null || kfuser.uname.trim().length() == 0) && userjson.has("nickname"))
				kfuser.uname = userjson.getString("nickname");
			if((kfuser.uname == null || kfuser.uname.trim().length() == 0) && userjson.has("username"))
				kfuser.uname = userjson.getString("username");
			if(userjson.has("usericon"))
			{
				kfuser.usericon = userjson.getString("usericon");
				// The local path is the configured picture directory plus the text after the last
				// "/": "a/b/c.png" gives dir + "c.png". With no slash, lastIndexOf returns -1, so
				// the whole string is appended.
				kfuser.usericonlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") +
									   kfuser.usericon.substring(kfuser.usericon.lastIndexOf("/")+1);
			}
			if(userjson.has("signature"))
				kfuser.usignature = userjson.getString("signature");
			if(userjson.has("sex"))
				kfuser.sex = userjson.getInt("sex");
			if(userjson.has("age"))
				kfuser.age = userjson.getInt("age");
			if(userjson.has("status"))
				kfuser.status = userjson.getInt("status");
			if(userjson.has("hasConnTchat"))
				kfuser.isenter = userjson.getInt("hasConnTchat");
            // This must run after status is read. optInt yields 0 when "num" is absent, so a busy
            // agent gets at least 1. For example, num 2 gives queuingmnum 3.
            if(kfuser.status == KEFU_STATUS_BUSY) {
                kfuser.queuingmnum = userjson.optInt("num") + 1;
            }
			
			if(userjson.has("usertype"))
				kfuser.usertype = userjson.getInt("usertype");
			
			return kfuser;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * The copy leaves out usericonlocal, isself and utype, so those keep the new object's
	 * defaults. A null argument returns null.
	 */
	static public ChatKFUser clone(ChatKFUser user)
	{
		try
		{
			if(user == null)
				return null;
			ChatKFUser result = new ChatKFUser();
			result.uid = user.uid;
			result.uname = user.uname;
			result.usericon = user.usericon;
			result.usignature = user.usignature;
			result.status = user.status;
			result.age = user.age;
			result.sex = user.sex;
			result.nickname = user.nickname;
			result.externalname = user.externalname;
			result.sessionid = user.sessionid;
			result.queuingmnum = user.queuingmnum;
			result.usertype = user.usertype;
			result.isenter = user.isenter;
			
			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	static public boolean mergeUser(ChatKFUser user, ChatKFUser tempuser)
	{
		try
		{
			if(user == null || tempuser == null)
				return false;
			
			boolean bresult = false;
			// A null uid in tempuser skips this check, so an id-less snapshot can be merged. A
			// different uid returns false before any field changes.
			if(tempuser.uid != null && tempuser.uid.equals(user.uid) == false)
				return false;
			
			// Each string field is replaced only when the new value is non-blank and differs, so a
			// blank value never clears existing data.
			if(tempuser.uname != null && tempuser.uname.trim().length() != 0 && tempuser.uname.equals(user.uname) == false)
			{
				user.uname = tempuser.uname;
				bresult = true;
			}
			if(tempuser.usericon != null && tempuser.usericon.trim().length() != 0 && tempuser.usericon.equals(user.usericon) == false)
			{
				user.usericon = tempuser.usericon;
				// The local icon path is rebuilt only when the icon actually changed, using the
				// same last-segment rule as createUser.
				user.usericonlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") +
									  user.usericon.substring(user.usericon.lastIndexOf("/")+1);
				bresult = true;
			}
			if(tempuser.nickname != null && tempuser.nickname.trim().length() != 0 && tempuser.nickname.equals(user.nickname) == false)
			{
				user.nickname = tempuser.nickname;
				bresult = true;
			}
			if(tempuser.externalname != null && tempuser.externalname.trim().length() != 0 && tempuser.externalname.equals(user.externalname) == false)
			{
				user.externalname = tempuser.externalname;
				bresult = true;
			}
			if(tempuser.usignature != null && tempuser.usignature.trim().length() != 0 && tempuser.usignature.equals(user.usignature) == false)
			{
				user.usignature = tempuser.usignature;
				bresult = true;
			}
			// Only sex values 0 or 1 are accepted. For the numeric fields below, negative values
			// count as unknown and are skipped.
			if(user.sex != tempuser.sex && tempuser.sex >= 0 && tempuser.sex <= 1)
			{
				user.sex = tempuser.sex;
				bresult = true;
			}
			if(user.age != tempuser.age && tempuser.age >= 0)
			{
				user.age = tempuser.age;
				bresult = true;
			}
			
			if(user.isenter != tempuser.isenter && tempuser.isenter >= 0)
			{
				user.isenter = tempuser.isenter;
				bresult = true;
			}
			if(user.status != tempuser.status && tempuser.status >= 0)
			{
				user.status = tempuser.status;
				bresult = true;
			}
			if(user.queuingmnum != tempuser.queuingmnum && tempuser.queuingmnum >= 0)
			{
				user.queuingmnum = tempuser.queuingmnum;
				bresult = true;
			}
			
			// True if at least one field was replaced. The caller's user object is changed in
			// place.
			return bresult;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
}
