/*
 * Walks the XML with a pull parser, tracking the depth of the chosen element. Its attributes are
 * read at its start tag, and text at its own depth goes to the "msg" entry. Text one level down
 * goes under the name of the open child. Deeper elements get no entry of their own; their text is
 * gathered into the enclosing child's text.
 */
package cn.xiaoneng.utils;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Flattens an XML element into a map: its attributes, its own text under "msg", and the text of
 * each child element under the child's name. <msg type="1" msgid="7">hi</msg> gives type=1,
 * msgid=7 and msg=hi.
 */
public class XmlParseUtil {

	/**
	 * Flattens the document's root element. encoding may be null to take the document's own.
	 * Returns null when the XML cannot be read.
	 */
	public static Map<String, String> pullFromXMLToMap(String xml, String encoding) {
		return pullElementToMap(xml, null, encoding);
	}

	/**
	 * Flattens the first element named roottag, or the root element when roottag is null.
	 */
	static Map<String, String> pullElementToMap(String xml, String roottag, String encoding) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			// The string is fed as UTF-8 bytes. A null encoding lets the parser take the
			// document's declared encoding.
			parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), encoding);
			Map<String, String> map = new HashMap<String, String>();
			StringBuilder roottext = new StringBuilder();
			StringBuilder childtext = new StringBuilder();
			String child = null;
			int depth = -1;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					// Only the first match is used: once depth is set, later elements of the same
					// name count as ordinary children or are ignored.
					if (depth < 0 && (roottag == null || roottag.equals(parser.getName()))) {
						depth = parser.getDepth();
						for (int i = 0; i < parser.getAttributeCount(); i++)
							map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					} else if (depth > 0 && parser.getDepth() == depth + 1) {
						child = parser.getName();
						childtext.setLength(0);
					}
				} else if (event == XmlPullParser.TEXT && depth > 0) {
					if (parser.getDepth() == depth)
						roottext.append(parser.getText());
					else if (child != null)
						childtext.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG && depth > 0) {
					// A repeated child name overwrites the earlier entry, so the last one wins.
					if (parser.getDepth() == depth + 1 && child != null) {
						map.put(child, childtext.toString());
						child = null;
					} else if (parser.getDepth() == depth) {
						map.put("msg", roottext.toString());
						return map;
					}
				}
			}
			// No matching element gives null.
			return depth > 0 ? map : null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
