/*
 * The interface the chat core uses to drive a connection: connect, send commands whose
 * acknowledgement comes back through the listener, disconnect, and read the session id the server
 * answers on.
 */
package cn.xiaoneng.api;

/**
 * One connection to the chat (TChat) server.
 */
public interface IAPPConnection {
	public void connect();

	public void disconnect();

	/**
	 * Sends a command; the listener's onPublishACK tells whether the server took it.
	 */
	public void publishWithACK(String message);

	/**
	 * The connection's own session id, which the server answers on.
	 */
	public String getSessionid();
}
