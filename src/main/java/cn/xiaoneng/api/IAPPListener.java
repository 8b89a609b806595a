package cn.xiaoneng.api;

/**
 * What a connection reports, always on the main looper.
 */
public interface IAPPListener {
	/**
	 * @param status 0 lost or failed, 1 connecting, 2 connected and ready to publish
	 */
	public void onConnectStatus(int status);

	/**
	 * A command the server sent, as its JSON text.
	 */
	public void onPublish(String message);

	/**
	 * Whether the server took a command sent by publishWithACK; message is that command.
	 */
	public void onPublishACK(boolean success, String message);
}
