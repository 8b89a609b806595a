/*
 * Holds one site's server addresses as public fields, along with _result and the time the list was
 * kept, which updateTimeStamp sets. XNSDKCore reads _trailserver from it to build statistics URLs.
 */
package cn.xiaoneng.chatcore;

/**
 * One site's server list, as GlobalParam reads it from the flashserver answer.
 */
public class ServersURL {
	public int _result = 1;
	public String _t2dstatus = null;
	public String _tchatgourl = null;
	public String _fileserver = null;
	public String _manageserver = null;
	public String _trailserver = null;
	public String _immqttsever = null;
	public String _t2dmqttsever = null;
	public String _tchatmqttsever = null;
	public String _imsever2 = null;
	public String _t2dsever2 = null;
	public String _tchatsever2 = null;
	public String _agentserver = null;
	public String _historyserver = null;
	public String _coopurl = null;
	public String _queryurl = null;
	public String _apiserver = null;

	public long _updateTimeStamp = 0; // 0 until the list is kept; its age decides when to fetch again

	public void updateTimeStamp() {
		// Stamps the current wall-clock time in milliseconds since the epoch. Later code compares
		// the list's age against this value.
		_updateTimeStamp = System.currentTimeMillis();
	}
}
