/*
 * Plain holder of one outgoing text and its style, with the same style fields and defaults as
 * ChatTextMsg.
 */
package cn.xiaoneng.coreapi;

/**
 * CLASS 文本消息参数
 */
public class TextMessageBody {
	public String textmsg = null;					///<文字
	public int fontsize = 0;						///<字体大小
	public String color = null;						///<字体颜色
	public boolean italic = false;
	public boolean bold = false;
	public boolean underline = false;
}
