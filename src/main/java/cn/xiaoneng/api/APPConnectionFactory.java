/*
 * Builds the only connection kind there is, an MQTT one. myuid, myclientid and targetid are
 * accepted but not passed on, so only mqttserver, sessionid and the listener shape the connection.
 */
package cn.xiaoneng.api;

/**
 * Makes the connection to the chat server. mqttserver is its MQTT address (tcp://host:port).
 * A blank sessionid gets a new one.
 */
public class APPConnectionFactory {

	public static IAPPConnection createAppConnection(String myuid, String myclientid, String mqttserver, String targetid,
			String sessionid, IAPPListener listener) {
		return new MQTTAppConnection(mqttserver, sessionid, listener);
	}
}
