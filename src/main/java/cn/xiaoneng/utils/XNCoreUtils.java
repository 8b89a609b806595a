/*
 * Classifies uids by marker text and splits settingids, using plain substring positions.
 */
package cn.xiaoneng.utils;

import java.util.Map;

/**
 * Id rules. A settingid is the siteid plus "_" and a number; a visitor uid is the siteid,
 * "_ISME9754_" and the visitor's short id; an agent uid carries "_ISME9754_T2D_".
 */
public class XNCoreUtils {
	private static final String UID_MARK = "_ISME9754_";
	private static final String KFID_MARK = "_ISME9754_T2D_";

	/**
	 * "kf_1000_1452" gives "kf_1000". A settingid without "_" is returned whole, null stays null.
	 */
	public static String getSiteidFromSettingid(String settingid) {
		if (settingid == null)
			return null;
		int index = settingid.lastIndexOf("_");
		// Index 0 means the only "_" is the first character, as in "_5", which is also returned
		// whole.
		if (index <= 0)
			return settingid;
		return settingid.substring(0, index);
	}

	public static boolean isKFID(String uid) {
		// The mark must come after at least one character, so a uid that starts with the mark is
		// not an agent id.
		return uid != null && uid.indexOf(KFID_MARK) > 0;
	}

	public static boolean isVisitID(String uid) {
		// Agent uids contain UID_MARK too, since KFID_MARK begins with it, so agents are excluded
		// here explicitly.
		return uid != null && uid.indexOf(UID_MARK) > 0 && !isKFID(uid);
	}

	public static boolean isUID(String uid) {
		return isKFID(uid) || isVisitID(uid);
	}

	/**
	 * The children of the first element named roottag, each as name to text, as the server list
	 * (flashserver) is read.
	 */
	public static Map<String, String> pullFromXMLToMapFU(String roottag, String xml, String encoding) {
		return XmlParseUtil.pullElementToMap(xml, roottag, encoding);
	}
}
