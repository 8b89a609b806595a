package cn.xiaoneng.coreapi;

import cn.xiaoneng.chatmsg.BaseMessage;
import cn.xiaoneng.chatsession.ChatScene;

import java.util.List;

/**
 * Callbacks from the SDK core to the app, and every method must be implemented. Events are keyed
 * by the identifiers passed in: taskid for initialisation, strUid for an IM session, and settingid
 * for a service. User arguments are typed as ChatBaseUser, so agent or visitor fields need a check
 * for ChatKFUser or ChatVisitUser.
 */
public interface XNSDKCoreListener {
	/**  
     * 初始化SDK核心层结果回调
     * @param taskid 相应SDK的回调TASKID
     * @param result 结果值
     * @return void
     */
	public void onInitResult(String taskid, int result);

	/**  
     * 启动IM会话结果回调
     * @param strUid 新IM会话一用户id
     * @param result 结果值
     * @return void
     */
	public void onStartChatResult(String strUid, int result);

	/**  
     * 留言结果回调
     * @param result
     * @return void
     */
	public void onLeaveMsgResult(int result);

	/**
	 * 服务器连接结果回调
	 * @param settingid 相应settingid标识
	 * @param connid 连接ID
	 * @param connresult 连接结果值
	 * @param connresultinfo 连接结果附加信息
	 * @return void
	 */
	public void onConnectResult(String settingid, int connid, int connresult,
			int connresultinfo);

	/**  
     * 参与人加入回调
     * @param settingid 相应settingid标识
     * @param strUid 新参与人Uid
     * @param inUser 该参与人
     * @param bJoinChat 是否加入该会话
     * @return void
     */
	public void onUserJoinChat(String settingid, String strUid, ChatBaseUser inUser, boolean bJoinChat);

	/**  
     * 参与人离开回调
     * @param settingid 相应settingid标识
     * @param strUid 离开参与人Uid
     * @param inUser 该参与人
     * @return void
     */
	public void onUserLeaveChat(String settingid, String strUid, ChatBaseUser inUser);

	/**  
     * 参与人状态信息变化回调
     * @param settingid 相应settingid标识
     * @param strUid 状态变化参与人Uid
     * @param inUser 该参与人
     * @return void
     */
	public void onUserInfoChanged(String settingid, String strUid, ChatBaseUser inUser);

	/**  
     * IM会话场景转变回调
     * @param strUid IM会话一用户id
     * @param newScene 新子场景
     * @return void
     */
	public void onChatSceneChanged(String strUid, ChatScene newScene);

	/**
	 * 应答邀请评价
	 * @param strUid 邀请发送用户id
	 * @param strMsgID 邀请评价消息id
	 * @return void
	 */
	public void onInvitedEvaluate(String strUid, String strMsgID);

	/**  
     * 参与人输入状态回调
     * @param strUid IM会话一用户id
     * @param strInputID 输入状态参与人Uid
     * @return void
     */
	public void onUserInputing(String strUid, String strInputID);

	/**  
     * IM消息通知
     * @param strUid IM会话一用户id
     * @param msgids 消息内容列表
     * @param inMsg	新产生的消息内容
     * @param pushaction 消息服务器ACTION
     * @return void
     */
	public void onChatShowMessage(String strUid, List<BaseMessage> msgids, BaseMessage inMsg, int pushaction);

	/**  
     * 未读消息通知
     * @param settingid 小能service标识
     * @param strUid IM会话一用户id
     * @param strFromID 消息发送方Uid
     * @param strMsgID 消息ID
     * @param arriveType 消息状态
     * @param updateUnRead
     * @param extDataInfo
     * @return void
     */
	public void onNotifyUnreadMessage(String settingid, String strUid, String strFromID, String strMsgID,
			int arriveType, long updateUnRead, String extDataInfo);


	/**
	 * 客服设备消息
	 * @param settingid 小能service标识
	 * @param strUid
	 * @param strFromID 设备id
	 * @param strMsgID 消息id
	 * @param arriveType
	 * @return void
	 */
	public void onNotifyDeviceType(String settingid, String strUid, String strFromID, String strMsgID, int arriveType);

	/**  
     * 客户端商品信息回调
     * @param goodsid 请求的商品id
     * @param goodsinfo 商品内容
     * @return void
     */
	public void onGotGoodsInfo(String goodsid, String goodsinfo);

	/**  
     * 留言设置回调
     * @param settingid 小能service标识
     * @param msgformflag 留言表单
     * @param title 留言title
     * @param count 留言表列数
     * @param formlist 留言表列内容
     * @return void
     */
	public void onLeaveMsgSettings(String settingid, int msgformflag, String title, int count,
			List<LeaveMsgSettingBody> formlist);

	/**  
     * 服务评价内容回调
     * @param settingid 小能service标识
     * @param evalform 表单
     * @param eval_required 评论
     * @param suggestion 评论提示
     * @param score_min 最低分
     * @param score_max 最高分
     * @param score_cnt 分数等级数
     * @param score_defualt 默认分数
     * @param bsendmsg 是否随评论发送消息
     * @return void
     */
	public void onEvalueSettings(String settingid, int evalform, int eval_required, String suggestion,
			int score_min, int score_max, int score_cnt, int score_defualt, int bsendmsg);

	/**
	 * 错误信息回调
	 * @param result 错误码
	 * @return void
	 */
	public void onError(int result);

}
