package cn.xiaoneng.coreapi;

/**
 * CLASS 留言表单的一列, handed to the app by XNSDKCoreListener.onLeaveMsgSettings.
 */
public class LeaveMsgSettingBody {
}
