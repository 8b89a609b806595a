/*
 * Carries the chat's JSON commands over an MQTT broker using an asynchronous Paho client, and
 * reports back through an IAPPListener. connect creates the client, connects with a clean session
 * and, once connected, subscribes to the down topic. Status 2 is reported only after that
 * subscription succeeds, so publishWithACK should wait for it. Every Paho callback runs on Paho's
 * own threads and is re-posted through post to the main looper, which drops it once _closed is
 * set. _closed is volatile because disconnect writes it on the caller's thread while Paho threads
 * read it.
 */
package cn.xiaoneng.api;

import android.os.Handler;
import android.os.Looper;

import cn.xiaoneng.utils.NtLog;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The chat connection over MQTT. Commands go out on "tchat/up/<sessionid>" and the server's come
 * in on "tchat/down/<sessionid>", both at QoS 1; the session id is also the MQTT client id. After
 * disconnect nothing more reaches the listener.
 */
class MQTTAppConnection implements IAPPConnection, MqttCallback {
	/**
	 * Connection timeout in seconds, passed to setConnectionTimeout.
	 */
	private static final int TIMEOUT = 10;
	/**
	 * Keep-alive interval in seconds, passed to setKeepAliveInterval.
	 */
	private static final int KEEPALIVE = 60;

	private String _mqttserver = null;
	private String _sessionid = null;
	private IAPPListener _listener = null;
	private MqttAsyncClient _client = null;
	private Handler _handler = new Handler(Looper.getMainLooper());
	private volatile boolean _closed = false;

	MQTTAppConnection(String mqttserver, String sessionid, IAPPListener listener) {
		_mqttserver = mqttserver;
		// A null or blank id becomes a random UUID with its dashes removed, 32 hex characters.
		// Because the id doubles as the MQTT client id, each such connection gets its own.
		_sessionid = (sessionid == null || sessionid.trim().length() == 0) ? UUID.randomUUID().toString().replace("-", "") : sessionid;
		_listener = listener;
	}

	public String getSessionid() {
		return _sessionid;
	}

	public void connect() {
		try {
			// Status 1 is posted before the client is created, so a failure in the lines below
			// still arrives as 1 followed by 0, in order, on the main looper.
			notifyStatus(1);
			_client = new MqttAsyncClient(_mqttserver, _sessionid, new MemoryPersistence());
			_client.setCallback(this);
			MqttConnectOptions options = new MqttConnectOptions();
			// With a clean session the broker keeps no subscription from an earlier connection
			// under the same id, which is why every successful connect subscribes again.
			options.setCleanSession(true);
			options.setConnectionTimeout(TIMEOUT);
			options.setKeepAliveInterval(KEEPALIVE);
			_client.connect(options, null, new IMqttActionListener() {
				public void onSuccess(IMqttToken token) {
					try {
						// disconnect may have run while the connect was still pending. At that
						// moment isConnected was false and the client was skipped, so the now-open
						// connection is closed here instead of subscribing.
						if (_closed) {
							_client.disconnect();
							return;
						}
						_client.subscribe("tchat/down/" + _sessionid, 1, null, new IMqttActionListener() {
							public void onSuccess(IMqttToken token) {
								notifyStatus(2);
							}

							public void onFailure(IMqttToken token, Throwable e) {
								NtLog.e_logic("mqtt subscribe failed", String.valueOf(e));
								notifyStatus(0);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						notifyStatus(0);
					}
				}

				public void onFailure(IMqttToken token, Throwable e) {
					NtLog.e_logic("mqtt connect failed", _mqttserver, String.valueOf(e));
					notifyStatus(0);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			notifyStatus(0);
		}
	}

	public void disconnect() {
		try {
			_closed = true;
			// Only a connected client is disconnected here; a connect still in progress is closed
			// by the _closed check in its onSuccess.
			if (_client != null && _client.isConnected())
				_client.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void publishWithACK(final String message) {
		try {
			// Sent as UTF-8 bytes at QoS 1 and not retained. Called before connect has created the
			// client, the call throws, and the exception is reported as a failed ACK carrying the
			// same message.
			_client.publish("tchat/up/" + _sessionid, message.getBytes("UTF-8"), 1, false, null, new IMqttActionListener() {
				public void onSuccess(IMqttToken token) {
					notifyACK(true, message);
				}

				public void onFailure(IMqttToken token, Throwable e) {
					notifyACK(false, message);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			notifyACK(false, message);
		}
	}

	public void connectionLost(Throwable cause) {
		NtLog.e_logic("mqtt connection lost", String.valueOf(cause));
		notifyStatus(0);
	}

	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// Decoded as UTF-8, matching publishWithACK. The topic is not checked because only the
		// down topic is ever subscribed.
		final String command = new String(message.getPayload(), "UTF-8");
		post(new Runnable() {
			public void run() {
				_listener.onPublish(command);
			}
		});
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
		// publishWithACK's own listener reports each delivery
	}

	private void notifyStatus(final int status) {
		post(new Runnable() {
			public void run() {
				_listener.onConnectStatus(status);
			}
		});
	}

	private void notifyACK(final boolean success, final String message) {
		post(new Runnable() {
			public void run() {
				_listener.onPublishACK(success, message);
			}
		});
	}

	/**
	 * _closed is checked when the task runs on the main looper, not when it is posted. Callbacks
	 * already queued at the moment of disconnect are therefore dropped too.
	 */
	private void post(final Runnable callback) {
		_handler.post(new Runnable() {
			public void run() {
				if (!_closed)
					callback.run();
			}
		});
	}
}
