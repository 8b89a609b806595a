/*
 * Builds the XML strings sent to the chat server for each outgoing message kind, each as a single
 * <msg> element whose type attribute selects the kind. Type 5 carries system messages, whose inner
 * <msgtype> picks the variant: evaluation, start page, consult type, product link or ERP. Strings
 * are assembled by concatenation, and only some values are escaped: free text and file names go
 * through escapeXml, while URLs pass through makeString and get only & replaced. getInstance hands
 * out one lazily created shared instance.
 */
package cn.xiaoneng.chatmsg;

import org.json.JSONObject;

/**
 * 发往服务器的消息xml格式类
 *
 */
public class Msg2Xml {
	public static Msg2Xml xnMsg2Xml = null;

	/**
	 * The instance is created on the first call and then reused. The constructor is public, so
	 * other instances can still be made directly.
	 */
	public static Msg2Xml getInstance() {
		if (xnMsg2Xml == null) {
			xnMsg2Xml = new Msg2Xml();
		}
		return xnMsg2Xml;
	}

	public Msg2Xml() {
	}
	/**
	 * 发送文字消息
	 * @param msgid 消息的唯一标识ID
	 * @param text 文字
	 * @param fontsize	字体大小
	 * @param color 字体颜色
	 * @param italic 是否斜体
	 * @param bold 是否粗体
	 * @param underline 是否有下划线
	 * @return
	 */
	public String setTextMsg(String msgid, String text, int fontsize,
			String color, boolean italic, boolean bold, boolean underline) {
		// Only the text body is escaped. msgid and color are inserted as given, and the booleans
		// are written as true or false.
		String msgString = "<msg type=\"1\" msgid=\"" + msgid + "\" fontsize=\""
				+ fontsize + "\" color=\"" + color + "\" italic=\"" + italic
				+ "\" bold=\"" + bold + "\" underline=\"" + underline
				+ "\">" + escapeXml(text) + "</msg>";
		return msgString;
	}
	/**
	 * 发送图片消息
	 * @param msgid
	 * @param url
	 * @param sourceurl
	 * @param emotion 是否是表情
	 * @param oldfile
	 * @param size
	 * @param extension
	 * @return
	 */
	public String setImageMsg(String msgid, String url, String sourceurl,
			 int emotion, String oldfile, String size,
			String extension) {
		// Null URLs become empty attributes through makeString, and only & is escaped in them, so
		// a & in a query string becomes &amp; to keep the XML parseable.
		String msgString = "<msg type=\"2\" msgid=\"" + msgid + "\" url=\""
				+ makeString(url).replace("&", "&amp;") + "\" emotion=\""
				+ emotion + "\" oldfile=\"" + escapeXml(oldfile) + "\" size=\"" + size
				+ "\" extension=\"" + extension + "\" sourceurl=\""
				+ makeString(sourceurl).replace("&", "&amp;")
				+ "\">图片消息</msg>";
		return msgString;

	}

	public String setVoiceMsg(String msgid, String url, String sourceurl,
			 String size, int length) {
		// length is the voice length as an integer; by the field comment in ChatVoiceMsg it is in
		// seconds. Both URLs are escaped as in the image builder, and the body text is fixed.
		String msgString = "<msg type=\"6\" url=\""
				+ makeString(url).replace("&", "&amp;") + "\" size=\"" + size
				+ "\" length=\"" + length + "\" sourceurl=\""
				+ makeString(sourceurl).replace("&", "&amp;")
				+ "\" msgid=\"" + msgid + "\">语音消息</msg>";
		return msgString;
	}

	public String setVideoMsg(String msgid, String url,
			String pictureurl, String filename, String size,
			int length, String extension) {
		// The file name is written as oldfile with full escaping, and the attribute from is always
		// 1.
		String msgString = "<msg type=\"8\" msgid=\"" + msgid + "\" url=\""
				+ makeString(url).replace("&", "&amp;")
				+ "\" pictureurl=\""
				+ makeString(pictureurl).replace("&", "&amp;")
				+ "\" oldfile=\"" + escapeXml(filename) + "\" size=\"" + size
				+ "\" length=\"" + length + "\" extension=\"" + extension
				+ "\" from=\"1\">视频消息</msg>";
		return msgString;
	}
	/**
	 * 咨询类型
	 * @param msgid
	 * @param consultType 咨询类型
	 * @return
	 */
	public String setConsultTypeMsg(String msgid, String consultType) {
		// <msg type="5" msgid="1111111"><msgtype>4</msgtype><content>{"consulttypes":[""],"remarks":""}</content></msg>
		String msgString = "<msg type=\"5\" msgid=\"" + msgid
				+ "\"><msgtype>4</msgtype><content>"
				+ "{\"consulttypes\":[\"" + consultType + "\"],\"remarks\":\"\"}"
				+ "</content></msg>";
		return msgString;
	}

	/**
	 * Only & is escaped in the product URL, so a query such as a=1&b=2 becomes a=1&amp;b=2 inside
	 * the element.
	 */
	public String setProductMsg(String msgid, String productInfoURL) {
		// <msg type="5" msgid="1111111"><msgtype>5</msgtype><productInfoURL>http://shop.example/product.html?productId=P12345</productInfoURL></msg>
		if(productInfoURL.contains("&"))
			productInfoURL = productInfoURL.replace("&", "&amp;");
				
		String msgString = "<msg type=\"5\" msgid=\"" + msgid
				+ "\"><msgtype>5</msgtype><productInfoURL>"
				+ productInfoURL
				+ "</productInfoURL></msg>";
		return msgString;
	}
	/**
	 * 设置客户刚开始访问时，显示的主页面信息
	 * @param msgid
	 * @param parentpagetitle
	 * @param parentpageurl
	 * @param userlevel
	 * @param sences 接待语
	 * @return
	 */
	public String setConsultOrLeaveMsgStartPage(String msgid, String parentpagetitle, String parentpageurl, int userlevel, String sences) {
		// Page title and URL get & escaped, with null turned into empty. sences is inserted
		// unescaped.
		String msgString = "<msg type=\"5\" msgid=\"" + msgid + "\">"
				+ "<msgtype>2</msgtype>"
				+ "<parentpagetitle>" + makeString(parentpagetitle).replace("&", "&amp;") + "</parentpagetitle>"
				+ "<parentpageurl>" + makeString(parentpageurl).replace("&", "&amp;") + "</parentpageurl>"
				+ "<userlevel>" + userlevel + "</userlevel>"
				+ "<sences>" + sences + "</sences>"
				+"</msg>";
		return msgString;
	}
	
	public String setERPMsg(String msgid, String erp) {
		// The ERP value is followed by a fixed "|lang=zh-CN" suffix inside <param>.
		String msgString = "<msg type=\"5\" msgid=\"" + msgid + "\">"
				+ "<msgtype>7</msgtype>"
				+ "<param>" + erp + "|lang=zh-CN</param>"
				+"</msg>";
		return msgString;
	}

	// <msg type="4" url="http://files.example/file_consult/example.lrc"
	// oldfile="example.lrc" size="21744" extension="lrc">example.lrc</msg>
	public String setFileMsg(String msgid, String url, String filename, String size,
			String extension) {
		// The file name appears twice, as the oldfile attribute and as the element text, escaped
		// both times.
		String msgString = "<msg type=\"4\" msgid=\"" + msgid + "\" url=\""
				+ makeString(url).replace("&", "&amp;") + "\" oldfile=\""
				+ escapeXml(filename) + "\" size=\"" + size
				+ "\" extension=\"" + extension + "\">" + escapeXml(filename)
				+ "</msg>";
		return msgString;
	}

	/**
	 * 发送评价消息
	 * @param msgid
	 * @param score 评价的分数值
	 * @param solvestatus 是否解决问题
	 * @param proposal 建议
	 * @param scoreresult 分数的文字描述，比如：“满意”
	 * @param solvestatustext 解决状态的文字描述，比如：“未解决”
	 * @return
	 */
	public String setEvaluate(String msgid, int score, int solvestatus, String proposal, String scoreresult, String solvestatustext){
		// The evaluation is a JSON array inside <evaluate>. Only proposal is JSON-quoted and then
		// XML-escaped: a"<b becomes "a\"<b" and then "a\"&lt;b". score, solvestatus and their text
		// labels are inserted raw.
		String msg = "<msg type=\"5\" msgid=\"" + msgid + "\">"
				+ "<msgtype>3</msgtype><evaluate>[{\"name\":\"evaluation\",\"title\":\"感谢您的支持，请对我的服务进行评价\",\"value\":{\"value\":\""
				+ score + "\",\"text\":\"" + scoreresult + "\"}},"
				+ "{\"name\":\"problem\",\"title\":\"是否解决问题\",\"value\":{\"value\":\""+ solvestatus + "\",\"text\":\""+ solvestatustext +"\"}},"
				+ "{\"name\":\"proposal\",\"title\":\"建议\",\"value\":"+ JSONObject.quote(makeString(proposal)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "}]</evaluate></msg>";
		return msg;
	}

	/**
	 * Turns null into an empty string so that the replace calls chained after it can run.
	 */
	public String makeString(String stringInput) {
		if (stringInput == null)
			return "";
		else
			return stringInput;
	}

	private static String escapeXml(String s) {
		if (s == null)
			return null;
		// & must be replaced first. If it came later, the & in &lt; would be escaped again,
		// turning < into &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
