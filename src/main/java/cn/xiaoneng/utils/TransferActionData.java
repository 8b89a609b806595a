/*
 * Plain holder with no behaviour; both fields start null until filled.
 */
package cn.xiaoneng.utils;

/**
 * A chat transferred to another target: the session it continues and the user it went to.
 */
public class TransferActionData {
	public String sessionid = null;
	public String transferUserId = null;
}
