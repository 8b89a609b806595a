/*
 * Static entry point that returns the XNSDKCore singleton.
 */
package cn.xiaoneng.coreapi;

import cn.xiaoneng.chatcore.XNSDKCore;

/**
 * SDK核心层入口
 */
public class XNChatSDK {
	public static XNSDKCore getInstance() {
		return XNSDKCore.getInstance();
	}
}
