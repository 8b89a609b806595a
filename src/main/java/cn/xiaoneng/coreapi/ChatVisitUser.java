/*
 * Builds visitor user objects from JSON text, copies them, and merges newer snapshots into
 * existing ones, mirroring ChatKFUser but with a visitor level. createUser parses known keys and
 * derives a local icon path from the global picture directory. mergeUser applies only meaningful
 * values (non-blank strings, non-negative numbers, sex 0 or 1) and returns whether anything
 * changed. Failures are caught, printed, and returned as null or false.
 */
package cn.xiaoneng.coreapi;

import cn.xiaoneng.chatcore.GlobalParam;

import org.json.JSONObject;

public class ChatVisitUser extends ChatBaseUser {
	/**
	 * mergeUser copies only non-negative levels, so a negative level in a snapshot leaves the
	 * stored one.
	 */
	public int level = 0;											///<访客等级

	@Override
	public String toString() {
		String result = "";
		result += " uid:" + uid;
		result += " status:" + status;
		result += " uname:" + uname;
		result += " usericon:" + usericon;
		result += " usignature:" + usignature;
		result += " isenter:" + isenter;
		result += " level:" + level;
		result += " sex:" + sex;
		result += " age:" + age;

		return result;
	}

	/**
	 * Null or blank text and any JSON or type error give null. The display name comes only from
	 * "username", with no fallback chain.
	 */
	static public ChatVisitUser createUser(String userinfostr) {
		try {
			if (userinfostr == null || userinfostr.trim().length() == 0)
				return null;
			JSONObject userjson = new JSONObject(userinfostr);
			ChatVisitUser vuser = new ChatVisitUser();

			// 1 marks a visitor; ChatKFUser uses 0.
			vuser.utype = 1;
			if (userjson.has("userid")) {
				vuser.uid = userjson.getString("userid");
				if (GlobalParam.getInstance()._uid.equals(vuser.uid))
					vuser.isself = true;
			}
			if (userjson.has("username"))
				vuser.uname = userjson.getString("username");
			if (userjson.has("usericon")) {
				vuser.usericon = userjson.getString("usericon");
				// The picture directory plus the part after the last "/": "x/y/me.jpg" becomes dir
				// + "me.jpg". A path with no slash is used whole.
				vuser.usericonlocal = GlobalParam.getInstance()
						.getXNSDKconfigs().get("xn_pic_dir")
						+ vuser.usericon.substring(vuser.usericon
								.lastIndexOf("/") + 1);
			}
			if (userjson.has("signature"))
				vuser.usignature = userjson.getString("signature");
			if (userjson.has("sex"))
				vuser.sex = userjson.getInt("sex");
			if (userjson.has("age"))
				vuser.age = userjson.getInt("age");
			if (userjson.has("status"))
				vuser.status = userjson.getInt("status");
			if (userjson.has("hasConnTchat"))
				vuser.isenter = userjson.getInt("hasConnTchat");
			if (userjson.has("level"))
				vuser.level = userjson.getInt("level");

			return vuser;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Copies level along with the common fields, but not usericonlocal, isself or utype. Null in
	 * gives null out.
	 */
	static public ChatVisitUser clone(ChatVisitUser user) {
		try {
			if (user == null)
				return null;
			ChatVisitUser result = new ChatVisitUser();
			result.uid = user.uid;
			result.uname = user.uname;
			result.usericon = user.usericon;
			result.usignature = user.usignature;
			result.status = user.status;
			result.age = user.age;
			result.sex = user.sex;
			result.isenter = user.isenter;
			result.level = user.level;

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	static public boolean mergeUser(ChatVisitUser user, ChatVisitUser tempuser) {
		try {
			if (user == null || tempuser == null)
				return false;

			boolean bresult = false;
			// An incoming null uid bypasses the identity check. A mismatched uid aborts with false
			// before any change.
			if (tempuser.uid != null && tempuser.uid.equals(user.uid) == false)
				return false;

			if (tempuser.uname != null
					&& tempuser.uname.trim().length() != 0
					&& tempuser.uname.equals(user.uname) == false) {
				user.uname = tempuser.uname;
				bresult = true;
			}
			// The icon and its local path change together, and only when the new icon is non-blank
			// and different.
			if (tempuser.usericon != null
					&& tempuser.usericon.trim().length() != 0
					&& tempuser.usericon.equals(user.usericon) == false) {
				user.usericon = tempuser.usericon;
				user.usericonlocal = GlobalParam.getInstance()
						.getXNSDKconfigs().get("xn_pic_dir")
						+ user.usericon.substring(user.usericon
								.lastIndexOf("/") + 1);
				bresult = true;
			}
			if (tempuser.usignature != null
					&& tempuser.usignature.trim().length() != 0
					&& tempuser.usignature.equals(user.usignature) == false) {
				user.usignature = tempuser.usignature;
				bresult = true;
			}
			// Sex outside 0..1 is ignored. For example, tempuser.sex 2 leaves user.sex as it was.
			if (user.sex != tempuser.sex && tempuser.sex >= 0
					&& tempuser.sex <= 1) {
				user.sex = tempuser.sex;
				bresult = true;
			}
			if (user.age != tempuser.age && tempuser.age >= 0) {
				user.age = tempuser.age;
				bresult = true;
			}
			if (user.isenter != tempuser.isenter && tempuser.isenter >= 0) {
				user.isenter = tempuser.isenter;
				bresult = true;
			}
			if (user.status != tempuser.status && tempuser.status >= 0) {
				user.status = tempuser.status;
				bresult = true;
			}
			// level uses the same non-negative rule as age, isenter and status.
			if (user.level != tempuser.level && tempuser.level >= 0) {
				user.level = tempuser.level;
				bresult = true;
			}

			// True when any field was replaced; user is modified in place.
			return bresult;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
