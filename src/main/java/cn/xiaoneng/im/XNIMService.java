/*
 * Keeps one lazily created instance and decides whether an IM connection may start: the server
 * settings must be present and the current user must be marked as having chatted once.
 * setOnceChatedFlag writes that mark and checkIM reads it. Both use the key _suid plus
 * "_oncechated" in the preferences file named by the "xn_spname" SDK config, so the mark is per
 * user and per preferences file.
 */
package cn.xiaoneng.im;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNSPHelper;

public class XNIMService {

    private static XNIMService xnmqttim = null;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static XNIMService getInstance(){
        if (xnmqttim == null){
            xnmqttim = new XNIMService();
        }
        return xnmqttim;
    }

    int start = 0;

    /**
     * Returns false when there is no app context, the preferences name is blank, the flag was
     * never set, or any step throws.
     */
    private boolean checkIM() {
        try {
            if (GlobalParam.getInstance()._appContext == null) {
                return false;
            }
            String spname = GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname");
            if (spname == null || spname.trim().length() == 0) {
                return false;
            }
            XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, spname);
            return sp.getBoolean(GlobalParam.getInstance()._suid + "_oncechated");   //查看sp 存储的用户是否聊天过。
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setOnceChatedFlag(){
        try {
            if (GlobalParam.getInstance()._appContext == null) {
                return ;
            }
            String spname = GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname");
            if (spname == null || spname.trim().length() == 0) {
                return;
            }
            XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, spname);
            sp.putBoolean(GlobalParam.getInstance()._suid + "_oncechated", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initIMconnection(){

    }


    /**
     * Returns at the first missing piece, checked in this order: init servers, then their
     * _immqttsever, then the once-chatted flag.
     */
    public void startIMconnection() {
        if (GlobalParam.getInstance()._initServers ==null) {
            return;
        }
        if (GlobalParam.getInstance()._initServers._immqttsever ==null) { // check able to connect
            return;
        }
        if (!checkIM()) {
            return;
        }
    }


    public void stopIMconnection() {

    }
    public void destory(){

    }

    public void updateChatVisitor() {

    }

}
